/*
 * Lists the cards under "cards1" plus App.append that carry a "suggested_cards" child, and lets an
 * admin add a "similar" card that reuses a tapped card's suggested_cards value. Every new card is
 * written under the key cards_count + 1, where cards_count is the number of children counted at
 * the last load. When the activity is launched with "add_similar", the first tap writes the
 * intent's TEXT directly, adds 150 coins to the user in Firestore and sends a push message through
 * Volley, and the activity finishes when the message request gets a response. refresh() reloads
 * into the same list the adapter holds; it runs in onResume and after each write.
 */
package com.welvilia.activities.admin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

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
import com.welvilia.model.Card;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditCards extends AppCompatActivity {

    /**
     * Shared between the adapter and refresh(); refresh clears and refills this same instance, so
     * the adapter shows the new contents after a notify.
     */
    ArrayList<HashMap<String, String>> list;
    ListView cards;
    /**
     * Set when the intent carries "add_similar" and cleared on first use, so only one tap takes
     * the direct path and later taps open the dialog.
     */
    boolean adding_similar = false;
    /**
     * Counts every child, including cards without suggested_cards; for example, with 5 children
     * the next added card goes to key "6".
     */
    int cards_count = 0;
    SimpleAdapter adapter;
    FirebaseDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_cards);

        if (getIntent().hasExtra("add_similar")) {
            adding_similar = true;
        }

        cards = findViewById(R.id.cards);
        list = new ArrayList<>();

        database = FirebaseDatabase.getInstance();
        database.getReference("cards1" + App.append)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // Counted before filtering, so the next key is based on all cards, not
                        // just the ones listed.
                        cards_count = (int) dataSnapshot.getChildrenCount();

                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            // Only cards that already have suggested_cards are listed, because
                            // adding a similar card copies that value.
                            if (data.hasChild("suggested_cards")) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("ID", data.getKey());
                                map.put("TEXT", data.child("text").getValue(String.class));
                                map.put("SUGGESTED", data.child("suggested_cards").getValue(String.class));

                                list.add(map);
                            }
                        }

                        // getView is overridden and never calls super, so rows are inflated and
                        // bound by hand; the from/to mapping given here is not used for binding.
                        adapter = new SimpleAdapter(
                                EditCards.this,
                                list,
                                R.layout.edit_card,
                                new String[]{"TEXT"},
                                new int[]{R.id.card_text}) {

                            @Override
                            public View getView(final int i, View view, ViewGroup viewGroup) {
                                // A recycled row keeps its old view, so the text and both click
                                // listeners are set again on every call to match position i.
                                if (view == null) view = getLayoutInflater()
                                        .inflate(R.layout.edit_card, viewGroup, false);

                                ((TextView) view.findViewById(R.id.card_text)).setText(list.get(i).get("TEXT"));

                                // The lambda captures this row's position i, which selects the
                                // suggested_cards value to copy.
                                view.findViewById(R.id.add_similar).setOnClickListener((button) -> {
                                    if (!adding_similar) {
                                        final Dialog dialog = new Dialog(
                                                EditCards.this,
                                                R.style.Theme_AppCompat_Dialog_MinWidth);

                                        dialog.setContentView(R.layout.edit_card_then_submit);
                                        // Makes the window background transparent so only the
                                        // layout's own shape shows.
                                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);

                                        Button submit = dialog.findViewById(R.id.submit_editted);
                                        final EditText card = dialog.findViewById(R.id.card);
                                        ImageButton x = dialog.findViewById(R.id.x);

                                        // The dialog layout is shared, so its title is set here to
                                        // name this action.
                                        TextView title = dialog.findViewById(R.id.textView24);
                                        title.setText("Add similar card");

                                        submit.setOnClickListener((v) -> {
                                            // An empty text field keeps the dialog open and writes
                                            // nothing.
                                            if (card.getText().length() > 0) {
                                                // The new Card takes the typed text, the tapped
                                                // card's suggested_cards value and 0.
                                                database.getReference("cards1" + App.append)
                                                        .child(String.valueOf(cards_count + 1))
                                                        .setValue(new Card(
                                                                card.getText().toString(),
                                                                list.get(i).get("SUGGESTED"),
                                                                0))
                                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void aVoid) {
                                                                Toast.makeText(
                                                                        EditCards.this,
                                                                        "Added",
                                                                        Toast.LENGTH_SHORT).show();
                                                                dialog.dismiss();
                                                                // The reload also updates cards_count, so the next
                                                                // addition gets the following key.
                                                                refresh();
                                                            }
                                                        });
                                            }
                                        });

                                        dialog.show();
                                    } else {
                                        // Cleared before the write, so a second tap before the
                                        // write completes opens the dialog instead of repeating
                                        // this path.
                                        adding_similar = false;

                                        // The text comes from the intent's TEXT extra, not from
                                        // user input.
                                        database.getReference("cards1" + App.append)
                                                .child(String.valueOf(cards_count + 1))
                                                .setValue(new Card(
                                                        getIntent().getStringExtra("TEXT"),
                                                        list.get(i).get("SUGGESTED"),
                                                        0))
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        Toast.makeText(
                                                                EditCards.this,
                                                                "Added",
                                                                Toast.LENGTH_SHORT).show();
                                                        refresh();
                                                    }
                                                });

                                        // The coin credit is a read followed by a separate update;
                                        // for example, a stored 200 coins becomes 350.
                                        FirebaseFirestore.getInstance().collection("users")
                                                .document(getIntent().getStringExtra("USERS_ID"))
                                                .get().addOnSuccessListener(user -> {


                                                        FirebaseFirestore.getInstance().collection("users")
                                                                .document(getIntent().getStringExtra("USERS_ID"))
                                                                .update("coins", user.getLong("coins") + 150)
                                                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                    // onComplete runs whether or not the update
                                                                    // succeeded, so the notification is sent in both
                                                                    // cases.
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {

                                                                        Log.v("INCREASED", "MONEY");

                                                                        try {
                                                                            // The push goes to the token stored in the same user
                                                                            // document that was just read.
                                                                            sendNotificationToUser(user.getString("token"));
                                                                        } catch (JSONException jse) {
                                                                            Log.e("ERROR", jse.getMessage());
                                                                        }

                                                                    }
                                                                });

                                                    });
                                    }
                                });

                                // A row tap opens ChangeWords with the card's key, text and
                                // suggested_cards value.
                                view.setOnClickListener((row) -> {
                                    Intent intent = new Intent(EditCards.this, ChangeWords.class);
                                    intent.putExtra("ID", list.get(i).get("ID"));
                                    intent.putExtra("TEXT", list.get(i).get("TEXT"));
                                    intent.putExtra("SUGGESTED", list.get(i).get("SUGGESTED"));
                                    startActivity(intent);
                                });

                                return view;
                            }

                        };

                        cards.setAdapter(adapter);

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

        // The plus button starts a new card, which FindWords receives together with its intended
        // key.
        ImageButton plus = findViewById(R.id.plus);
        final EditText text = findViewById(R.id.cardSentence);
        plus.setOnClickListener((v) -> {
            // Text without a "*" is ignored, so only sentences that contain that marker move on.
            if (text.getText().toString().contains("*")) {
                Intent intent = new Intent(EditCards.this, FindWords.class);
                intent.putExtra("TEXT", text.getText().toString());
                // Uses the same cards_count + 1 rule as the similar-card writes.
                intent.putExtra("ID", String.valueOf(cards_count + 1));
                intent.putExtra("FROM_SUGGESTIONS", false);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate and whenever the admin returns from ChangeWords or FindWords, so
        // edits made there show up in the list.
        refresh();
    }

    /**
     * Builds a JSON body of the form {"notification":{title, body}, "to": token} and POSTs it to
     * Constants.FCM_MESSAGING_URL.
     */
    public void sendNotificationToUser(String token) throws JSONException {
        JSONObject body = new JSONObject();
        JSONObject notification = new JSONObject();

        notification.put("title", "Words Against Humanity");
        notification.put("body", getString(R.string.congrats_your_card));

        body.put("notification", notification);
        body.put("to", token);

        JsonObjectRequest jsObjRequest =
                new JsonObjectRequest(
                        Request.Method.POST,
                        Constants.FCM_MESSAGING_URL,
                        body, (JSONObject response) -> {
                    Log.v("RESPONSE", response.toString());

                    // The activity closes only after a response arrives; on an error it stays open
                    // and shows a toast instead.
                    finish();
                }, (VolleyError error) -> {
                    Toast.makeText(EditCards.this, "An error occured!", Toast.LENGTH_SHORT).show();
                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");
                        headers.put("Authorization", "key=" + Constants.FCM_SERVER_KEY);

                        return headers;
                    }
                };

        // The request is added to the request queue provided by the App component, which sends it
        // asynchronously.
        App.get(this)
                .component()
                .requestQueue()
                .add(jsObjRequest);
    }

    /**
     * Repeats the initial load but refills the existing list and notifies the existing adapter
     * instead of creating a new one.
     */
    final void refresh() {
        database.getReference("cards1" + App.append)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        cards_count = (int) dataSnapshot.getChildrenCount();

                        // Clearing first stops cards from being listed twice when the list is
                        // reloaded.
                        list.clear();

                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            if (data.hasChild("suggested_cards")) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("ID", data.getKey());
                                map.put("TEXT", data.child("text").getValue(String.class));
                                map.put("SUGGESTED", data.child("suggested_cards").getValue(String.class));

                                list.add(map);
                            }
                        }

                        // Tells the adapter the list changed so the ListView redraws with the
                        // reloaded rows.
                        adapter.notifyDataSetChanged();

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }
}
