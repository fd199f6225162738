/*
 * Second step after FindWords: lets an admin choose which prep-deck cards the card just saved is
 * suggested for. All decks under prep_decks for the current language are read once and flattened
 * into PrepDeckCard rows. Each row remembers its deck key, its index in that deck and its current
 * suggestion list. On submit, every ticked row gets the incoming ID appended to that list, which
 * is written back at the same index. When the flow began from a user's suggestion, that user gains
 * 100 coins before the screen closes.
 */
package com.welvilia.activities.admin;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.R;
import com.welvilia.app.App;

import java.util.ArrayList;

public class FindWordsPrepDecks extends AppCompatActivity {
    MyCustomAdapter dataAdapter = null;
    FirebaseDatabase database;
    StringBuilder builder;
    ArrayList<CheckBox> checkBoxes;
    Boolean checks[];
    String id;
    ListView lv;
    TextView card_text;
    ArrayList<String> suggested_cards;
    /**
     * Filled once by the load callback. The adapter and the submit handler share its PrepDeckCard
     * objects, so ticks made in the list are seen on submit.
     */
    ArrayList<PrepDeckCard> prepDeckCards;
    String text;
    boolean fromSuggestions = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_words);
        builder = new StringBuilder();
        checkBoxes = new ArrayList<>();
        lv = findViewById(R.id.answers_submitted);
        card_text = findViewById(R.id.card);
        text = getIntent().getStringExtra("TEXT");
        fromSuggestions = getIntent().getBooleanExtra("FROM_SUGGESTIONS", false);
        card_text.setText(text);
        // Id of the card saved in FindWords, appended to the suggestion list of each ticked card.
        id = getIntent().getStringExtra("ID");
        database = FirebaseDatabase.getInstance();
        prepDeckCards = new ArrayList<>();
        database.getReference("prep_decks" + App.append).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                suggested_cards = new ArrayList<>();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    // Decks without a cards child add no rows.
                    if (dataSnapshot.hasChild("cards")) {
                        // Array-like children (keys 0..n-1) come back as a List. cards and
                        // suggested_cards run in parallel, with entry i of suggested_cards
                        // belonging to card i; a card without an entry yet has no suggestions.
                        ArrayList<String> cards = (ArrayList<String>) dataSnapshot.child("cards").getValue();
                        ArrayList<String> suggested_cards_tmp = (ArrayList<String>) dataSnapshot.child("suggested_cards").getValue();
                        for (int i = 0; i < cards.size(); i++) {
                            // A missing or shorter suggested_cards list gives "" for that card:
                            // with 5 cards and 3 suggestion entries, cards 3 and 4 start empty.
                            prepDeckCards.add(new PrepDeckCard(cards.get(i), suggested_cards_tmp == null || i >= suggested_cards_tmp.size() ? "" : suggested_cards_tmp.get(i), false, dataSnapshot.getKey(), i));
                        }
                    }
                }
                // Created after every deck is read, so the adapter's copy holds all rows.
                dataAdapter = new MyCustomAdapter(FindWordsPrepDecks.this,
                        R.layout.card_text, prepDeckCards);
                lv.setAdapter(dataAdapter);
            }

            // A failed read is ignored; no adapter is set and the list stays empty.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the load finishes the list is empty, so a submit at that point writes
                // nothing.
                for (PrepDeckCard prepDeckCard : prepDeckCards) {
                    if (prepDeckCard.selected) {
                        // Appends the id to the comma-separated list: "5,9" becomes "5,9,17" for
                        // id "17", and "" becomes "17". The in-memory copy changes as well.
                        prepDeckCard.suggested_cards += (prepDeckCard.suggested_cards.isEmpty() ? "" : ",") + id;
                        // Writes only this card's slot, leaving the other suggestion entries as
                        // they are. The write is not awaited, so the screen may close before it
                        // finishes.
                        database.getReference("prep_decks" + App.append).child(prepDeckCard.id_deck).child("suggested_cards").child(String.valueOf(prepDeckCard.card_deck_index))
                                .setValue(prepDeckCard.suggested_cards);
                    }
                }

                if (fromSuggestions)
                    FirebaseFirestore.getInstance().collection("users").document(getIntent().getStringExtra("USERS_ID")).get().addOnSuccessListener(dataSnapshot -> {
                            FirebaseFirestore.getInstance().collection("users").document(getIntent().getStringExtra("USERS_ID")).update("coins", dataSnapshot.getLong("coins") + 100).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void o) {
                                    // Closes only when the coin update succeeds; otherwise the
                                    // screen stays open.
                                    finish();
                                }
                            });
                        });
                else
                    finish();
            }
        });
    }

    /**
     * Shows each PrepDeckCard as a single checkbox labelled with its card text, and stores ticks
     * straight into the item's selected field.
     */
    private class MyCustomAdapter extends ArrayAdapter<PrepDeckCard> {
        private ArrayList<PrepDeckCard> items = new ArrayList<>();

        public MyCustomAdapter(Context context, int textViewResourceId,
                               ArrayList<PrepDeckCard> items) {
            super(context, textViewResourceId, items);
            this.items.addAll(items);
        }

        private class ViewHolder {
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
                holder.name = convertView.findViewById(R.id.approved);
                convertView.setTag(holder);
                // Reaches its item through the checkbox tag, so a recycled row updates the card it
                // now shows.
                holder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        PrepDeckCard card = (PrepDeckCard) cb.getTag();
                        card.selected = cb.isChecked();
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PrepDeckCard card = items.get(position);
            holder.name.setText(card.card);
            // setChecked does not fire the click listener, so binding leaves selections unchanged.
            holder.name.setChecked(card.selected);
            // Refreshed on every bind so a recycled checkbox never points at an earlier row's
            // card.
            holder.name.setTag(card);
            return convertView;
        }
    }
}
