/*
 * Shows source texts beside their translations from Firebase Realtime Database and lets the user
 * rewrite one translation at a time in a dialog, which writes it straight back. Three data pairs
 * are used: answers with answers_ plus language, decks/{n}/cards with decks_de/{n}/cards, and the
 * text child of each cards1 entry with the same child under cards1_ plus language. A switch picks
 * between answers and cards, and a spinner filled from deck names picks between the answers list
 * and one deck. Every load chains two single-value reads, first the source into list and then the
 * translations into answers_tr padded to the same length, and only then builds a SimpleAdapter
 * whose getView draws both columns and wires up the edit dialog. Saves change answers_tr before
 * the write and saved puts the old text back if the write fails, while onBackPressed stores the
 * last drawn row and the switch label for the next onCreate.
 */
package com.welvilia;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

public class Translate extends AppCompatActivity {
    ArrayList<String> answers;
    /**
     * Translation texts kept index-aligned with list, so answers_tr.get(i) is the translation of
     * row i. Each load replaces the whole list, pads it with "" up to list's size, and saves then
     * change single entries in place.
     */
    ArrayList<String> answers_tr;
    FirebaseDatabase database;
    /**
     * Spinner labels. Index 0 is the fixed "Expansion Packs" entry and the deck names follow in
     * snapshot order. The spinner position itself, not the database child key, is later used as
     * the deck segment of the decks and decks_de paths.
     */
    ArrayList<String> decks;
    TextView diff_language;
    ListView l;
    /**
     * Path suffix for the answers_ and cards1_ translation nodes. The deck translation paths are
     * built from decks_de directly and do not use it.
     */
    String language;
    /**
     * Source rows, each a map with the single key "L" that holds the text. Each load replaces it
     * with a new list, and the adapter built right after binds to that new object.
     */
    ArrayList<HashMap<String, String>> list;
    /**
     * Comes from R.id.l in activity_translate. The row layout reuses the id R.id.l for its source
     * TextView, but findViewById on a row view searches only inside that row.
     */
    ListView lv;
    ListView r;
    Switch aSwitch;
    /**
     * The adapter most recently built by any load. Save handlers and saved() call
     * notifyDataSetChanged on whichever adapter this field holds at that moment.
     */
    SimpleAdapter adapter;
    Spinner show_answers;
    /**
     * Spinner position of the chosen entry, where 0 means the answers list and 1 or more is used
     * as a deck key.
     */
    private int selectedDeck=0;
    /**
     * Last value reported by .info/connected. It stays false until the first callback arrives. The
     * save handlers read it to decide whether to show the extra offline toast.
     */
    boolean connected;
    /**
     * Kept so onDestroy can detach exactly this listener from .info/connected.
     */
    private ValueEventListener connectedListener;

    /**
     * The values are saved before super.onBackPressed because the default back handling finishes
     * the activity. scroll_to is the position of the row getView built most recently, which after
     * scrolling is usually one near the edge of the screen, not necessarily the top visible row.
     */
    @Override
    public void onBackPressed() {
        Log.v("SCROLL", String.valueOf(scroll_to));
        // The saved position and the switch text ("Answers" or "Cards") tell onCreate which list
        // to reopen and where to scroll.
        getSharedPreferences("SCROLL_TO", MODE_PRIVATE).edit().putInt("SCROLL_TO", scroll_to).apply();
        // Stores the switch label as shown, either "Answers" or "Cards". The restore check in
        // onCreate compares against exactly these strings.
        getSharedPreferences("SCROLL_TO", MODE_PRIVATE).edit().putString("SCROLL_CATEGORY", aSwitch.getText().toString()).apply();
        super.onBackPressed();
    }

