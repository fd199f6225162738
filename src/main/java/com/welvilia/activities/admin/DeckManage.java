/*
 * Shows one deck, read from the node named by the "type" extra under key "id", and keeps it
 * current through a persistent listener that refills the card list and the stored name. Decks
 * whose type starts with "prep_deck" also get renaming, tap-to-edit cards, a field for adding a
 * card through AnswersList or LinkCardsToSentence, and a launch button. Launching re-reads the
 * deck and requires a picture. It then copies the deck under the next numeric key in "decks" plus
 * App.append, adds the new card numbers to each sentence's suggested_cards list, and removes the
 * prep deck. onDestroy removes the listener added in onCreate.
 */
package com.welvilia.activities.admin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvilia.R;
import com.welvilia.app.App;

import java.util.ArrayList;

public class DeckManage extends AppCompatActivity {

    /**
     * type is the database node name and id the child key under it; both come from the intent and
     * are used for every read and write of this deck.
     */
    String id, type;
    /**
     * Refreshed on each listener event; the rename dialog shows it and launchDeck writes it as the
     * new deck's name.
     */
    private String sDeckName;
    FirebaseDatabase database;
    TextView deckName;
    ImageButton editName;
    ListView cards_list;
    /**
     * Holds the latest card list from the listener and stays null until the first event arrives,
     * which is why the plus handler checks it.
     */
    ArrayList<String> cards;
    EditText card_text;
    ImageButton plus;
    /**
     * Built during a launch with one comma-separated card list per sentence, in the child order of
     * "cards1" plus App.append.
     */
    private ArrayList<String> suggested_cards_sentences;
    private Button launch;
    /**
     * Filled in launchDeck with the sum of every live deck's cards_number and used as the base for
     * the new cards' numbers.
     */
    public int cardsInLiveDecks = 0;
    /**
     * Kept so onDestroy can detach exactly this listener.
     */
    private ValueEventListener deckListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deck_manage);
        cards_list = findViewById(R.id.cards);
        editName = findViewById(R.id.editName);
        deckName = findViewById(R.id.deck_name);
        launch = findViewById(R.id.launch);
        plus = findViewById(R.id.plus);
        card_text = findViewById(R.id.card_text);

        database = FirebaseDatabase.getInstance();
        id = getIntent().getStringExtra("id");
        type = getIntent().getStringExtra("type");
        // type must be non-null here; only prep decks show the add field and the launch button.
        if (type.startsWith("prep_deck")) {
            plus.setVisibility(View.VISIBLE);
            card_text.setVisibility(View.VISIBLE);
            launch.setVisibility(View.VISIBLE);
            launch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(DeckManage.this);
                    builder.setTitle("Are you sure you want to launch this deck?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Reads the deck again at click time, so the picture check and the
                            // copy use current data.
                            database.getReference(type).child(id).addListenerForSingleValueEvent(new ValueEventListener() {

                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    // launchDeck copies the picture field into the live deck, so
                                    // launching goes ahead only when it exists.
                                    if (snapshot.hasChild("picture")) {
                                        launchDeck(snapshot);
                                    } else {
                                        Toast.makeText(DeckManage.this, "Please notify the administrator to add the picture for the deck", Toast.LENGTH_SHORT).show();
                                    }

                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        }
                    });
                    builder.setNegativeButton("No", null);
                    builder.show();
                }
            });
        } else {
            // Other deck types hide launch and drop its handler.
            launch.setVisibility(View.INVISIBLE);
            launch.setOnClickListener(null);
        }
        // This is a persistent listener, removed in onDestroy, so saved renames and card edits
        // rebuild the list. Each call replaces the click handlers set on the previous one.
        deckListener = database.getReference(type).child(id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                sDeckName = snapshot.child("name").getValue(String.class);
                if (type.startsWith("prep_deck")) {
                    editName.setVisibility(View.VISIBLE);
                    editName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Dialog d = new Dialog(DeckManage.this, android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);
                            d.setContentView(R.layout.edit_card_then_submit);
                            d.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                            ImageButton x_button = d.findViewById(R.id.x);
                            x_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    d.dismiss();
                                }
                            });
                            EditText card = d.findViewById(R.id.card);
                            // Pre-fills the current name and puts the cursor at its end.
                            card.setText(sDeckName);
                            card.setSelection(card.getText().length());

                            Button button = d.findViewById(R.id.submit_editted);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String edit = card.getText().toString();
                                    // After the write, the persistent listener fires again and
                                    // updates the title. The dialog closes only on success, so on
                                    // failure the typed text stays.
                                    database.getReference(type).child(id).child("name").setValue(edit).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            Toast.makeText(DeckManage.this, "Submitted!", Toast.LENGTH_SHORT).show();
                                            d.dismiss();
                                        }
                                    });
                                }
                            });

                            d.show();
                        }
                    });
                } else {
                    editName.setVisibility(View.INVISIBLE);
                    editName.setOnClickListener(null);
                }
                deckName.setText(sDeckName);
                // A deck without a cards child gets an empty list, so the adapter and cards.size()
                // still work.
                if (snapshot.hasChild("cards")) {
                    cards = (ArrayList<String>) snapshot.child("cards").getValue();
                } else {
                    cards = new ArrayList<>();
                }

                // A new adapter is set on every change, so edits from the dialog show up without a
                // manual refresh.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(DeckManage.this, R.layout.simple_list_item_1, cards);
                cards_list.setAdapter(adapter);
                cards_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                        Dialog d = new Dialog(DeckManage.this, android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);
                        d.setContentView(R.layout.edit_card_then_submit);
                        d.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                        ImageButton x_button = d.findViewById(R.id.x);
                        x_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                            }
                        });
                        EditText card = d.findViewById(R.id.card);
                        // position indexes the cards list as it stood when this row was clicked.
                        card.setText(cards.get(position));
                        card.setSelection(card.getText().length());

                        Button button = d.findViewById(R.id.submit_editted);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String edit = card.getText().toString();
                                // Writes under the child key equal to the row position, matching
                                // the 0,1,2 keys that launchDeck writes; the third row updates
                                // cards/2.
                                database.getReference(type).child(id).child("cards").child(String.valueOf(position)).setValue(edit).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        Toast.makeText(DeckManage.this, "Submitted!", Toast.LENGTH_SHORT).show();
                                        d.dismiss();
                                    }
                                });
                            }
                        });

                        d.show();
                    }


                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores an empty field, and also any click before the first listener event has
                // loaded cards.
                if (card_text.getText().length() > 0 && cards != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeckManage.this);
                    // Yes opens AnswersList, and No opens LinkCardsToSentence, which also receives
                    // type. Both get the text, the deck id and the card count at click time as a
                    // string, and the field is cleared first.
                    builder.setTitle("Do you want to add it as similar?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String card = card_text.getText().toString();
                            card_text.setText("");
                            Intent intent = new Intent(DeckManage.this, AnswersList.class);
                            intent.putExtra("text", card);
                            intent.putExtra("id", id);
                            intent.putExtra("cards_size", String.valueOf(cards.size()));
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String card = card_text.getText().toString();
                            card_text.setText("");
                            Intent intent = new Intent(DeckManage.this, LinkCardsToSentence.class);
                            intent.putExtra("text", card);
                            intent.putExtra("type", type);
                            intent.putExtra("id", id);
                            intent.putExtra("cards_size", String.valueOf(cards.size()));
                            startActivity(intent);
                        }
                    });
                    builder.show();
                }

            }
        });
    }

    private void launchDeck(DataSnapshot dataSnapshot) {

        // One entry per card of the prep deck, each a comma-separated list of 1-based sentence
        // numbers, possibly empty.
        ArrayList<String> suggested_cards = new ArrayList<>();
        for (DataSnapshot snapshot : dataSnapshot.child("suggested_cards").getChildren()) {
            suggested_cards.add(snapshot.getValue(String.class));
        }

        database.getReference("decks" + App.append).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The new key is one more than the number of live decks, so with 4 decks the new
                // deck is stored under "5".
                String deck_id = String.valueOf(snapshot.getChildrenCount() + 1);
                for (DataSnapshot deck : snapshot.getChildren()) {
                    // Every live deck must have an integer cards_number, since the unboxing fails
                    // on a missing value.
                    cardsInLiveDecks += deck.child("cards_number").getValue(Integer.class);
                }
                // Count, name, picture and each card are written as separate setValue calls and
                // are not awaited before the sentence update below.
                database.getReference("decks" + App.append).child(deck_id).child("cards_number").setValue(cards.size());
                database.getReference("decks" + App.append).child(deck_id).child("name").setValue(sDeckName);
                database.getReference("decks" + App.append).child(deck_id).child("picture").setValue(dataSnapshot.child("picture").getValue(String.class));
                // Cards keep their 0-based index as key, the layout that the card edit dialog
                // relies on.
                for (int i = 0; i < cards.size(); i++) {
                    database.getReference("decks" + App.append).child(deck_id).child("cards").child(String.valueOf(i)).setValue(cards.get(i));
                }

                // Sentences are read only after the new deck's writes have been issued, because
                // their updates need cardsInLiveDecks from the read above.
                database.getReference("cards1" + App.append).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // There is one entry per sentence, in child order, so index i is sentence
                        // key i+1. "Empty" marks a sentence with no suggestions so the write-back
                        // loop can skip it. It, like an empty list, takes the first number without
                        // a comma.
                        suggested_cards_sentences = new ArrayList<>();
                        for (DataSnapshot sentence : snapshot.getChildren()) {
                            if (sentence.hasChild("suggested_cards")) {
                                suggested_cards_sentences.add(sentence.child("suggested_cards").getValue(String.class));
                            } else {
                                suggested_cards_sentences.add("Empty");
                            }
                        }
                        for (int i = 0; i < suggested_cards.size(); i++) {
                            // A card that suggests no sentence adds nothing.
                            if (suggested_cards.get(i).isEmpty()) continue;

                            // Parts are trimmed before parsing, so "2, 5" works.
                            String[] split = suggested_cards.get(i).split(",");
                            for (String s : split) {
                                // Card i of the new deck gets the number
                                // cardsInLiveDecks + 351 + i. With 40 cards in the
                                // existing decks, card 0 is 391 and card 2 is 393. Sentence number
                                // s maps to list index s-1.
                                String previous = suggested_cards_sentences.get(Integer.valueOf(s.trim()) - 1);
                                // A sentence marked "Empty", or one with an empty list, gets just
                                // the number; otherwise the number is appended after a comma, so
                                // "12" and 391 become "12,391".
                                suggested_cards_sentences.set((Integer.valueOf(s.trim()) - 1), (previous.equals("Empty") || previous.isEmpty() ? "" : previous + ",") + (cardsInLiveDecks + 351 + i));
                            }
                        }

                        // Entries still marked "Empty" got no card and are skipped; every other
                        // entry is written back under key i+1.
                        for (int i = 0; i < suggested_cards_sentences.size(); i++) {
                            if (!suggested_cards_sentences.get(i).equals("Empty")) {
                                database.getReference("cards1" + App.append).child(String.valueOf(i + 1)).child("suggested_cards").setValue(suggested_cards_sentences.get(i));
                            }
                        }
                        // The removal targets "prep_decks" plus App.append under this id; once it
                        // completes, the screen shows "Launched!" and closes.
                        database.getReference("prep_decks" + App.append).child(id).removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                Toast.makeText(DeckManage.this, "Launched!", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches from the same type/id reference, so no deck updates reach this activity after
        // it is destroyed.
        database.getReference(type).child(id).removeEventListener(deckListener);
    }
}
