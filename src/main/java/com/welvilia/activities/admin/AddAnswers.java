/*
 * Admin screen for reviewing suggested cards read from the Realtime Database at "suggested_cards"
 * + App.append + appendForDeck, where the admin can accept, edit or dismiss each one. A spinner is
 * filled from suggested_decks entries whose tobemade is true, and choosing an entry sets
 * appendForDeck. Each choice then deletes children whose card_text repeats an earlier child's text
 * and calls load_suggested to rebuild the list. The toggle sets showing, which picks between cards
 * containing "*" or "_" and cards containing neither. Accepting a card hands it to Decks,
 * EditCards or FindWords through intent extras, and onResume repeats the sweep and reload when
 * rows are already shown.
 */
package com.welvilia.activities.admin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.welvilia.R;
import com.welvilia.app.App;
import com.welvilia.model.SuggestedCard;

import java.util.ArrayList;
import java.util.HashMap;

public class AddAnswers extends AppCompatActivity {
    ListView cards_list;
    /**
     * Rows currently shown. Each map holds ID (the database key), TEXT and USERS_ID.
     * load_suggested replaces the whole list, and the row handlers read it by position, so it must
     * stay in step with the adapter.
     */
    ArrayList<HashMap<String, String>> suggested_cards;
    FirebaseDatabase database;
    /**
     * Holds the adapter last built by load_suggested, so the dismiss handler can call
     * notifyDataSetChanged after removing a row.
     */
    private SimpleAdapter adapter;
    /**
     * 0 shows cards whose text contains "*" or "_"; 1 shows every other card. Only the toggle
     * changes it.
     */
    int showing = 0;
    /**
     * Suffix for the suggested_cards path. It is empty for "All", and otherwise "_" plus the
     * chosen theme, so a theme "Food" reads "suggested_cards" + App.append + "_Food". Every read
     * and delete in this class uses it, so they all target the deck picked last.
     */
    private String appendForDeck = "";