    /**
     * Read once from preferences in onCreate. Each later load that scrolls uses this same value,
     * not the live scroll_to.
     */
    int saved_scroll_to;
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_translate);
        // Defaults to 0 when nothing has been saved yet, so the first run scrolls to the top row.
        saved_scroll_to = getSharedPreferences("SCROLL_TO", MODE_PRIVATE).getInt("SCROLL_TO", 0);
        show_answers = findViewById(R.id.show_answers);
        Log.v("SCROLL1", String.valueOf(saved_scroll_to));
        aSwitch = findViewById(R.id.switch1);
        this.list = new ArrayList();
        this.lv = findViewById(R.id.l);
        this.database = FirebaseDatabase.getInstance();
        // The extra is read but replaced on the next line by "de", so every answers_ and cards1_
        // path in this activity ends in de, whatever the caller passed.
        this.language = getIntent().getStringExtra("LANGUAGE");
        this.language = "de";
        this.diff_language = findViewById(R.id.diff_lang);
        this.diff_language.setText(this.language);
        // This is the default label. The restore block below sets it to "Cards" when the saved
        // category says so.
        aSwitch.setText("Answers");


        // Tracks the connection state so offline saves can be reported
        final DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // .info/connected is a Firebase location that reports true or false as the client connects
        // or drops. This listener is removed in onDestroy, so connected follows every change while
        // the activity lives.
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The save handlers read this value after each write is issued. A false value
                // there adds the "Translated-saved!" toast on top of the completion toast.
                connected = snapshot.getValue(Boolean.class);

            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");

            }
        });
        // Index 0 is added before any deck names arrive, so the spinner handler can treat position
        // 0 as the answers list and every later position as a deck.
        decks =new ArrayList<>();
        decks.add("Expansion Packs");
        // A single read of decks_de builds the spinner. The selection listener is attached only
        // inside this callback, so no answers or deck list loads through the spinner until this
        // read has finished.
        database.getReference("decks_de").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot dataSnapshot: snapshot.getChildren()) {
                    // Only each child's name is used for the label. The cards themselves are read
                    // later under the spinner position.
                    decks.add(dataSnapshot.child("name").getValue(String.class));
                }
                // The adapter keeps a reference to decks, so its labels are exactly the list built
                // above.
                ArrayAdapter<String> arrayAdapter=new ArrayAdapter<>(Translate.this, android.R.layout.simple_list_item_1,decks);
                show_answers.setAdapter(arrayAdapter);
                show_answers.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                                // Kept for the deck reads and the save handlers below.
                                selectedDeck =  i;
                                // Position 0 loads the general answers list. Any other position
                                // loads the deck stored under that number.
                                if(selectedDeck==0)
                                {
                                    // The source read must finish before the translation read
                                    // starts, because the padding step needs list's final size.
                                    database.getReference("answers").addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // A fresh list is built, so rows from an earlier load
                                            // never mix into this one.
                                            Translate.this.list = new ArrayList();
                                            for (DataSnapshot snapshot3 : dataSnapshot.getChildren()) {
                                                HashMap hashMap = new HashMap();
                                                // Each answer child is read as a plain string, so
                                                // the answers node is expected to hold bare text
                                                // values, unlike cards1 whose entries carry a text
                                                // child.
                                                hashMap.put("L", snapshot3.getValue(String.class));
                                                Translate.this.list.add(hashMap);
                                            }
                                            // Translations are read from answers_ plus language,
                                            // which here is answers_de.
                                            database.getReference("answers_" + language).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot translated) {
                                                    // Example: 5 source answers and 3 stored
                                                    // translations give answers_tr a size of 5 after
                                                    // padding, with rows 3 and 4 empty. If there are
                                                    // more translations than sources, the extras stay in
                                                    // answers_tr but no row shows them, since the row
                                                    // count comes from list.
                                                    answers_tr = new ArrayList<>();
                                                    for (DataSnapshot snapshot: translated.getChildren()) {
                                                        answers_tr.add(snapshot.getValue(String.class));

                                                    }
                                                    while (answers_tr.size() < Translate.this.list.size()) answers_tr.add("");

                                                    // getView is overridden completely, so
                                                    // SimpleAdapter's own "L" to R.id.l binding is never
                                                    // used. The adapter still supplies getCount from
                                                    // list, so the row count is the number of source
                                                    // entries. answers_tr is padded above to that many
                                                    // items, each at the same index as its source line.
                                                    adapter = new SimpleAdapter(Translate.this, Translate.this.list, R.layout.translator_item, new String[]{"L"}, new int[]{R.id.l}) {
                                                        // Runs for every row the ListView lays out, and
                                                        // again after each notifyDataSetChanged, so the
                                                        // click listener is always rebuilt with the row's
                                                        // current position.
                                                        public View getView(final int position, View view, ViewGroup viewGroup) {
                                                            // Overwritten on every bind. When back is pressed it
                                                            // holds the last position drawn, not a position the
                                                            // user chose.
                                                            scroll_to = position;
                                                            Log.v("SCROLL", String.valueOf(scroll_to));
                                                            // A recycled row view is reused as it is. Both text
                                                            // fields and the click listener are reset below, so
                                                            // nothing from its previous row remains.
                                                            if (view == null) {
                                                                view = getLayoutInflater().inflate(R.layout.translator_item, viewGroup, false);
                                                            }
                                                            TextView sourceText = view.findViewById(R.id.l);
                                                            TextView translationText = view.findViewById(R.id.r);
                                                            sourceText.setText(Translate.this.list.get(position).get("L"));
                                                            // Padding guarantees an entry at every position
                                                            // below list's size, so this lookup stays in range.
                                                            translationText.setText(answers_tr.get(position));
                                                            view.setOnClickListener(new OnClickListener() {
                                                                public void onClick(View view) {
                                                                    // A new dialog is created for each tap. Nothing
                                                                    // keeps it after it is dismissed.
                                                                    final Dialog dialog = new Dialog(Translate.this, android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);
                                                                    dialog.setContentView(R.layout.edit_card_then_submit1);
                                                                    ((TextView) dialog.findViewById(R.id.textView24)).setText("Translate card");
                                                                    ((ImageButton) dialog.findViewById(R.id.x)).setOnClickListener(new OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    });
                                                                    final EditText card = dialog.findViewById(R.id.card);
                                                                    final Button button = dialog.findViewById(R.id.submit_editted);
                                                                    // The field starts with the current translation,
                                                                    // which is empty for padded rows, and the cursor is
                                                                    // placed at its end so typing appends.
                                                                    card.setText(answers_tr.get(position));
                                                                    card.setSelection(answers_tr.get(position).length());
                                                                    button.setOnClickListener(new OnClickListener() {
                                                                        public void onClick(View view) {
                                                                            // Only an empty field is rejected. Text made of
                                                                            // spaces alone counts as a translation and is saved.
                                                                            if (card.getText().length() > 0) {
                                                                                // List.set returns the old entry, which is kept so
                                                                                // saved() can restore the row if the write fails.
                                                                                final String previous = answers_tr.set(position, card.getText().toString());
                                                                                // The new text shows in the row at once, before the
                                                                                // database confirms the write.
                                                                                adapter.notifyDataSetChanged();
                                                                                // Answer keys are 1-based, so row 0 writes to
                                                                                // answers_de/1 and row 4 to answers_de/5. The
                                                                                // completion listener is tied to this activity, so
                                                                                // it is dropped if the activity stops before the
                                                                                // write completes.
                                                                                database.getReference("answers_"+language).child(String.valueOf(position+1)).setValue(card.getText().toString()).addOnCompleteListener(Translate.this, new OnCompleteListener<Void>() {
                                                                                    @Override
                                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                                        saved(task, position, previous);
                                                                                    }
                                                                                });
                                                                                // The dialog closes without waiting for the write.
                                                                                // The result arrives later through saved().
                                                                                dialog.dismiss();
                                                                                // While offline, Firebase queues the write locally
                                                                                // and completes the task only after it reaches the
                                                                                // server, so this toast is the only feedback the
                                                                                // user gets right away.
                                                                                if(!connected)
                                                                                {
                                                                                    Toast.makeText(Translate.this, "Translated-saved!", Toast.LENGTH_SHORT ).show();
                                                                                }
                                                                            }
                                                                            else
                                                                            {
                                                                                // The dialog stays open so the user can type and
                                                                                // submit again.
                                                                                Toast.makeText(Translate.this, "Please type in the translation first", Toast.LENGTH_SHORT ).show();
                                                                            }
                                                                        }
                                                                    });
                                                                    dialog.show();
                                                                }
                                                            });
                                                            return view;
                                                        }
                                                    };
                                                    // Replaces whatever adapter the list held before,
                                                    // including one built by a previous spinner choice
                                                    // or by the switch.
                                                    lv.setAdapter(adapter);


                                                    adapter.notifyDataSetChanged();
                                                    // saved_scroll_to is read once in onCreate, so
                                                    // every reload through the spinner scrolls back to
                                                    // that same saved position.
                                                    lv.smoothScrollToPosition(saved_scroll_to);
                                                }

                                                // A cancelled read leaves list, answers_tr and the
                                                // current adapter as they were.
                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });

                                        }

                                        // A cancelled source read stops the chain before the
                                        // translation read begins.
                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });


                                }
                                else
                                {
                                    // Deck source text comes from decks/{selectedDeck}/cards and
                                    // the translation from decks_de/{selectedDeck}/cards. This path
                                    // is fixed and not built from language.
                                    database.getReference("decks").child(String.valueOf(selectedDeck)).child("cards").addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                            // A deck's cards are read as plain strings, the same
                                            // shape as the answers node.
                                            Translate.this.list = new ArrayList();
                                            for (DataSnapshot snapshot3 : snapshot.getChildren()) {
                                                HashMap hashMap = new HashMap();
                                                hashMap.put("L", snapshot3.getValue(String.class));
                                                Translate.this.list.add(hashMap);
                                            }
                                            // The nested read builds its path from selectedDeck
                                            // again rather than from the spinner index i.
                                            database.getReference("decks_de").child(String.valueOf(selectedDeck)).child("cards").addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot translated) {
                                                    answers_tr = new ArrayList<>();
                                                    for (DataSnapshot snapshot: translated.getChildren()) {
                                                        // Translations are appended in snapshot order. Row i
                                                        // pairs with the i-th child, not with a child whose
                                                        // key matches.
                                                        answers_tr.add(snapshot.getValue(String.class));

                                                    }
                                                    while (answers_tr.size() < Translate.this.list.size()) answers_tr.add("");

                                                    // Built the same way as the answers adapter. Only
                                                    // the save path inside the click handler differs.
                                                    adapter = new SimpleAdapter(Translate.this, Translate.this.list, R.layout.translator_item, new String[]{"L"}, new int[]{R.id.l}) {
                                                        public View getView(final int position, View view, ViewGroup viewGroup) {
                                                            // This also feeds the position stored on back, even
                                                            // though a deck view is not restored as a deck on
                                                            // the next onCreate.
                                                            scroll_to = position;
                                                            Log.v("SCROLL", String.valueOf(scroll_to));
                                                            if (view == null) {
                                                                view = getLayoutInflater().inflate(R.layout.translator_item, viewGroup, false);
                                                            }
                                                            TextView sourceText = view.findViewById(R.id.l);
                                                            TextView translationText = view.findViewById(R.id.r);
                                                            sourceText.setText(Translate.this.list.get(position).get("L"));
                                                            translationText.setText(answers_tr.get(position));
                                                            view.setOnClickListener(new OnClickListener() {
                                                                public void onClick(View view) {
                                                                    final Dialog dialog = new Dialog(Translate.this, android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);
                                                                    dialog.setContentView(R.layout.edit_card_then_submit1);
                                                                    ((TextView) dialog.findViewById(R.id.textView24)).setText("Translate card");
                                                                    ((ImageButton) dialog.findViewById(R.id.x)).setOnClickListener(new OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    });
                                                                    final EditText card = dialog.findViewById(R.id.card);
                                                                    final Button button = dialog.findViewById(R.id.submit_editted);
                                                                    // Padded rows open with an empty field here as well.
                                                                    card.setText(answers_tr.get(position));
                                                                    card.setSelection(answers_tr.get(position).length());
                                                                    button.setOnClickListener(new OnClickListener() {
                                                                        public void onClick(View view) {
                                                                            if (card.getText().length() > 0) {
                                                                                // The old text is kept for the rollback done in
                                                                                // saved().
                                                                                final String previous = answers_tr.set(position, card.getText().toString());
                                                                                adapter.notifyDataSetChanged();
                                                                                // Deck cards use 0-based keys, unlike the answers
                                                                                // and cards1 lists. In deck 2, row position 4 writes
                                                                                // to decks_de/2/cards/4. The deck key is the field
                                                                                // selectedDeck, read at the moment of saving.
                                                                                database.getReference("decks_de").child(String.valueOf(selectedDeck)).child("cards").child(String.valueOf(position)).setValue(card.getText().toString()).addOnCompleteListener(Translate.this, new OnCompleteListener<Void>() {
                                                                                    @Override
                                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                                        // On failure saved() restores the row text but does
                                                                                        // not reopen the dialog.
                                                                                        saved(task, position, previous);
                                                                                    }
                                                                                });
                                                                                dialog.dismiss();
                                                                                // Same offline feedback as in the answers branch.
                                                                                if(!connected)
                                                                                {
                                                                                    Toast.makeText(Translate.this, "Translated-saved!", Toast.LENGTH_SHORT ).show();
                                                                                }
                                                                            }
                                                                            else
                                                                            {Toast.makeText(Translate.this, "Please type in the translation first", Toast.LENGTH_SHORT ).show();}
                                                                        }
                                                                    });
                                                                    dialog.show();
                                                                }
                                                            });
                                                            return view;
                                                        }
                                                    };
                                                    lv.setAdapter(adapter);

                                                    adapter.notifyDataSetChanged();
                                                    // The deck list also scrolls to the position saved
                                                    // from the last visit, whichever list that position
                                                    // came from.
                                                    lv.smoothScrollToPosition(saved_scroll_to);

                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                        }

                                        // Nothing is shown to the user if the deck read is
                                        // cancelled.
                                        @Override
                                        public void onCancelled(@NonNull DatabaseError error) {

                                        }
                                    });

                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Reopen the "Cards" category if it was the one shown last
        if( !getSharedPreferences("SCROLL_TO", MODE_PRIVATE).getString("SCROLL_CATEGORY", " ").equals(" ") &&                !getSharedPreferences("SCROLL_TO", MODE_PRIVATE).getString("SCROLL_CATEGORY", " ").equals("Answers")) {
            // The default " " means nothing has been saved yet. Only a stored value other than " "
            // and "Answers", which in practice is "Cards", takes this branch.
            aSwitch.setText("Cards");
            // Decks only apply to answers, so the spinner is hidden while cards are shown.
            show_answers.setVisibility(View.GONE);
            // The switch listener is attached only further below, so checking the switch here does
            // not fire it. That is why this block loads the cards itself.
            aSwitch.setChecked(true);
            // cards1 entries are objects, and only their text child is shown.
            database.getReference("cards1").addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot dataSnapshot) {
                    list = new ArrayList();
                    for (DataSnapshot snapshot2 : dataSnapshot.getChildren()) {
                        HashMap hashMap = new HashMap();
                        // An entry without a text child gives a null value, and that row's source
                        // column stays empty.
                        hashMap.put("L", snapshot2.child("text").getValue(String.class));
                        list.add(hashMap);
                    }
                    // Translations come from cards1_ plus language, that is cards1_de, and are
                    // paired with the source rows by snapshot order.
                    database.getReference("cards1_" + language).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            answers_tr = new ArrayList<>();
                            for (DataSnapshot dataSnapshot1: dataSnapshot.getChildren()) {
                                // Each translated entry also keeps its text under a text child,
                                // which is the same child the save handler writes.
                                answers_tr.add(dataSnapshot1.child("text").getValue(String.class));

                            }
                            while (answers_tr.size() < list.size()) answers_tr.add("");

                            // Same shape as the answers adapter, but bound to the cards list.
                            // Saves go to the cards1_ translation node.
                            adapter = new SimpleAdapter(Translate.this, list, R.layout.translator_item, new String[]{"L"}, new int[]{R.id.l}) {
                                public View getView(final int position, View view, ViewGroup viewGroup) {
                                    // The position drawn last is the one saved for the next visit
                                    // to the cards view.
                                    scroll_to = position;
                                    Log.v("SCROLL", String.valueOf(scroll_to));
                                    if (view == null) {
                                        view = getLayoutInflater().inflate(R.layout.translator_item, viewGroup, false);
                                    }
                                    TextView sourceText = view.findViewById(R.id.l);
                                    TextView translationText = view.findViewById(R.id.r);
                                    sourceText.setText(list.get(position).get("L"));
                                    translationText.setText(answers_tr.get(position));
                                    view.setOnClickListener(new OnClickListener() {
                                        public void onClick(View view) {
                                            final Dialog dialog = new Dialog(Translate.this, android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);
                                            dialog.setContentView(R.layout.edit_card_then_submit1);
                                            ((TextView) dialog.findViewById(R.id.textView24)).setText("Translate card");
                                            ((ImageButton) dialog.findViewById(R.id.x)).setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            final EditText card = dialog.findViewById(R.id.card);
                                            final Button button = dialog.findViewById(R.id.submit_editted);
                                            // Padded rows start empty. Existing translations can
                                            // be edited from their end.
                                            card.setText(answers_tr.get(position));
                                            card.setSelection(answers_tr.get(position).length());
                                            button.setOnClickListener(new OnClickListener() {
                                                public void onClick(View view) {
                                                    if (card.getText().length() > 0) {
                                                        // The rollback value is captured before the new text
                                                        // replaces it.
                                                        final String previous = answers_tr.set(position, card.getText().toString());
                                                        adapter.notifyDataSetChanged();
                                                        // Card keys are 1-based and the text goes into a
                                                        // child, so row 0 writes cards1_de/1/text. Other
                                                        // children of that entry are left untouched.
                                                        database.getReference("cards1_"+language).child(String.valueOf(position+1)).child("text").setValue(card.getText().toString()).addOnCompleteListener(Translate.this, new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                saved(task, position, previous);
                                                            }
                                                        });
                                                        // Here the toast is shown before the dialog is
                                                        // dismissed, the reverse of the order in the spinner
                                                        // branches, but both run in the same click.
                                                        if(!connected)
                                                        {
                                                            Toast.makeText(Translate.this, "Translated-saved!", Toast.LENGTH_SHORT ).show();
                                                        }
                                                        dialog.dismiss();
                                                    }
                                                    else
                                                    {
                                                        Toast.makeText(Translate.this, "Please type in the translation first", Toast.LENGTH_SHORT ).show();
                                                    }
                                                }
                                            });
                                            dialog.show();
                                        }
                                    });
                                    return view;
                                }
                            };
                            lv.setAdapter(adapter);

                            adapter.notifyDataSetChanged();
                            // Restores the cards view to the row saved on the last back press.
                            lv.smoothScrollToPosition(saved_scroll_to);

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                }

                // This callback has no @Override annotation, but it still implements
                // ValueEventListener.onCancelled. A cancelled read leaves the list empty.
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        // Fires only on later changes of the checked state, such as the user toggling the switch,
        // since the restore above has already run by now.
        aSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked means the answers list. The spinner is shown again so the user can
                // switch to a deck.
                if (!isChecked) {
                    aSwitch.setText("Answers");
                    show_answers.setVisibility(View.VISIBLE);
                    // Moves the spinner back to the answers entry, so its label matches the list
                    // this branch loads.
                    show_answers.setSelection(0);
                    // Loads the same two nodes as spinner position 0 does, through an identical
                    // read chain.
                    database.getReference("answers").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // The previous cards or deck rows are dropped here.
                            Translate.this.list = new ArrayList();
                            for (DataSnapshot snapshot3 : dataSnapshot.getChildren()) {
                                HashMap hashMap = new HashMap();
                                hashMap.put("L", snapshot3.getValue(String.class));
                                Translate.this.list.add(hashMap);
                            }
                            database.getReference("answers_" + language).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot translated) {
                                    // Translations are paired with answers by snapshot order, as
                                    // in the spinner branch.
                                    answers_tr = new ArrayList<>();
                                    for (DataSnapshot snapshot: translated.getChildren()) {
                                        answers_tr.add(snapshot.getValue(String.class));

                                    }
                                    while (answers_tr.size() < Translate.this.list.size()) answers_tr.add("");

                                    // Same shape as the spinner's answers adapter.
                                    adapter = new SimpleAdapter(Translate.this, Translate.this.list, R.layout.translator_item, new String[]{"L"}, new int[]{R.id.l}) {
                                        public View getView(final int position, View view, ViewGroup viewGroup) {
                                            // Each bind records the row position for the next back
                                            // press.
                                            scroll_to = position;
                                            Log.v("SCROLL", String.valueOf(scroll_to));
                                            if (view == null) {
                                                view = getLayoutInflater().inflate(R.layout.translator_item, viewGroup, false);
                                            }
                                            TextView sourceText = view.findViewById(R.id.l);
                                            TextView translationText = view.findViewById(R.id.r);
                                            sourceText.setText(Translate.this.list.get(position).get("L"));
                                            translationText.setText(answers_tr.get(position));
                                            view.setOnClickListener(new OnClickListener() {
                                                public void onClick(View view) {
                                                    final Dialog dialog = new Dialog(Translate.this, android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);
                                                    dialog.setContentView(R.layout.edit_card_then_submit1);
                                                    ((TextView) dialog.findViewById(R.id.textView24)).setText("Translate card");
                                                    ((ImageButton) dialog.findViewById(R.id.x)).setOnClickListener(new OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    final EditText card = dialog.findViewById(R.id.card);
                                                    final Button button = dialog.findViewById(R.id.submit_editted);
                                                    // Starts with the stored translation, or empty for
                                                    // padded rows.
                                                    card.setText(answers_tr.get(position));
                                                    card.setSelection(answers_tr.get(position).length());
                                                    button.setOnClickListener(new OnClickListener() {
                                                        public void onClick(View view) {
                                                            // Only an empty field is rejected here.
                                                            if (card.getText().length() > 0) {
                                                                // The old text is kept so a failed write can restore
                                                                // it.
                                                                final String previous = answers_tr.set(position, card.getText().toString());
                                                                adapter.notifyDataSetChanged();
                                                                // Writes to the 1-based key: row 2 goes to
                                                                // answers_de/3.
                                                                database.getReference("answers_"+language).child(String.valueOf(position+1)).setValue(card.getText().toString()).addOnCompleteListener(Translate.this, new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        saved(task, position, previous);
                                                                    }
                                                                });
                                                                // Immediate feedback while offline, where completion
                                                                // waits for the server.
                                                                if(!connected)
                                                                {
                                                                    Toast.makeText(Translate.this, "Translated-saved!", Toast.LENGTH_SHORT ).show();
                                                                }
                                                                dialog.dismiss();
                                                            }
                                                            else
                                                            {
                                                                Toast.makeText(Translate.this, "Please type in the translation first", Toast.LENGTH_SHORT ).show();
                                                            }
                                                        }
                                                    });
                                                    dialog.show();
                                                }
                                            });
                                            return view;
                                        }
                                    };
                                    // Unlike the spinner loads and the restore in onCreate, this
                                    // load does not scroll to saved_scroll_to, so the list opens
                                    // at its first row.
                                    lv.setAdapter(adapter);


                                }

                                // A cancelled translation read leaves the previous adapter on
                                // screen.
                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                        }

                        // A cancelled source read leaves the previous rows on screen.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else {
                    // Checked means cards. The spinner is hidden because decks only apply to
                    // answers.
                    aSwitch.setText("Cards");
                    show_answers.setVisibility(View.GONE);
                    // Same read chain as the restore block in onCreate.
                    database.getReference("cards1").addListenerForSingleValueEvent(new ValueEventListener() {
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // The old rows are replaced by the card texts.
                            list = new ArrayList();
                            for (DataSnapshot snapshot3 : dataSnapshot.getChildren()) {
                                HashMap hashMap = new HashMap();
                                hashMap.put("L", snapshot3.child("text").getValue(String.class));
                                list.add(hashMap);
                            }
                            database.getReference("cards1_" + language).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Translations for cards come from the text child of each
                                    // cards1_de entry.
                                    answers_tr = new ArrayList<>();
                                    for (DataSnapshot dataSnapshot1: dataSnapshot.getChildren()) {
                                        answers_tr.add(dataSnapshot1.child("text").getValue(String.class));

                                    }
                                    while (answers_tr.size() < list.size()) answers_tr.add("");

                                    // Same shape as the restore adapter for cards.
                                    adapter = new SimpleAdapter(Translate.this, list, R.layout.translator_item, new String[]{"L"}, new int[]{R.id.l}) {
                                        public View getView(final int position, View view, ViewGroup viewGroup) {
                                            // Each bind records the row position for the next back
                                            // press.
                                            scroll_to = position;
                                            Log.v("SCROLL", String.valueOf(scroll_to));
                                            if (view == null) {
                                                view = getLayoutInflater().inflate(R.layout.translator_item, viewGroup, false);
                                            }
                                            TextView sourceText = view.findViewById(R.id.l);
                                            TextView translationText = view.findViewById(R.id.r);
                                            sourceText.setText(list.get(position).get("L"));
                                            translationText.setText(answers_tr.get(position));
                                            view.setOnClickListener(new OnClickListener() {
                                                public void onClick(View view) {
                                                    final Dialog dialog = new Dialog(Translate.this, android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);
                                                    dialog.setContentView(R.layout.edit_card_then_submit1);
                                                    ((TextView) dialog.findViewById(R.id.textView24)).setText("Translate card");
                                                    ((ImageButton) dialog.findViewById(R.id.x)).setOnClickListener(new OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    final EditText card = dialog.findViewById(R.id.card);
                                                    final Button button = dialog.findViewById(R.id.submit_editted);
                                                    // The dialog opens with the stored text, or empty
                                                    // for padded rows.
                                                    card.setText(answers_tr.get(position));
                                                    card.setSelection(answers_tr.get(position).length());
                                                    button.setOnClickListener(new OnClickListener() {
                                                        public void onClick(View view) {
                                                            // Only an empty field is rejected here.
                                                            if (card.getText().length() > 0) {
                                                                // The previous text is kept for the rollback in
                                                                // saved().
                                                                final String previous = answers_tr.set(position, card.getText().toString());
                                                                adapter.notifyDataSetChanged();
                                                                // Row 0 writes cards1_de/1/text, the same 1-based
                                                                // layout the read above expects.
                                                                database.getReference("cards1_"+language).child(String.valueOf(position+1)).child("text").setValue(card.getText().toString()).addOnCompleteListener(Translate.this, new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        saved(task, position, previous);
                                                                    }
                                                                });
                                                                // Shown only while offline, as in the other save
                                                                // handlers.
                                                                if(!connected)
                                                                {
                                                                    Toast.makeText(Translate.this, "Translated-saved!", Toast.LENGTH_SHORT ).show();
                                                                }
                                                                dialog.dismiss();
                                                            }
                                                            else
                                                            {
                                                                Toast.makeText(Translate.this, "Please type in the translation first", Toast.LENGTH_SHORT ).show();
                                                            }
                                                        }
                                                    });
                                                    dialog.show();
                                                }
                                            });
                                            return view;
                                        }
                                    };
                                    // As with the answers branch of the switch, no scroll restore
                                    // happens here, so the list starts at its first row.
                                    lv.setAdapter(adapter);

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                        }

                        // A cancelled read leaves the previous rows on screen.
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Position of the row most recently passed to getView. It starts at 0 and is saved to
     * preferences on back.
     */
    int scroll_to=0;

    /** Toasts whether a translation was stored; a refused one leaves its row with the old text. */
    void saved(Task<Void> task, int position, String previous) {
        if (task.isSuccessful()) {
            Toast.makeText(this, "Translated!", Toast.LENGTH_SHORT ).show();
        } else {
            // previous is the value List.set returned when the edit was applied. Example: changing
            // row 2 from "" to new text and failing puts "" back at index 2.
            answers_tr.set(position, previous);
            // Redraws the rows so the restored text replaces the optimistic one.
            adapter.notifyDataSetChanged();
            Toast.makeText(this, "An error occured!", Toast.LENGTH_SHORT ).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed from the same .info/connected path it was added to, so its
        // callbacks stop after the activity is destroyed.
        database.getReference(".info/connected").removeEventListener(connectedListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Passes menu handling to the base class without adding any items of its own.
        return super.onOptionsItemSelected(menuItem);
    }
}
