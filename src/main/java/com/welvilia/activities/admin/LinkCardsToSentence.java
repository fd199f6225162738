/*
 * Lets an admin link existing cards to a sentence card and save the result. On start it shows the
 * sentence passed in the intent, reads the card list once from the realtime database, and lists
 * each card that has a suggested_cards child with a checkbox. Submit writes the sentence, the new
 * card count and the comma-joined checked card IDs one after another, each write waiting for the
 * previous one to succeed. Afterwards it may give the requesting user coins and a push
 * notification, then closes.
 */
package com.welvilia.activities.admin;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.R;
import com.welvilia.helpers.Constants;
import com.welvilia.app.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkCardsToSentence extends AppCompatActivity {

    FirebaseDatabase database;
    /**
     * One map per listed card with keys ID, TEXT and CHECKED; the adapter and the submit handler
     * both read it, and the click handlers write CHECKED in place.
     */
    ArrayList<HashMap<String, Object>> cards;
    /**
     * Sentence text from the "text" extra, shown at the top and written as the new card's value on
     * submit.
     */
    String scard_text;
    TextView card_text;
    ListView listCards;
    Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_cards_to_sentence);
        submit = findViewById(R.id.submit);
        listCards = findViewById(R.id.list_cards);
        cards = new ArrayList<>();
        scard_text = this.getIntent().getStringExtra("text");
        card_text = findViewById(R.id.card_text);
        card_text.setText(scard_text);
        database = FirebaseDatabase.getInstance();
        // A single read, not a live listener, so the list is built once and later database changes
        // do not refresh it; the path is "cards1" plus App.append.
        database.getReference("cards1" + App.append).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    // Only children with a suggested_cards child are offered; all others are
                    // skipped.
                    if (data.hasChild("suggested_cards")) {
                        HashMap<String, Object> dataHashMap = new HashMap<>();
                        dataHashMap.put("ID", data.getKey());
                        dataHashMap.put("TEXT", data.child("text").getValue(String.class));
                        // Every card starts unchecked, and CHECKED must stay a Boolean because
                        // later code casts it.
                        dataHashMap.put("CHECKED", false);
                        cards.add(dataHashMap);
                    }
                }

                // The adapter is created only after the snapshot is processed, so the list is
                // complete when first shown; getView is overridden to bind the checkbox, which the
                // plain key-to-view mapping cannot do.
                SimpleAdapter adapter = new SimpleAdapter(LinkCardsToSentence.this, cards, R.layout.card_text, new String[]{"TEXT"}, new int[]{R.id.answer}) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        View view = convertView;
                        if (view == null)
                            view = getLayoutInflater().inflate(R.layout.card_text, parent, false);
                        TextView tvCard = view.findViewById(R.id.answer);
                        final CheckBox checkBox = view.findViewById(R.id.approved);
                        tvCard.setText((String) cards.get(position).get("TEXT"));
                        // The checkbox state is restored from the map on every bind because row
                        // views are reused for other positions.
                        checkBox.setChecked((Boolean) cards.get(position).get("CHECKED"));
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap on the row flips the stored flag and redraws so the
                                // checkbox follows the map.
                                cards.get(position).put("CHECKED", !(Boolean) cards.get(position).get("CHECKED"));
                                notifyDataSetChanged();
                            }
                        });
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap on the checkbox already toggles it on screen, so only the
                                // map is updated here.
                                cards.get(position).put("CHECKED", !(Boolean) cards.get(position).get("CHECKED"));

                            }
                        });
                        return view;
                    }
                };
                listCards.setAdapter(adapter);

                // The submit listener is attached only after the data has loaded; until then the
                // button has no click handler.
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Joins checked IDs in list order with commas and no trailing separator,
                        // e.g. checked IDs a and c give "a,c", and nothing checked gives an empty
                        // string.
                        final StringBuilder builder = new StringBuilder();
                        for (HashMap<String, Object> hashMap : cards) {
                            if ((Boolean) hashMap.get("CHECKED")) {
                                if (builder.length() != 0)
                                    builder.append(",");
                                builder.append(hashMap.get("ID"));
                            }
                        }
                        // cards_size must be a decimal integer string, since it is used as a child
                        // key and parsed below.
                        final String id = getIntent().getStringExtra("id");
                        final String type = getIntent().getStringExtra("type");
                        final String cards_size = getIntent().getStringExtra("cards_size");
                        // The three writes are nested so each runs only after the previous one
                        // succeeded; if one fails, the later writes are not made and nothing is
                        // shown.
                        database.getReference(type).child(id).child("cards").child(cards_size).setValue(scard_text).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // The count becomes cards_size plus one, e.g. "4" gives 5,
                                // matching the sentence just stored at index 4.
                                database.getReference(type).child(id).child("cards_number").setValue(Integer.valueOf(cards_size) + 1).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // The linked IDs are stored under the same index as the
                                        // sentence, so entry N in suggested_cards belongs to entry
                                        // N in cards.
                                        database.getReference(type).child(id).child("suggested_cards").child(cards_size).setValue(builder.toString()).addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Toast.makeText(LinkCardsToSentence.this, "Submitted", Toast.LENGTH_SHORT).show();
                                                // Without the extra the activity closes at once;
                                                // when the extra is "NONE" nothing more happens and
                                                // the activity stays open.
                                                if (getIntent().hasExtra("give_coins_to")) {
                                                    final String userId = getIntent().getStringExtra("give_coins_to");
                                                    if (!userId.equals("NONE")) {
                                                        //Give coins to the send request user and destroy activity
                                                        FirebaseFirestore.getInstance().collection("users").document(userId).get().addOnSuccessListener(dataSnapshot -> {
                                                                try {
                                                                    // The notification is sent before the coin update
                                                                    // starts, and a JSON error is only logged, so the
                                                                    // reward still goes ahead.
                                                                    sendNotificationToUser(dataSnapshot.getString("token"));
                                                                } catch (JSONException e) {
                                                                    Log.e("ERROR", e.getMessage());
                                                                }
                                                                // Adds 100 to the coins value just read; finish runs
                                                                // on completion whether or not the update succeeded.
                                                                FirebaseFirestore.getInstance().collection("users").document(userId).update("coins", dataSnapshot.getLong("coins") + 100).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        finish();
                                                                    }
                                                                });
                                                            });
                                                    }
                                                } else {
                                                    finish();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds the JSON {notification: {title, body}, to: token} and queues a Volley POST to the FCM
     * URL; success logs the reply and closes the activity, and failure only shows a toast.
     */
    public void sendNotificationToUser(String token) throws JSONException {
        JSONObject body = new JSONObject();
        JSONObject notification = new JSONObject();
        notification.put("title", "Words Against Humanity");
        notification.put("body", getString(R.string.congrats_your_card));

        body.put("notification", notification);
        body.put("to", token);

        JsonObjectRequest myRequest = new JsonObjectRequest(
                Request.Method.POST,
                Constants.FCM_MESSAGING_URL,
                body,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v("RESPONSE", response.toString());
                        finish();
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(LinkCardsToSentence.this, "An error occured!", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            // Every send of this request carries a JSON content type and the server key in the
            // Authorization header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "key=" + Constants.FCM_SERVER_KEY);
                return headers;
            }
        };

        // Added to the app's shared request queue, so the request runs asynchronously and this
        // method returns at once.
        App.get(this).component().requestQueue().add(myRequest);
    }
}
