/*
 * Same selection screen as FindWords, but it stores the card as a new entry instead of overwriting
 * one. Answers and then deck cards are loaded into one checkbox list, and on submit the ticked
 * rows become a comma-separated list of 1-based positions. The handler then counts the entries in
 * cards1 for the current language and writes the card under that count plus one. It also offers
 * the text as a suggested card to the other language nodes, and closes the screen when the card
 * write succeeds.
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
import com.welvilia.Utills;
import com.welvilia.app.App;
import com.welvilia.model.Card;
import com.welvilia.model.Selectable;
import com.welvilia.model.SuggestedCard;

import java.util.ArrayList;

public class FindWords1 extends AppCompatActivity {
    /**
     * Null until both reads finish; submit does nothing before then.
     */
    MyCustomAdapter dataAdapter = null;
    FirebaseDatabase database;
    ArrayList<Selectable> selectables;
    StringBuilder builder;
    ArrayList<CheckBox> checkBoxes;
    Boolean checks[];
    String id;
    ListView lv;
    TextView card_text;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_words);
        builder = new StringBuilder();
        checkBoxes = new ArrayList<>();
        lv = findViewById(R.id.answers_submitted);
        card_text = findViewById(R.id.card);
        card_text.setText(getIntent().getStringExtra("TEXT"));
        database = FirebaseDatabase.getInstance();
        selectables = new ArrayList<>();
        // Deck cards are read only after answers arrive, so answers always come first in the list.
        database.getReference("answers"+App.append).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for(DataSnapshot dataSnapshot : snapshot.getChildren()){
                    // Answers keep their database key as the row id.
                    selectables.add(new Selectable(dataSnapshot.getKey(), dataSnapshot.getValue(String.class), false));
                }
                database.getReference("decks"+App.append).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for(DataSnapshot dataSnapshot : snapshot.getChildren()){
                            DataSnapshot cards = dataSnapshot.child("cards");
                            for(DataSnapshot card : cards.getChildren()){
                                // Deck cards are labelled with the list size plus one when added:
                                // after 4 answers, the first deck card is "5".
                                selectables.add(new Selectable(String.valueOf(selectables.size()+1), card.getValue(String.class), false));
                            }
                        }
                        // Created after all decks are added, so the adapter's copy holds every
                        // row.
                        dataAdapter = new MyCustomAdapter(FindWords1.this,
                                R.layout.card_text, selectables);
                        lv.setAdapter(dataAdapter);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            // A failed read is ignored and leaves the adapter unset.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataAdapter == null) return;
                // Shares its Selectable objects with the checkbox listener, so current ticks are
                // read here.
                ArrayList<Selectable> selectables = dataAdapter.items;
                builder.setLength(0);
                for(int i = 0; i < selectables.size(); i++){
                    if(selectables.get(i).isSelected()){
                        if(builder.length()>0){
                            builder.append(",");
                        }
                        // 1-based positions: ticking the first and third rows gives "1,3".
                        builder.append(i+1);
                    }
                }
                // Read once per submit to count the existing cards; the count picks the key of the
                // new card.
                database.getReference("cards1"+App.append).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Only the number of children is used, not their keys: with 12 children
                        // the card goes under "13".
                        Long cardCount = snapshot.getChildrenCount();
                        Card card = new Card(getIntent().getStringExtra("TEXT"), builder.toString(), 0);

                        // One push key, taken from the _es node, names the suggested card in all
                        // three nodes.
                        String id_es = database.getReference("suggested_cards_es").push().getKey();

                        SuggestedCard suggestedCard = new SuggestedCard(id_es, getIntent().getStringExtra("TEXT"), " ", Utills.getMyId(FindWords1.this));
                        // Each language node except the current one gets the suggestion; when
                        // App.append is empty, all three do. These writes are not awaited.
                        if(!App.append.equals("_es")) database.getReference("suggested_cards_es").child(id_es).setValue(suggestedCard);
                        if(!App.append.equals("_de")) database.getReference("suggested_cards_de").child(id_es).setValue(suggestedCard);
                        if(!App.append.equals("_iw")) database.getReference("suggested_cards_iw").child(id_es).setValue(suggestedCard);

                        // The screen closes once the write succeeds; a failed one shows a toast.
                        database.getReference("cards1"+App.append).child(String.valueOf(cardCount.intValue()+1)).setValue(card).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) finish();
                                else Toast.makeText(FindWords1.this, "An error occured!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // If the count read fails, nothing is written and the screen stays open.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        });
    }

    /**
     * Shows each Selectable as a checkbox with its id beside it, and stores each tick in the item
     * itself.
     */
    private class MyCustomAdapter extends ArrayAdapter<Selectable> {
        private ArrayList<Selectable> items = new ArrayList<>();

        public MyCustomAdapter(Context context, int textViewResourceId,
                               ArrayList<Selectable> items) {
            super(context, textViewResourceId, items);
            // Keeps references to the same Selectable objects, which the submit handler reads
            // through this list.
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
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.card_text, null);
                holder = new ViewHolder();
                holder.code = convertView.findViewById(R.id.answer);
                holder.name = convertView.findViewById(R.id.approved);
                convertView.setTag(holder);
                // Finds its item through the checkbox tag, so a recycled row updates the item it
                // currently shows.
                holder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v ;
                        Selectable card = (Selectable) cb.getTag();
                        card.setSelected(cb.isChecked());
                    }
                });
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            Selectable card = items.get(position);
            holder.code.setText(card.getId());
            holder.name.setText(card.getName());
            // setChecked does not fire the click listener, so binding never alters a selection.
            holder.name.setChecked(card.isSelected());
            // Refreshed on every bind so a recycled checkbox points at its current item.
            holder.name.setTag(card);
            return convertView;
        }
    }
}
