/*
 * Shows the decks stored under one of two Realtime Database paths, lets the admin create new decks
 * in the "prep_decks" path, and sends a tapped deck on to another screen. A switch picks the path,
 * and when the intent carries "add_to_deck" the "prep_decks" path is always used. shownDecks and
 * shownDecksListener hold the single live listener, which is replaced on every switch change and
 * removed in onDestroy. Each snapshot rebuilds decks_list, and the click handlers read that list
 * to get the tapped deck's key. Decks open either in DeckManage or, in pick mode, through a Yes/No
 * dialog that leads to AnswersList or LinkCardsToSentence.
 */
package com.welvilia.activities.admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import java.util.HashMap;

public class Decks extends AppCompatActivity {

    /**
     * Rebuilt from scratch on every snapshot; click handlers read this field when a row is tapped,
     * so they always see the latest snapshot's order.
     */
    private ArrayList<HashMap<String, String>> decks_list;

    ListView decks;
    /**
     * True when the caller passed "add_to_deck"; it forces the prep path and changes what a row
     * tap does.
     */
    boolean pickADeck;

    FirebaseDatabase database;
    /**
     * Holds the reference the current listener is attached to, so it can be detached later; it is
     * set together with shownDecksListener.
     */
    private DatabaseReference shownDecks;
    private ValueEventListener shownDecksListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decks);

        // Defaults to false, so a plain launch manages decks instead of picking one.
        pickADeck = getIntent().getBooleanExtra("add_to_deck", false);

        database = FirebaseDatabase.getInstance();

        ImageButton plus = findViewById(R.id.plus);
        final EditText deckName = findViewById(R.id.cardSentence);
        decks = findViewById(R.id.decks);

        Switch typeSwitch = findViewById(R.id.type);

        typeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                String type;

                // In pick mode the prep path is used whatever the switch says, so the else branch
                // never runs while pickADeck is true.
                if (isChecked || pickADeck) {
                    // type is assigned exactly once per branch, which lets the anonymous listeners
                    // below capture it.
                    type = "prep_decks" + App.append;
                    plus.setVisibility(View.VISIBLE);
                    deckName.setVisibility(View.VISIBLE);

                    // A new click listener replaces the old one on each toggle, so a tap writes
                    // only to the path shown at that moment.
                    plus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // An empty name field makes the tap do nothing.
                            if (deckName.getText().length() > 0) {
                                // push() makes a new unique child key on the client; both writes
                                // below then go under that key.
                                String key = database.getReference(type)
                                        .push().getKey();
                                // Every new deck starts with cards_number set to 0, which the pick
                                // flow later reads and passes on as cards_size.
                                database.getReference(type)
                                        .child(key).child("cards_number").setValue(0);
                                // The toast depends only on the name write succeeding; the
                                // cards_number write is not waited for.
                                database.getReference(type).child(key)
                                        .child("name")
                                        .setValue(deckName.getText().toString())
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Toast.makeText(
                                                        Decks.this,
                                                        "Submitted deck", Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        });

                            }

                        }
                    });
                } else {
                    type = "decks" + App.append;
                    // Removing the listener stops the hidden button from writing decks into the
                    // non-prep path.
                    plus.setOnClickListener(null);
                    deckName.setVisibility(View.INVISIBLE);
                    // Clearing the text means an unfinished name is not kept when the prep view
                    // comes back.
                    deckName.setText("");
                    plus.setVisibility(View.INVISIBLE);
                }

                // The previous type's listener goes, so only the shown type fills the list.
                if (shownDecksListener != null) shownDecks.removeEventListener(shownDecksListener);
                shownDecks = database.getReference(type);
                // The listener fires once with the current data and again on every later change,
                // and each time it rebuilds the whole list.
                shownDecksListener = shownDecks.addValueEventListener
                        (new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                // A fresh list per snapshot, so decks removed from the database
                                // also vanish from the view.
                                decks_list = new ArrayList<>();

                                for (DataSnapshot data : dataSnapshot.getChildren()) {
                                    HashMap<String, String> map = new HashMap<>();
                                    // A deck without a "name" child stores null under "name".
                                    map.put("name", data.child("name").getValue(String.class));
                                    // The push key is kept so a tapped row can be mapped back to
                                    // its database node.
                                    map.put("id", data.getKey());

                                    decks_list.add(map);
                                }

                                // Binds each map's "name" entry to text1 of the row layout; the
                                // "id" entry is not shown.
                                SimpleAdapter adapter = new SimpleAdapter(
                                        Decks.this,
                                        decks_list,
                                        R.layout.simple_list_item_1,
                                        new String[]{"name"},
                                        new int[]{android.R.id.text1});
                                decks.setAdapter(adapter);

                                // Set again on each snapshot; the handler uses the position i to
                                // index decks_list.
                                decks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {

                                        if (pickADeck) {
                                            // Reads the deck's card count once, only when it is
                                            // needed, so it reflects the database at tap time.
                                            database.getReference(type)
                                                    .child(decks_list.get(i).get("id"))
                                                    .child("cards_number")
                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot cardsNumber) {
                                                            AlertDialog.Builder adb = new AlertDialog.Builder(Decks.this);
                                                            // Yes opens AnswersList and No opens
                                                            // LinkCardsToSentence; both get the same extras.
                                                            adb.setTitle("Do you want to add it as similar?");
                                                            adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Intent intent = new Intent(Decks.this, AnswersList.class);
                                                                    // user_id and card come from this activity's own
                                                                    // launch intent and are forwarded unchanged.
                                                                    intent.putExtra("give_coins_to", getIntent().getStringExtra("user_id"));
                                                                    intent.putExtra("text", getIntent().getStringExtra("card"));
                                                                    intent.putExtra("type", type);
                                                                    intent.putExtra("id", decks_list.get(i).get("id"));
                                                                    // A deck without cards_number passes the string
                                                                    // "null", because String.valueOf receives a null
                                                                    // Integer.
                                                                    intent.putExtra("cards_size", String.valueOf(cardsNumber.getValue(Integer.class)));
                                                                    startActivity(intent);
                                                                }
                                                            });

                                                            adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Intent intent = new Intent(Decks.this, LinkCardsToSentence.class);
                                                                    intent.putExtra("give_coins_to", getIntent().getStringExtra("user_id"));
                                                                    intent.putExtra("text", getIntent().getStringExtra("card"));
                                                                    intent.putExtra("type", type);
                                                                    intent.putExtra("id", decks_list.get(i).get("id"));
                                                                    intent.putExtra("cards_size", String.valueOf(cardsNumber.getValue(Integer.class)));
                                                                    startActivity(intent);
                                                                }
                                                            });

                                                            // A null listener just closes the dialog without
                                                            // starting anything.
                                                            adb.setNeutralButton("Cancel", null);
                                                            adb.show();
                                                        }

                                                        // A failed read does nothing, so the tap has no
                                                        // visible effect.
                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                                        }
                                                    });
                                        } else {
                                            // In manage mode the deck opens in DeckManage,
                                            // identified by its path and key.
                                            Intent intent = new Intent(
                                                    Decks.this,
                                                    DeckManage.class);
                                            intent.putExtra("type", type);
                                            intent.putExtra("id", decks_list.get(i).get("id"));
                                            startActivity(intent);
                                        }

                                    }
                                });

                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                // A read error is only logged, and the list keeps its last
                                // contents.
                                Log.e("ERROR", databaseError.getMessage());
                            }
                        });

            }
        });

        // Checking the switch runs the change listener when the state changes, so the first list
        // load and the add controls come from that path.
        typeSwitch.setChecked(true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the live listener so snapshots no longer rebuild the list of a destroyed
        // activity; shownDecks is never null while a listener is set.
        if (shownDecksListener != null) shownDecks.removeEventListener(shownDecksListener);
    }
}
