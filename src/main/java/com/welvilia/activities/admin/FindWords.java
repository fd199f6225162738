/*
 * Lets an admin mark which answers and deck cards fit a card text passed in the intent, then saves
 * that choice. onCreate reads the answers node and, only after it arrives, the decks node, putting
 * both into one list of Selectable rows that MyCustomAdapter shows as checkboxes. The submit
 * handler turns the checked rows into a comma-separated list of 1-based positions and overwrites
 * the card under the intent's ID. On success it opens FindWordsPrepDecks with the same text and
 * id. When the card came from a user's suggestion, that user first gains 150 coins and
 * sendNotificationToUser pushes a message to their token.
 */
package com.welvilia.activities.admin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.R;
import com.welvilia.helpers.Constants;
import com.welvilia.Utills;
import com.welvilia.app.App;
import com.welvilia.model.Card;
import com.welvilia.model.Selectable;
import com.welvilia.model.SuggestedCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FindWords extends AppCompatActivity {
    /**
     * Stays null until both database reads have finished; the submit handler tests it to ignore
     * clicks that come earlier.
     */
    MyCustomAdapter dataAdapter = null;
    FirebaseDatabase database;
    /**
     * Rows in load order: answers first, then every deck card. A row's list position plus one is
     * the number the submit handler saves for it.
     */
    ArrayList<Selectable> selectables;
    /**
     * Reused across submits and cleared at the start of each one, so earlier selections don't
     * carry over.
     */
    StringBuilder builder;
    ArrayList<CheckBox> checkBoxes;
    String id;
    ListView lv;
    TextView card_text;
    String text;
    /**
     * Id of the current user, stored as the author of the suggested cards written on submit.
     */
    private String myId;
    /**
     * Taken from the FROM_SUGGESTIONS extra. It decides whether the user named by the USERS_ID
     * extra is rewarded and notified after saving.
     */
    boolean fromSuggestions = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_words);
        myId = Utills.getMyId(FindWords.this);
        builder = new StringBuilder();
        checkBoxes = new ArrayList<>();
        lv = findViewById(R.id.answers_submitted);
        card_text = findViewById(R.id.card);
        text = getIntent().getStringExtra("TEXT");
        fromSuggestions = getIntent().getBooleanExtra("FROM_SUGGESTIONS", false);
        card_text.setText(text);
        id = getIntent().getStringExtra("ID");
        database = FirebaseDatabase.getInstance();
        selectables = new ArrayList<>();
        // The decks read starts inside this callback, so answers always take the first positions
        // in the list and the deck-card numbering depends on that order.
        database.getReference("answers" + App.append).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    // Answers keep their database key as the id shown in the row.
                    selectables.add(new Selectable(dataSnapshot.getKey(), dataSnapshot.getValue(String.class), false));
                }
                database.getReference("decks" + App.append).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                            DataSnapshot cards = dataSnapshot.child("cards");
                            for (DataSnapshot card : cards.getChildren()) {
                                // Deck cards are labelled with the list size plus one at the
                                // moment they are added: with 3 answers and 2 deck cards already
                                // in, the next one gets "6".
                                selectables.add(new Selectable(String.valueOf(selectables.size() + 1), card.getValue(String.class), false));
                            }
                        }
                        // Built only after every deck has been added, so the adapter's copy holds
                        // all rows.
                        dataAdapter = new MyCustomAdapter(FindWords.this, R.layout.card_text, selectables);
                        lv.setAdapter(dataAdapter);
                    }

                    // A failed decks read sets no adapter, so submit keeps doing nothing.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            // A failed answers read is ignored; dataAdapter stays null and the submit button has
            // no effect.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataAdapter == null) return;
                // The adapter's list holds the same Selectable objects the checkbox listener
                // updates, so the current ticks are visible here.
                ArrayList<Selectable> selectables = dataAdapter.items;
                builder.setLength(0);
                for (int i = 0; i < selectables.size(); i++) {
                    if (selectables.get(i).isSelected()) {
                        if (builder.length() > 0) {
                            builder.append(",");
                        }
                        // Saves 1-based positions, not row ids: ticking rows 0 and 3 gives "1,4".
                        // With nothing ticked the string is empty and is still saved.
                        builder.append(i + 1);
                    }
                }
                Card card = new Card(text, builder.toString(), 0);
                // Only in the base language, where App.append is empty, is the text offered as a
                // suggested card to the _es, _de and _iw nodes. Each gets its own push key and the
                // current user as author, and these writes are not awaited.
                if (App.append.equals("")) {
                    String id_es = database.getReference("suggested_cards_es").push().getKey();
                    String id_de = database.getReference("suggested_cards_de").push().getKey();
                    String id_iw = database.getReference("suggested_cards_iw").push().getKey();
                    SuggestedCard suggestedCardEs = new SuggestedCard(id_es, text, " ", myId);
                    SuggestedCard suggestedCardDe = new SuggestedCard(id_de, text, " ", myId);
                    SuggestedCard suggestedCardIw = new SuggestedCard(id_iw, text, " ", myId);

                    if (!App.append.equals("_es"))
                        database.getReference("suggested_cards_es").child(id_es).setValue(suggestedCardEs);
                    if (!App.append.equals("_de"))
                        database.getReference("suggested_cards_de").child(id_de).setValue(suggestedCardDe);
                    if (!App.append.equals("_iw"))
                        database.getReference("suggested_cards_iw").child(id_iw).setValue(suggestedCardIw);
                }
                // Overwrites the card stored under the incoming id. The listener runs on
                // completion; a failed write stops here with a toast.
                database.getReference("cards1" + App.append).child(id).setValue(card).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            Toast.makeText(FindWords.this, "An error occured!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The next screen needs the same text and id so it can tag prep-deck cards
                        // with this card's id.
                        Intent intent = new Intent(FindWords.this, FindWordsPrepDecks.class);
                        intent.putExtra("FROM_SUGGESTIONS", fromSuggestions);
                        intent.putExtra("TEXT", text);
                        intent.putExtra("ID", id);
                        if (fromSuggestions) {
                            intent.putExtra("USERS_ID", getIntent().getStringExtra("USERS_ID"));
                            // The user's document is read first because the update needs the
                            // current balance: 200 stored coins become 350.
                            FirebaseFirestore.getInstance().collection("users").document(getIntent().getStringExtra("USERS_ID")).get().addOnSuccessListener(dataSnapshot -> {
                                    FirebaseFirestore.getInstance().collection("users").document(getIntent().getStringExtra("USERS_ID")).update("coins", dataSnapshot.getLong("coins") + 150).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            Log.v("INCREASED", "MONEY");
                                            // The next screen starts only after the notification
                                            // request is queued. If building its JSON throws, the
                                            // error is logged and the activity is not started.
                                            try {
                                                sendNotificationToUser(dataSnapshot.getString("token"));
                                                startActivity(intent);
                                            } catch (JSONException e) {
                                                Log.e("ERROR", e.getMessage());
                                            }
                                        }
                                    });
                                });
                        } else
                            startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * Sends a push message to one device token through the FCM HTTP send endpoint. The body has
     * the form {"notification":{"title":…,"body":…},"to":token}.
     */
    public void sendNotificationToUser(final String token) throws JSONException {
        final JSONObject body = new JSONObject();
        JSONObject notification = new JSONObject();
        notification.put("title", "Words Against Humanity");
        // The message text comes from the congrats_your_card string resource in the current
        // locale.
        notification.put("body", getString(R.string.congrats_your_card));
        body.put("notification", notification);
        body.put("to", token);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, Constants.FCM_MESSAGING_URL, body, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v("RESPONSE", response.toString());
                        // Closes this screen once the push is accepted; by then FindWordsPrepDecks
                        // has already been started. On an error response a toast is shown and the
                        // screen stays open.
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(FindWords.this, "An error occured!", Toast.LENGTH_SHORT).show();
                    }
                }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                // The FCM HTTP endpoint takes the server key from Constants in the "key=" form.
                headers.put("Authorization", "key=" + Constants.FCM_SERVER_KEY);
                return headers;
            }
        };
        // Adds the request to the queue from App's component. The call returns at once, and the
        // listeners above run when the response arrives.
        App.get(FindWords.this).component().requestQueue().add(jsObjRequest);
    }

    /**
     * Shows one checkbox per Selectable, with its id in a text view beside it, and writes each
     * tick straight into that Selectable.
     */
    private class MyCustomAdapter extends ArrayAdapter<Selectable> {
        private ArrayList<Selectable> items = new ArrayList<>();

        public MyCustomAdapter(Context context, int textViewResourceId,
                               ArrayList<Selectable> items) {
            super(context, textViewResourceId, items);
            // Copies the references into the adapter's own list. The submit handler reads this
            // list, and its objects are the same as those in selectables.
            this.items.addAll(items);
        }

        private class ViewHolder {
            TextView code;
            CheckBox name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.v("ConvertView", String.valueOf(position));
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.card_text, null);
                holder = new ViewHolder();
                holder.code = convertView.findViewById(R.id.answer);
                holder.name = convertView.findViewById(R.id.approved);
                convertView.setTag(holder);
                // Set once per inflated row. It finds its item through the checkbox tag, so a
                // recycled row updates whichever item it shows now.
                holder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        Selectable card = (Selectable) cb.getTag();
                        card.setSelected(cb.isChecked());
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Selectable card = items.get(position);
            holder.code.setText(card.getId());
            holder.name.setText(card.getName());
            // setChecked does not fire the click listener, so binding a recycled row never changes
            // another item's selection.
            holder.name.setChecked(card.isSelected());
            // Must be refreshed on every bind; otherwise a recycled checkbox would keep pointing
            // at the item it showed before.
            holder.name.setTag(card);
            return convertView;
        }
    }
}
