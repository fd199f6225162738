/*
 * Admin screen that attaches one answer card, given by the CARD and CARD_ID extras, to chosen
 * cards. It reads every child of "cards" + App.append that has a suggested_cards field and lists
 * them with checkboxes through MyCustomAdapter. On submit, each checked card gets "," plus CARD_ID
 * appended to its suggested_cards string. When App.append is blank and USER_ID is not "NONE", it
 * also writes the card to further paths and under answers, and once that write succeeds it reads
 * the user's Firestore document to send a push notification and add 100 coins; otherwise it simply
 * finishes.
 */
package com.welvilia.activities.admin;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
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
import com.welvilia.Utills;
import com.welvilia.app.App;
import com.welvilia.helpers.Constants;
import com.welvilia.model.CardsForAnswerAdding;
import com.welvilia.model.SuggestedCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToCards extends AppCompatActivity {
    SimpleAdapter adapter;
    ListView lv;
    ArrayList<HashMap<String, String>> list;
    ArrayList<CheckBox> checkBoxes;
    Boolean[] checks;
    FirebaseDatabase database;
    String user_id, card, id;
    TextView card_text;
    StringBuilder builder;
    /**
     * Models shown in the list. Checkbox clicks set their selected flag through the adapter, and
     * submit reads that flag.
     */
    ArrayList<CardsForAnswerAdding> answers;
    MyCustomAdapter dataAdapter = null;
    String appending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_words);
        // Extras read here are USER_ID, CARD and CARD_ID; submit uses all three.
        user_id = getIntent().getStringExtra("USER_ID");
        card = getIntent().getStringExtra("CARD");
        builder = new StringBuilder();
        checkBoxes = new ArrayList<>();
        lv = findViewById(R.id.answers_submitted);
        card_text = findViewById(R.id.card);
        card_text.setText(card);
        id = getIntent().getStringExtra("CARD_ID");
        Button submit = findViewById(R.id.submit);
        database = FirebaseDatabase.getInstance();
        answers = new ArrayList<>();
        database.getReference("cards" + App.append).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.v("GOT", dataSnapshot.getChildrenCount() + " Cards");

                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    // Only cards that already have suggested_cards are offered, because submit
                    // appends to that string. An existing "3,7" with id "12" becomes "3,7,12".
                    if (d.hasChild("suggested_cards")) {
                        answers.add(new CardsForAnswerAdding(d.getKey(),
                                d.child("text").getValue(String.class), d.child("suggested_cards").getValue(String.class), false));
                    }
                }
                // The adapter exists only after the read returns; a submit before that loops over
                // an empty answers list.
                dataAdapter = new MyCustomAdapter(AddToCards.this, R.layout.card_text, answers);
                lv.setAdapter(dataAdapter);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each selected card gets its own setValue, and none of them is awaited before the
                // screen may finish.
                for (CardsForAnswerAdding c : answers) {
                    if (c.isSelected()) {
                        database.getReference("cards" + App.append).child(c.id).child("suggested_cards").
                                setValue(c.suggested_cards.concat(",") + id);
                    }
                }



                // The blank test trims App.append, so a value of only spaces also takes this
                // branch.
                if (App.append.trim().length() == 0 && !user_id.equals("NONE")) {

                    // One push key is used for both suggested_cards paths, so the same entry has
                    // the same key in each.
                    String key = database.getReference("suggested_cards_es").push().getKey();

                    // Built from CARD_ID, CARD, a single-space third argument and the id returned
                    // by Utills.getMyId.
                    SuggestedCard suggestedCard = new SuggestedCard(
                            id,
                            card,
                            " ",
                            Utills.getMyId(AddToCards.this)
                    );
                    // Inside this branch App.append is blank, so this check and the two below are
                    // all true and all three writes run.
                    if (!App.append.equals("_es"))
                        database.getReference("suggested_cards_es")
                                .child(key)
                                .setValue(suggestedCard);

                    if (!App.append.equals("_iw"))
                        database.getReference("suggested_cards_iw")
                                .child(key)
                                .setValue(suggestedCard);

                    if (!App.append.equals("_de"))
                        database.getReference("answers_de").child(String.valueOf(id)).setValue(card);

                    // The notification and coin reward start only after the answer write
                    // succeeds; a failed one stops here with a toast.
                    database
                            .getReference("answers" + App.append)
                            .child(id)
                            .setValue(card)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (!task.isSuccessful()) {
                                        Toast.makeText(AddToCards.this, "An error occured!", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Log.v("ADDED", "ANSWER");


                                    // Reads users/USER_ID from Firestore. Its token field
                                    // addresses the notification, and coins is set to the value
                                    // read plus 100, so 250 becomes 350.
                                    FirebaseFirestore.getInstance().collection("users")
                                            .document(user_id)
                                            .get()
                                            .addOnSuccessListener(dataSnapshot -> {

                                                    try {

                                                        // A JSONException can only come from building the
                                                        // request body; it is logged, and the coin update
                                                        // still runs.
                                                        sendNotificationToUser(
                                                                dataSnapshot.getString("token"),
                                                                card);
                                                    } catch (JSONException e) {
                                                        Log.e("ERROR", e.getMessage());
                                                    }


                                                    FirebaseFirestore.getInstance().collection("users")
                                                            .document(user_id)
                                                            .update("coins", dataSnapshot.getLong("coins") + 100)
                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                @Override
                                                                public void onSuccess(Void aVoid) {
                                                                    // The screen closes once the coin update succeeds. A
                                                                    // successful notification response also calls
                                                                    // finish, so whichever arrives first closes it.
                                                                    finish();
                                                                }
                                                            });
                                            });
                                }
                            });

                } else {

                    finish();
                }
            }
        });
    }

    /**
     * Builds a JSON body with a notification object (title and body) and a "to" token, and POSTs
     * it with Volley to Constants.FCM_MESSAGING_URL using the app component's request queue.
     * Success finishes the activity; failure shows a toast.
     */
    public void sendNotificationToUser(String token, String card) throws JSONException {


        JSONObject body = new JSONObject();
        JSONObject notification = new JSONObject();

        notification.put("title", "Words Against Humanity");
        notification.put("body", "Congrats, your card \"" + card + "\" has been approved. You earned 100 coins!");

        body.put("notification", notification);
        body.put("to", token);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, Constants.FCM_MESSAGING_URL, body, response -> {

            finish();
        }, error -> {

            Toast.makeText(AddToCards.this, "An error occured!", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "key=" + Constants.FCM_SERVER_KEY);
                return headers;
            }
        };

        App.get(this).component().requestQueue().add(req);
    }


    /**
     * Checkbox list adapter. Its items list is a new ArrayList holding the same model objects, so
     * setSelected here is seen through answers on submit.
     */
    private class MyCustomAdapter extends ArrayAdapter<CardsForAnswerAdding> {

        private ArrayList<CardsForAnswerAdding> items;

        public MyCustomAdapter(Context context, int textViewResourceId,
                               ArrayList<CardsForAnswerAdding> items) {
            super(context, textViewResourceId, items);
            this.items = new ArrayList<CardsForAnswerAdding>();
            this.items.addAll(items);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates the card_text layout only for new views and caches the answer TextView and
            // approved CheckBox in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.card_text, null);

                holder = new ViewHolder();
                holder.code = convertView.findViewById(R.id.answer);
                holder.name = convertView.findViewById(R.id.approved);
                convertView.setTag(holder);

                // The click listener is set once per inflated view and reads the model from the
                // checkbox tag. A recycled row therefore updates whichever item was bound to it
                // last.
                holder.name.setOnClickListener(v -> {
                    CheckBox cb = (CheckBox) v;
                    CardsForAnswerAdding item = (CardsForAnswerAdding) cb.getTag();
                    item.setSelected(cb.isChecked());
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CardsForAnswerAdding item = items.get(position);
            // getCode fills the answer TextView and getName labels the checkbox.
            holder.code.setText(item.getCode());
            holder.name.setText(item.getName());
            // The check state is restored from the model on every bind, so recycled rows never
            // carry over another item's check.
            holder.name.setChecked(item.isSelected());
            holder.name.setTag(item);

            return convertView;

        }

        private class ViewHolder {
            TextView code;
            CheckBox name;
        }

    }
}