    private ChildEventListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_answers);
        ToggleButton showingToggle = findViewById(R.id.showing);
        // Each toggle change reloads from the current path with the new filter, keeping the deck
        // chosen in the spinner.
        showingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    showing = 1;
                } else {
                    showing = 0;
                }
                // cards_list and database are assigned further down in onCreate, before the user
                // can press the toggle.
                load_suggested(cards_list, database);
            }
        });
        EditText answer = findViewById(R.id.answer);
        Button submit = findViewById(R.id.submit);
        Button decks = findViewById(R.id.decks);
        decks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddAnswers.this, Decks.class);
                startActivity(intent);
            }
        });
        Button all_answers = findViewById(R.id.all_answers);
        all_answers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddAnswers.this, AnswersList.class);
                startActivity(intent);
            }
        });
        cards_list = findViewById(R.id.suggested_cards);
        Button edit = findViewById(R.id.edit_cards);
        database = FirebaseDatabase.getInstance();
        Spinner suggestedForDeck2 = findViewById(R.id.suggested_for_deck2);
        // Decks to list are the suggested_decks children with tobemade equal to true; their theme
        // values follow a fixed "All" entry.
        Query query = database.getReference("suggested_decks" + App.append).orderByChild("tobemade").equalTo(true);
        ArrayList<String> decks_in_development = new ArrayList<>();
        // "All" sits at index 0 and maps to an empty appendForDeck, which is the base
        // suggested_cards path.
        decks_in_development.add("All");
        // This is a single read, so decks flagged later only show up when the activity is created
        // again.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    decks_in_development.add(d.child("theme").getValue(String.class));
                }
                // The spinner gets its adapter only once the read returns. A Spinner normally
                // reports its initial selection, which is what first loads the list with "All".
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddAnswers.this, R.layout.simple_list_item_1, decks_in_development);
                suggestedForDeck2.setAdapter(adapter);
                suggestedForDeck2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if (decks_in_development.get(i).equals("All")) {
                            appendForDeck = "";
                        } else {
                            appendForDeck = "_" + decks_in_development.get(i);
                        }
                        // Duplicate sweep: one read of the chosen path, deleting every child whose
                        // card_text equals an earlier child's, so the first occurrence in
                        // iteration order is kept. With children a, b, c holding "X", "Y", "X",
                        // only c is removed.
                        database.getReference("suggested_cards" + App.append + appendForDeck).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                ArrayList<String> allText = new ArrayList<>();
                                for (DataSnapshot card : dataSnapshot.getChildren()) {

                                    if (allText.contains(card.child("card_text").getValue(String.class))) {
                                        database.getReference("suggested_cards" + App.append + appendForDeck).child(card.getKey()).removeValue();
                                    } else {
                                        allText.add(card.child("card_text").getValue(String.class));
                                    }
                                }
                                // The reload runs after the sweep's read returns, so it uses the
                                // appendForDeck just set.
                                load_suggested(cards_list, database);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddAnswers.this, EditCards.class);
                startActivity(intent);
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field only shows a toast. Otherwise the typed text goes to Decks as
                // "card", with add_to_deck true and user_id "NONE".
                if (answer.getText().length() > 0) {
                    String msg = answer.getText().toString();
                    Intent intent = new Intent(AddAnswers.this, Decks.class);
                    intent.putExtra("add_to_deck", true);
                    intent.putExtra("user_id", "NONE");
                    intent.putExtra("card", msg);
                    startActivity(intent);

                } else {
                    Toast.makeText(AddAnswers.this, "You have to fill the text field first!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Replaces suggested_cards with a new list filled from a single read of the current path. It
     * swaps in a new adapter when at least one card matches the toggle, and empties the list view
     * otherwise.
     */
    private void load_suggested(ListView cards_list, FirebaseDatabase database) {
        database.getReference("suggested_cards" + App.append + appendForDeck).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A fresh list on every read; getView reads the field, so rows always index into
                // the list of the latest load.
                suggested_cards = new ArrayList<>();

                for (DataSnapshot card : dataSnapshot.getChildren()) {
                    SuggestedCard c = card.getValue(SuggestedCard.class);
                    if (c.card_text.contains("*") || c.card_text.contains("_")) {
                        if (showing == 0) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("ID", card.getKey());
                            map.put("TEXT", c.card_text);
                            map.put("USERS_ID", c.users_id);
                            suggested_cards.add(map);
                        }
                    } else {
                        if (showing == 1) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("ID", card.getKey());
                            map.put("TEXT", c.card_text);
                            map.put("USERS_ID", c.users_id);
                            suggested_cards.add(map);
                        }
                    }
                }

                if (suggested_cards.size() > 0) {
                    // The TEXT to card_text mapping is given, but getView is overridden: it sets
                    // the text itself and wires the accept, dismiss and edit buttons on each row.
                    adapter = new SimpleAdapter(AddAnswers.this, suggested_cards, R.layout.suggested_card, new String[]{"TEXT"}, new int[]{R.id.card_text}) {
                        @Override
                        public View getView(final int position, View convertView, ViewGroup parent) {
                            // Recycled views are reused, so the three listeners are set again on
                            // every call to capture the current position.
                            if (convertView == null) {
                                convertView = getLayoutInflater().inflate(R.layout.suggested_card, parent, false);
                            }
                            TextView textView = convertView.findViewById(R.id.card_text);
                            if (suggested_cards.size() > 0) {
                                textView.setText(suggested_cards.get(position).get("TEXT"));
                            }
                            ImageButton accept = convertView.findViewById(R.id.open_shop);
                            ImageButton dismiss = convertView.findViewById(R.id.dismiss);
                            ImageButton edit = convertView.findViewById(R.id.edit);

                            // Edit only replaces TEXT in the in-memory map, so the changed text is
                            // what accept later passes on. The stored card_text is not touched,
                            // and the row shows the new text when it is next bound.
                            edit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Dialog dialog = new Dialog(AddAnswers.this);
                                    dialog.setContentView(R.layout.edit);
                                    Button submit = dialog.findViewById(R.id.submit);
                                    EditText suggestededit = dialog.findViewById(R.id.updated);
                                    suggestededit.setText(suggested_cards.get(position).get("TEXT"));
                                    submit.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            suggested_cards.get(position).put("TEXT", suggestededit.getText().toString());
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();

                                }
                            });

                            accept.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Accept branches on "*". Text with it asks whether to add the
                                    // card as similar; text without it goes straight to Decks.
                                    if (suggested_cards.get(position).get("TEXT").contains("*")) {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(AddAnswers.this);
                                        alert.setTitle("Do you want to add it as similar?");
                                        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Yes deletes the suggestion without waiting, then
                                                // opens EditCards with add_similar plus the row's
                                                // USERS_ID and TEXT.
                                                database.getReference("suggested_cards" + App.append +
                                                        appendForDeck).child(suggested_cards.get(position).get("ID")).removeValue();
                                                Intent intent = new Intent(AddAnswers.this, EditCards.class);
                                                intent.putExtra("add_similar", true);
                                                intent.putExtra("USERS_ID", suggested_cards.get(position).get("USERS_ID"));
                                                intent.putExtra("TEXT", suggested_cards.get(position).get("TEXT"));
                                                startActivity(intent);
                                            }
                                        });
                                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // No reads "cards1" + App.append once and passes the
                                                // child count plus one as ID, so 41 children give
                                                // "42". This path leaves the suggestion in place.
                                                database.getReference("cards1" + App.append).addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                        Intent intent = new Intent(AddAnswers.this, FindWords.class);
                                                        intent.putExtra("ID", String.valueOf(dataSnapshot.getChildrenCount() + 1));
                                                        intent.putExtra("TEXT", suggested_cards.get(position).get("TEXT"));
                                                        intent.putExtra("USERS_ID", suggested_cards.get(position).get("USERS_ID"));
                                                        intent.putExtra("FROM_SUGGESTIONS", true);
                                                        startActivity(intent);
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                                    }
                                                });

                                            }
                                        });
                                        alert.show();
                                    } else {

                                        // The intent is built now but started only from the
                                        // delete's completion listener, so Decks opens after the
                                        // removal finishes. databaseError is not checked, so it
                                        // opens on either outcome.
                                        String msg = suggested_cards.get(position).get("TEXT");
                                        Intent intent = new Intent(AddAnswers.this, Decks.class);
                                        intent.putExtra("add_to_deck", true);
                                        intent.putExtra("user_id", suggested_cards.get(position).get("USERS_ID"));
                                        intent.putExtra("card", msg);
                                        database.getReference("suggested_cards" + App.append + appendForDeck).child(suggested_cards.get(position).get("ID")).removeValue(new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                                Log.v("DELETED", "YAP");
                                                startActivity(intent);
                                            }
                                        });

                                    }
                                }
                            });
                            dismiss.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Once the delete completes, the row is dropped from
                                    // suggested_cards and the adapter refreshed, which shifts the
                                    // positions of the rows after it.
                                    database.getReference("suggested_cards" + App.append + appendForDeck).child(suggested_cards.get(position).get("ID")).removeValue(new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                            Toast.makeText(AddAnswers.this, "Dismissed", Toast.LENGTH_SHORT).show();
                                            suggested_cards.remove(position);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });


                            return convertView;
                        }
                    };
                    cards_list.setAdapter(adapter);
                } else {
                    // A null adapter clears the list view when no card matches the current filter.
                    cards_list.setAdapter(null);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only when rows were already shown: the same duplicate sweep, then a reload. The
        // list then reflects deletions made by the accept paths before another activity opened.
        if (suggested_cards != null && suggested_cards.size() > 0) {
            database.getReference("suggested_cards" + App.append + appendForDeck).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    ArrayList<String> allText = new ArrayList<>();
                    for (DataSnapshot card : dataSnapshot.getChildren()) {

                        if (allText.contains(card.child("card_text").getValue(String.class))) {
                            database.getReference("suggested_cards" + App.append + appendForDeck).child(card.getKey()).removeValue();
                        } else {
                            allText.add(card.child("card_text").getValue(String.class));
                        }
                    }
                    load_suggested(cards_list, database);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }
}
