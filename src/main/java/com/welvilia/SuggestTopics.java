/*
 * Lists topic suggestions stored under suggested_decks plus App.append in the Firebase Realtime
 * Database, sorted by votes, and lets the user add new topics and vote once per topic. Both
 * submitting and voting store the deck key as false in the VOTED_DECKS preferences, and that entry
 * is what blocks further votes from this device. A value listener registered in onCreate rebuilds
 * the list and its adapter on every change and is removed in onDestroy.
 */
package com.welvilia;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvilia.app.App;
import com.welvilia.model.SuggestedDeck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SuggestTopics extends AppCompatActivity {

    FirebaseDatabase database;
    EditText topic_suggested;
    ProgressBar progressBar;
    ListView previously_suggested;
    private TextView title;
    private ImageButton back, submit;
    /**
     * Kept so that onDestroy can remove exactly this listener, since removal needs the same
     * instance that was added.
     */
    private ValueEventListener suggestedDecksListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_topics);
        progressBar = findViewById(R.id.loadingSuggestedDecks);
        back = findViewById(R.id.x);
        SuggestTopics activity = this;
        back.setOnClickListener(view -> activity.finish());
        title = findViewById(R.id.title);
        title.setText(R.string.suggest_themes);
        previously_suggested = findViewById(R.id.previously_suggested);
        database = FirebaseDatabase.getInstance();
        topic_suggested = findViewById(R.id.topic_suggested);
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text only shows a hint; any non-empty text, even spaces alone, is
                // submitted.
                if(topic_suggested.getText().length() > 0) {
                    SuggestedDeck suggestedDeck = new SuggestedDeck(topic_suggested.getText().toString(), 1, false);
                    // push() creates a new unique child key on the device before anything is
                    // written, so the key can be stored in preferences first.
                    DatabaseReference pushReference = database.getReference("suggested_decks"+App.append).push();
                    String deckId = pushReference.getKey();
                    // Marking the new key false means the suggester cannot vote for their own
                    // topic. commit() writes synchronously, so the mark is on disk before the
                    // database write starts.
                    getSharedPreferences("VOTED_DECKS", MODE_PRIVATE).edit().putBoolean(deckId, false).commit();
                    database.getReference("suggested_decks"+App.append).child(deckId)
                            .setValue(suggestedDeck)
                            .addOnSuccessListener(aVoid -> Toast.makeText(activity, "Submitted", Toast.LENGTH_SHORT).show());
                    // The field is cleared right away, whether or not the write later succeeds;
                    // the toast appears only on success.
                    topic_suggested.setText("");
                } else {
                    Toast.makeText(activity, "Please input the topic", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The listener stays registered until onDestroy and rebuilds the whole list on every
        // change, including vote updates made from this screen.
        suggestedDecksListener = database.getReference("suggested_decks"+App.append).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A new list is built for each snapshot, and the adapter and click listener below
                // capture it, so a position always refers to the snapshot on screen.
                final ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                for(DataSnapshot ds : dataSnapshot.getChildren()) {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("ID", ds.getKey());
                    hashMap.put("THEME", ds.child("theme").getValue(String.class));
                    hashMap.put("VOTES", ds.child("votes").getValue(Integer.class));
                    hashMap.put("TOBEMADE", ds.child("tobemade").getValue(Boolean.class));
                    list.add(hashMap);
                }
                // Most votes first
                Collections.sort(list, new Comparator<HashMap<String, Object>>() {
                    @Override
                    public int compare(HashMap<String, Object> first, HashMap<String, Object> second) {
                        // Comparing second to first reverses the natural order, so votes of 3, 7
                        // and 5 come out as 7, 5, 3.
                        return ((Integer) second.get("VOTES")).compareTo((Integer) first.get("VOTES"));
                    }
                });
                if(list.size() > 0) {
                    SimpleAdapter adapter = new SimpleAdapter(SuggestTopics.this, list,
                            R.layout.suggested_decks,
                            new String[]{"THEME"},
                            new int[]{R.id.theme}) {
                        @NonNull
                        @Override
                        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                            // Rows are recycled through convertView, so both branches below set
                            // the background and status text; otherwise a recycled green row would
                            // keep its colour and text.
                            if (convertView == null) {
                                convertView = getLayoutInflater().inflate(R.layout.suggested_decks, parent, false);
                            }
                            TextView theme = convertView.findViewById(R.id.theme);
                            TextView votes = convertView.findViewById(R.id.votes);
                            TextView working = convertView.findViewById(R.id.working_on_it);
                            theme.setText(String.valueOf(list.get(position).get("THEME")));
                            votes.setText(String.valueOf(list.get(position).get("VOTES")));
                            boolean toBeMade = (boolean) list.get(position).get("TOBEMADE");
                            if(toBeMade) {
                                convertView.setBackgroundColor(getResources().getColor(R.color.green));
                                working.setText(R.string.we_are_working_on_it);
                            } else {
                                convertView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                working.setText("");
                            }
                            return (convertView);
                        }
                    };
                    previously_suggested.setAdapter(adapter);
                    previously_suggested.setOnItemClickListener((adapterView, view, i, l) -> {
                        // A missing key defaults to true, so any topic this device has neither
                        // voted on nor suggested can be voted on.
                        boolean voteable = getSharedPreferences("VOTED_DECKS", MODE_PRIVATE)
                                .getBoolean(String.valueOf(list.get(i).get("ID")), true);
                        if(voteable) {
                            // The local mark is committed before the database write. The new count
                            // is the displayed count plus one, so 4 becomes 5, written as a plain
                            // value based on this snapshot.
                            getSharedPreferences("VOTED_DECKS", MODE_PRIVATE).edit()
                                    .putBoolean(String.valueOf(list.get(i).get("ID")), false).commit();
                            database.getReference("suggested_decks"+App.append)
                                    .child(String.valueOf(list.get(i).get("ID"))).child("votes")
                                    .setValue(((int) list.get(i).get("VOTES")) + 1);
                        } else {
                            Toast.makeText(activity, R.string.you_have_already_voted, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The column headings and the voting hint appear only when there is at least
                    // one topic.
                    findViewById(R.id.click_to_vote_text).setVisibility(View.VISIBLE);
                    findViewById(R.id.votes).setVisibility(View.VISIBLE);
                    findViewById(R.id.theme).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.votes).setVisibility(View.INVISIBLE);
                    findViewById(R.id.theme).setVisibility(View.INVISIBLE);
                    findViewById(R.id.click_to_vote_text).setVisibility(View.INVISIBLE);
                }
                // Hidden after the first snapshot, empty or not. onCancelled does nothing, so
                // after a read error the bar stays visible.
                progressBar.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same path as in onCreate. Without removal, the listener would keep running and
        // touching this activity's views after the activity is gone.
        database.getReference("suggested_decks"+App.append).removeEventListener(suggestedDecksListener);
    }
}
