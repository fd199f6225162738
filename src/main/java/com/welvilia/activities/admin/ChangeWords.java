/*
 * Lets an admin tick which answers and live-deck cards are suggested for one sentence, then saves
 * the ticked positions as that sentence's suggested_cards value. The sentence text, its key and
 * its current suggestion list come in as intent extras. Two single reads run in sequence, answers
 * first and then every deck's cards, and one shared counter numbers all items as a single 0-based
 * sequence. Once both reads finish, the items fill a checkbox list. Submit turns the ticked
 * positions back into a 1-based comma list and writes it under "cards1" plus App.append.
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
import com.welvilia.R;
import com.welvilia.app.App;
import com.welvilia.model.Selectable;

import java.util.ArrayList;

public class ChangeWords extends AppCompatActivity {

    /**
     * Stays null until both reads have finished, and the submit handler ignores clicks while it is
     * null.
     */
    MyCustomAdapter dataAdapter = null;
    String id;
    FirebaseDatabase database;
    TextView card_text;
    ArrayList<Selectable> selectables;
    ArrayList<Integer> suggested_ids;
    /**
     * A running 0-based position shared by both listeners, so answers take 0..n-1 and deck cards
     * carry on from n; with 3 answers and 2 deck cards the items are numbered 0 to 4.
     */
    Integer counter = 0;
    String suggested;
    ListView lv;
    /**
     * Reused on every submit and cleared before each build.
     */
    StringBuilder builder;
    ArrayList<CheckBox> checkBoxes;
    Boolean[] checks;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_words);
        builder = new StringBuilder();
        checkBoxes = new ArrayList<>();
        lv = findViewById(R.id.answers_submitted);

        card_text = findViewById(R.id.card);

        card_text.setText(getIntent().getStringExtra("TEXT"));
        id = getIntent().getStringExtra("ID");

        database = FirebaseDatabase.getInstance();
        selectables = new ArrayList<>();


        suggested = getIntent().getStringExtra("SUGGESTED");


        // SUGGESTED holds comma-separated integers, or nothing for a sentence without answers. Each
        // one is 1-based and is shifted to 0-based here to match counter, so "1,4" ticks items 0
        // and 3.
        suggested_ids = new ArrayList<>();
        String[] split = suggested == null || suggested.isEmpty() ? new String[0] : suggested.split(",");
        for (int i = 0; i < split.length; i++) {
            // Each part must parse as an integer; Integer.parseInt throws on anything else,
            // including spaces around a number.
            suggested_ids.add(Integer.parseInt(split[i])-1);
        }
        // The decks read is started inside this callback, so deck cards are always numbered after
        // all answers.
        database.getReference("answers"+ App.append).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot answer: snapshot.getChildren()) {
                    boolean selected = false;
                    if (suggested_ids.contains(counter)) {
                        selected = true;
                    }
                    // The running position goes in as a string, along with the answer's value and
                    // whether this position was suggested.
                    Selectable item = new Selectable(String.valueOf(counter),answer.getValue(String.class), selected);
                    selectables.add(item);
                    counter++;
                }
                database.getReference("decks"+App.append).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot deck : snapshot.getChildren()) {
                            // Visits each deck's cards in child order, deck after deck, so the
                            // numbering follows the database order.
                            for (DataSnapshot card : deck.child("cards").getChildren()) {
                                boolean selected = false;
                                if (suggested_ids.contains(counter)) {
                                    selected = true;
                                }
                                Selectable item = new Selectable(String.valueOf(counter),card.getValue(String.class), selected);
                                selectables.add(item);
                                counter++;
                            }
                        }

                        //create an adapter from the selectable items
                        dataAdapter = new MyCustomAdapter(ChangeWords.this,
                                R.layout.card_text, selectables);

                        // Assign adapter to ListView
                        lv.setAdapter(dataAdapter);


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

        Button submit = findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataAdapter == null) return;

                // These are the same Selectable objects the checkboxes update through their tags,
                // so reading their selected flags gives the current ticks.
                ArrayList<Selectable> items = dataAdapter.items;
                builder.setLength(0);
                for(int i=0;i<items.size();i++){
                    Selectable item = items.get(i);
                    if(item.isSelected()){
                        if (builder.length()!=0) {
                            builder.append(",");
                        }
                        // Converts back to 1-based, so ticks at positions 0 and 3 give "1,4", the
                        // same format that SUGGESTED is parsed from.
                        builder.append(i+1);
                    }
                }

                // The toast runs once the write completes; the screen closes only if it succeeded.
                database.getReference("cards1"+App.append).child(id).child("suggested_cards").setValue(builder.toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Toast.makeText(ChangeWords.this,task.isSuccessful() ? "Edited!" : "An error occured!",Toast.LENGTH_SHORT).show();
                        if (task.isSuccessful()) finish();
                    }
                });
            }

        });
    }



    /******************************************************************************
     * Custom Adapter  with checkbox to display items in the app
     ********************************************************************************/
    private class MyCustomAdapter extends ArrayAdapter<Selectable> {

        /**
         * getView looks rows up by position in this list, which holds the same elements the
         * constructor received.
         */
        private ArrayList<Selectable> items;


        public MyCustomAdapter(Context context, int textViewResourceId,
                               ArrayList<Selectable> items) {
            super(context, textViewResourceId, items);
            // A separate list holding the same item references, so toggling an item here also
            // changes the one in selectables.
            this.items = new ArrayList<Selectable>();
            this.items.addAll(items);
        }

        /**
         * Caches the row's checkbox, so a recycled row skips findViewById.
         */
        private class ViewHolder {
            CheckBox name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            Log.v("ConvertView", String.valueOf(position));

            // Inflates and wires a row only when none is recycled, so each row view gets one click
            // listener. That listener finds its item through the checkbox tag, so it follows
            // whatever item the row shows now.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.card_text, null);

                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.approved);
                convertView.setTag(holder);

                holder.name.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v ;
                        Selectable item = (Selectable) cb.getTag();

                        item.setSelected(cb.isChecked());
                    }
                });
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every call rebinds text, tick state and tag from the model, so a recycled row never
            // keeps another item's state. setChecked does not fire the OnClickListener, so it
            // cannot write back into the item.
            Selectable item = items.get(position);
            holder.name.setText(item.getName());
            holder.name.setChecked(item.isSelected());
            holder.name.setTag(item);

            return convertView;

        }

    }
}
