/*
 * Shows a two-column list that pairs source texts with their translations into one language, and
 * lets the user edit a translation and write it back to Firebase Realtime Database. onCreate picks
 * the "answers" or "cards" category from saved preferences, reads the source node, then reads the
 * matching translated node, and only then builds an adapter over both lists. The switch reloads
 * the other category through the same two-step read. Row rendering, the edit dialog and the write
 * all share the activity's list, answers_tr and adapter fields, which each reload replaces.
 * onBackPressed stores the last rendered row and the category so the next onCreate can reopen at
 * the same place.
 */
package com.welvilia;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

public class TranslateOffline extends AppCompatActivity {
    /**
     * One handle serves both reads and writes; every node path below is built from a category
     * name, with a "_" plus the language code added for the translated node.
     */
    FirebaseDatabase database;
    ArrayList<String> answers;
    /**
     * Translations indexed like list: entry i is shown beside list entry i and is the text edited
     * for row i. Each reload replaces it, and a submit overwrites one entry in place.
     */
    ArrayList<String> answers_tr;
    ListView lv;
    /**
     * Language code taken from the launching intent. It picks the translated node, e.g.
     * "answers_de", and is shown in diff_language.
     */
    String language;
    ListView leftListView;
    ListView rightListView;
    TextView diff_language;
    /**
     * Besides choosing the category, its text is the category label that onBackPressed saves and
     * onCreate compares against "Answers".
     */
    Switch aSwitch;
    /**
     * Source rows, one map per child of the source node, each holding its text under key "L". A
     * reload builds a fresh list before the translation read, so the adapter never holds a
     * half-filled list.
     */
    ArrayList<HashMap<String, String>> list;
    /**
     * Rebuilt after every completed pair of reads. saved() and the submit handlers call
     * notifyDataSetChanged on whichever adapter is current.
     */
    SimpleAdapter adapter;
    /**
     * Set to the position of each row as getView renders it, so it holds the last row drawn rather
     * than the first visible one. A fling downwards leaves it near the bottom of the visible rows.
     */
    int scroll_to = 0;
    /**
     * Row to scroll to after the first load; read once in onCreate and applied only by the two
     * initial load paths, not after a switch.
     */
    int saved_scroll_to;
    /**
     * Saves where the user was before the activity is left through the back button.
     */
    @Override
    public void onBackPressed() {
        Log.v("SCROLL", String.valueOf(scroll_to));
        // Both values go to the "SCROLL_TO" preferences file. Each edit() is applied on its own,
        // so the two keys are written as separate commits.
        SharedPreferences pref = getSharedPreferences("SCROLL_TO", MODE_PRIVATE);
        pref.edit().putInt("SCROLL_TO", scroll_to).apply();
        // Stores the switch label, "Answers" or "Cards", so onCreate can reopen the same category.
        pref.edit().putString("SCROLL_CATEGORY", aSwitch.getText().toString()).apply();
        super.onBackPressed();
    }
    /**
     * Sets up views and loads one category. The load is asynchronous, so the list stays empty
     * until both reads complete.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translate);
        SharedPreferences pref = getSharedPreferences("SCROLL_TO", MODE_PRIVATE);
        // Defaults to 0 when nothing was saved, so a first launch starts at the top.
        saved_scroll_to = pref.getInt("SCROLL_TO", 0);
        Log.v("SCROLL1", String.valueOf(saved_scroll_to));
        aSwitch = findViewById(R.id.switch1);
        list = new ArrayList<HashMap<String, String>>();
        lv = findViewById(R.id.l);
        database = FirebaseDatabase.getInstance();
        language = getIntent().getStringExtra("LANGUAGE");
        // A missing "LANGUAGE" extra falls back to "de", so the translated node paths always have
        // a suffix.
        if (language == null) language = "de";
        diff_language = findViewById(R.id.diff_lang);
        diff_language.setText(language);
        // The label is set to "Answers" first; the else branch below overwrites it with "Cards".
        aSwitch.setText("Answers");
        // A missing category reads as the default " ", which, like a saved "Answers", selects the
        // answers branch; any other saved value, such as "Cards", selects the cards branch.
        if (getSharedPreferences("SCROLL_TO", MODE_PRIVATE).getString("SCROLL_CATEGORY", " ").equals(" ") || getSharedPreferences("SCROLL_TO", MODE_PRIVATE).getString("SCROLL_CATEGORY", " ").equals("Answers")) {
            // The translated node is read inside the source callback, so list is complete before
            // translations are matched to it by index.
            database.getReference("answers").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    list = new ArrayList<HashMap<String, String>>();
                    for (DataSnapshot data : snapshot.getChildren()) {
                        HashMap<String, String> map = new HashMap<>();
                        // Each answers child is read directly as a String; the cards branch
                        // instead reads each child's "text" field.
                        map.put("L", data.getValue(String.class));
                        list.add(map);

                    }
                    // Listing the translated node also fixes the row count check: after filling
                    // answers_tr, the unnumbered while loop pads it with "" until it is as long as
                    // list. With 5 sources and 3 translations, rows 3 and 4 get "".
                    database.getReference("answers_"+language).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot translated) {
                            answers_tr = new ArrayList<String>();
                            for (DataSnapshot data : translated.getChildren()) {
                                answers_tr.add(data.getValue(String.class));
                            }
                            while (answers_tr.size() < list.size()) answers_tr.add("");
                            // The from/to arrays bind "L" to R.id.l, but getView is overridden and
                            // fills both text views itself, so the binding is not used for drawing
                            // rows.
                            adapter = new SimpleAdapter(TranslateOffline.this, list, R.layout.translator_item, new String[]{"L"}, new int[]{R.id.l}){
                                @Override
                                public View getView(final int position, View convertView, ViewGroup parent) {
                                    // Records the row being drawn; onBackPressed saves whatever
                                    // value this holds last.
                                    scroll_to = position;
                                    Log.v("SCROLL", String.valueOf(scroll_to));
                                    // Recycled rows are reused; their text and click listener are
                                    // replaced below, so no state from an earlier position stays.
                                    if (convertView == null) {
                                        convertView = getLayoutInflater().inflate(R.layout.translator_item, parent, false);
                                    }
                                    TextView sourceText = convertView.findViewById(R.id.l);
                                    TextView translationText = convertView.findViewById(R.id.r);
                                    sourceText.setText(list.get(position).get("L"));
                                    // Rows pair source and translation by position only. The row
                                    // count comes from list, so answers_tr is padded to as many
                                    // entries, and both nodes must list their children in the
                                    // same order.
                                    translationText.setText(answers_tr.get(position));
                                    // The listener captures this row's position, so a tap always
                                    // edits the translation currently at that index in answers_tr.
                                    convertView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // A new dialog is built on every tap; the close button
                                            // and submit handler below close over this one
                                            // instance.
                                            Dialog dialog = new Dialog(TranslateOffline.this,android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);
                                            dialog.setContentView(R.layout.edit_card_then_submit1);
                                            ((TextView)(dialog.findViewById(R.id.textView24))).setText("Translate card");
                                            ImageButton x = dialog.findViewById(R.id.x);
                                            x.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            EditText card = dialog.findViewById(R.id.card);
                                            Button submitButton = dialog.findViewById(R.id.submit_editted);
                                            // Starts the editor with the current translation,
                                            // which is "" for a padded row.
                                            card.setText(answers_tr.get(position));
                                            // Places the cursor after the last character so typing
                                            // extends the existing text.
                                            card.setSelection(answers_tr.get(position).length());

                                            submitButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Empty input is refused with a toast, and nothing
                                                    // changes locally or in the database.
                                                    if (card.getText().length()>0)
                                                    {
                                                        // ArrayList.set returns the old entry, kept as
                                                        // previous so saved() can put it back if the write
                                                        // fails.
                                                        final String previous = answers_tr.set(position, card.getText().toString());
                                                        // The row shows the new text at once, before the
                                                        // database confirms the write.
                                                        adapter.notifyDataSetChanged();
                                                        // Row index 0 is written to child "1", index 4 to
                                                        // child "5", and so on. Passing the activity to
                                                        // addOnCompleteListener scopes the callback to it,
                                                        // so it is dropped if the activity stops before the
                                                        // write completes.
                                                        database.getReference("answers_"+language).child(String.valueOf(position + 1)).setValue(card.getText().toString()).addOnCompleteListener(TranslateOffline.this, new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                // The dialog is dismissed only once the write
                                                                // succeeds, so it stays open while the write is
                                                                // pending, and after a refused one, whose text
                                                                // leaves the row again.
                                                                if (saved(task, position, previous)) dialog.dismiss();
                                                            }
                                                        });

                                                    } else {
                                                        // The dialog stays open so the user can type and
                                                        // submit again.
                                                        Toast.makeText(TranslateOffline.this, "Please type in the translation first", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            dialog.show();
                                        }
                                    });
                                    return convertView;
                                }
                            };
                            // The adapter is attached only now, after both snapshots are in, so no
                            // row is drawn with a missing translation entry.
                            lv.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            // Scrolls towards the row saved by onBackPressed. A saved position
                            // beyond the loaded rows is limited by the list view to the rows that
                            // exist.
                            lv.smoothScrollToPosition(saved_scroll_to);
                        }
                        // A cancelled translation read leaves the list as it was, empty on a first
                        // load.
                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }
                // A cancelled source read stops the chain, so the translated node is never
                // requested.
                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        } else {
            // Reached only when a category other than " " or "Answers" was saved, such as "Cards".
            aSwitch.setText("Cards");
            // Checking the switch here does not start a second load, because its change listener
            // is attached only further down.
            aSwitch.setChecked(true);
            database.getReference("cards").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Same two-step load as the answers branch, but each card child holds its text
                    // under a "text" field.
                    list = new ArrayList<HashMap<String, String>>();
                    for (DataSnapshot data : snapshot.getChildren()) {
                        HashMap<String, String> map = new HashMap<>();
                        // A card child without a "text" field gives a null map value for its row.
                        map.put("L", data.child("text").getValue(String.class));
                        list.add(map);

                    }
                    // The card translations come from "cards_" plus the language and are padded to
                    // the number of cards just as answers are.
                    database.getReference("cards_"+language).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot translated) {
                            answers_tr = new ArrayList<String>();
                            for (DataSnapshot data : translated.getChildren()) {
                                // Translations are read from the "text" field of each child,
                                // matching the path the submit below writes to.
                                answers_tr.add(data.child("text").getValue(String.class));
                            }
                            while (answers_tr.size() < list.size()) answers_tr.add("");
                            // Same adapter as the answers branch except that submits write into
                            // the "text" field of each translated card.
                            adapter = new SimpleAdapter(TranslateOffline.this, list, R.layout.translator_item, new String[]{"L"}, new int[]{R.id.l}){
                                @Override
                                public View getView(final int position, View convertView, ViewGroup parent) {
                                    // Rendering a card row also updates the position that
                                    // onBackPressed saves.
                                    scroll_to = position;
                                    Log.v("SCROLL", String.valueOf(scroll_to));
                                    if (convertView == null) {
                                        convertView = getLayoutInflater().inflate(R.layout.translator_item, parent, false);
                                    }
                                    TextView sourceText = convertView.findViewById(R.id.l);
                                    TextView translationText = convertView.findViewById(R.id.r);
                                    sourceText.setText(list.get(position).get("L"));
                                    // A row with no stored translation shows the "" added by the
                                    // padding loop.
                                    translationText.setText(answers_tr.get(position));
                                    convertView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Dialog dialog = new Dialog(TranslateOffline.this,android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);
                                            dialog.setContentView(R.layout.edit_card_then_submit1);
                                            ((TextView)(dialog.findViewById(R.id.textView24))).setText("Translate card");
                                            ImageButton x = dialog.findViewById(R.id.x);
                                            x.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            EditText card = dialog.findViewById(R.id.card);
                                            Button submitButton = dialog.findViewById(R.id.submit_editted);
                                            card.setText(answers_tr.get(position));
                                            card.setSelection(answers_tr.get(position).length());

                                            submitButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (card.getText().length()>0)
                                                    {
                                                        final String previous = answers_tr.set(position, card.getText().toString());
                                                        adapter.notifyDataSetChanged();
                                                        // Writes to cards_<language>/<position + 1>/text, so
                                                        // other fields of that translated card are left as
                                                        // they are.
                                                        database.getReference("cards_"+language).child(String.valueOf(position + 1)).child("text").setValue(card.getText().toString()).addOnCompleteListener(TranslateOffline.this, new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                // Same handling as the answers branch: a failed
                                                                // write puts the old text back and keeps the dialog
                                                                // open.
                                                                if (saved(task, position, previous)) dialog.dismiss();
                                                            }
                                                        });

                                                    } else {
                                                        Toast.makeText(TranslateOffline.this, "Please type in the translation first", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            dialog.show();
                                        }
                                    });
                                    return convertView;
                                }
                            };
                            lv.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            lv.smoothScrollToPosition(saved_scroll_to);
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
        // Each toggle starts a fresh two-step load of the chosen category. Until it completes, the
        // old adapter and rows stay on screen.
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked means answers, checked means cards; the label is updated at once,
                // before any data arrives.
                if(!isChecked){
                    aSwitch.setText("Answers");
                    // Reloads answers exactly as onCreate does, replacing list, answers_tr and the
                    // adapter.
                    database.getReference("answers").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // Building a new list object leaves the old adapter's data intact
                            // while the translation read is still pending.
                            list = new ArrayList<HashMap<String, String>>();
                            for (DataSnapshot data : snapshot.getChildren()) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("L", data.getValue(String.class));
                                list.add(map);

                            }
                            // Translations must be read again, since answers_tr may still hold the
                            // other category's entries.
                            database.getReference("answers_"+language).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot translated) {
                                    answers_tr = new ArrayList<String>();
                                    for (DataSnapshot data : translated.getChildren()) {
                                        answers_tr.add(data.getValue(String.class));
                                    }
                                    while (answers_tr.size() < list.size()) answers_tr.add("");
                                    // This adapter repeats the answers adapter from onCreate; both
                                    // must be changed together to keep rows and writes the same.
                                    adapter = new SimpleAdapter(TranslateOffline.this, list, R.layout.translator_item, new String[]{"L"}, new int[]{R.id.l}){
                                        @Override
                                        public View getView(final int position, View convertView, ViewGroup parent) {
                                            // Rows drawn after a switch also update the position
                                            // saved on back.
                                            scroll_to = position;
                                            Log.v("SCROLL", String.valueOf(scroll_to));
                                            if (convertView == null) {
                                                convertView = getLayoutInflater().inflate(R.layout.translator_item, parent, false);
                                            }
                                            TextView sourceText = convertView.findViewById(R.id.l);
                                            TextView translationText = convertView.findViewById(R.id.r);
                                            sourceText.setText(list.get(position).get("L"));
                                            translationText.setText(answers_tr.get(position));
                                            convertView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Dialog dialog = new Dialog(TranslateOffline.this,android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);
                                                    dialog.setContentView(R.layout.edit_card_then_submit1);
                                                    ((TextView)(dialog.findViewById(R.id.textView24))).setText("Translate card");
                                                    ImageButton x = dialog.findViewById(R.id.x);
                                                    x.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    EditText card = dialog.findViewById(R.id.card);
                                                    Button submitButton = dialog.findViewById(R.id.submit_editted);
                                                    card.setText(answers_tr.get(position));
                                                    card.setSelection(answers_tr.get(position).length());

                                                    submitButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            if (card.getText().length()>0)
                                                            {
                                                                final String previous = answers_tr.set(position, card.getText().toString());
                                                                adapter.notifyDataSetChanged();
                                                                // Same target as the onCreate answers path:
                                                                // answers_<language>/<position + 1>.
                                                                database.getReference("answers_"+language).child(String.valueOf(position + 1)).setValue(card.getText().toString()).addOnCompleteListener(TranslateOffline.this, new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        if (saved(task, position, previous)) dialog.dismiss();
                                                                    }
                                                                });

                                                            } else {
                                                                Toast.makeText(TranslateOffline.this, "Please type in the translation first", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                    dialog.show();
                                                }
                                            });
                                            return convertView;
                                        }
                                    };
                                    // Only the adapter is set here; no scroll to saved_scroll_to
                                    // follows, so a switched list opens at the top.
                                    lv.setAdapter(adapter);
                                }
                                // A failed read after a switch leaves the previous category's rows
                                // on screen under the new label.
                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });

                } else {
                    // The label changes to "Cards" before loading, so onBackPressed stores "Cards"
                    // even if the load has not finished.
                    aSwitch.setText("Cards");
                    // Reloads cards as onCreate does, reading each child's "text" field.
                    database.getReference("cards").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            list = new ArrayList<HashMap<String, String>>();
                            for (DataSnapshot data : snapshot.getChildren()) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("L", data.child("text").getValue(String.class));
                                list.add(map);

                            }
                            database.getReference("cards_"+language).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot translated) {
                                    // The translation list is rebuilt from the "text" fields and
                                    // padded to the card count by the loop that follows.
                                    answers_tr = new ArrayList<String>();
                                    for (DataSnapshot data : translated.getChildren()) {
                                        answers_tr.add(data.child("text").getValue(String.class));
                                    }
                                    while (answers_tr.size() < list.size()) answers_tr.add("");
                                    // This adapter repeats the cards adapter from onCreate, writes
                                    // included.
                                    adapter = new SimpleAdapter(TranslateOffline.this, list, R.layout.translator_item, new String[]{"L"}, new int[]{R.id.l}){
                                        @Override
                                        public View getView(final int position, View convertView, ViewGroup parent) {
                                            // Rendering rows after a switch keeps scroll_to
                                            // current for onBackPressed.
                                            scroll_to = position;
                                            Log.v("SCROLL", String.valueOf(scroll_to));

                                            if (convertView == null) {
                                                convertView = getLayoutInflater().inflate(R.layout.translator_item, parent, false);
                                            }
                                            TextView sourceText = convertView.findViewById(R.id.l);
                                            TextView translationText = convertView.findViewById(R.id.r);
                                            sourceText.setText(list.get(position).get("L"));
                                            translationText.setText(answers_tr.get(position));
                                            convertView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Dialog dialog = new Dialog(TranslateOffline.this,android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);
                                                    dialog.setContentView(R.layout.edit_card_then_submit1);
                                                    ((TextView)(dialog.findViewById(R.id.textView24))).setText("Translate card");
                                                    ImageButton x = dialog.findViewById(R.id.x);
                                                    x.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    EditText card = dialog.findViewById(R.id.card);
                                                    Button submitButton = dialog.findViewById(R.id.submit_editted);
                                                    card.setText(answers_tr.get(position));
                                                    card.setSelection(answers_tr.get(position).length());

                                                    submitButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            if (card.getText().length()>0)
                                                            {
                                                                final String previous = answers_tr.set(position, card.getText().toString());
                                                                adapter.notifyDataSetChanged();
                                                                // Writes to the "text" field under
                                                                // cards_<language>/<position + 1>, the same path the
                                                                // cards read uses.
                                                                database.getReference("cards_"+language).child(String.valueOf(position + 1)).child("text").setValue(card.getText().toString()).addOnCompleteListener(TranslateOffline.this, new OnCompleteListener<Void>() {
                                                                    @Override
                                                                    public void onComplete(@NonNull Task<Void> task) {
                                                                        // saved() decides whether to close; failure leaves
                                                                        // the dialog open for another try.
                                                                        if (saved(task, position, previous)) dialog.dismiss();
                                                                    }
                                                                });

                                                            } else {
                                                                Toast.makeText(TranslateOffline.this, "Please type in the translation first", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                    dialog.show();
                                                }
                                            });
                                            return convertView;
                                        }
                                    };
                                    // As with answers, no scroll restore follows a switch.
                                    lv.setAdapter(adapter);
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
            }
        });
    }
    /** Toasts whether a translation was stored; a refused one leaves its row with the old text. */
    boolean saved(Task<Void> task, int position, String previous) {
        // Success needs no local change, since the submit handler already put the new text into
        // answers_tr.
        if (task.isSuccessful()) {
            Toast.makeText(this, "Translated!", Toast.LENGTH_SHORT).show();
            return true;
        }
        // Puts back the text that set() returned before the write. If the user opened and
        // submitted this row again in the meantime, this can overwrite the newer local entry.
        answers_tr.set(position, previous);
        // Redraws so the row shows the restored text again.
        adapter.notifyDataSetChanged();
        Toast.makeText(this, "An error occured!", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Adds nothing to the base handling; every menu item is passed straight to AppCompatActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
