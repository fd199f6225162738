/*
 * Shows a searchable admin list of card texts read from Firebase Realtime Database, in one of two
 * modes chosen by whether the launching intent has a "text" extra. With the extra, four
 * single-value reads (cards1, answers, decks and prep_decks, each suffixed by App.append) are
 * zipped with RxJava and merged on a computation thread into maps that hold each text and a
 * comma-joined list of the cards1 keys that refer to it. Those maps feed rows whose button copies
 * the intent's text into a prep deck and may reward a user with coins and a push notification.
 * Without the extra, answers, decks and prep_decks are read one after another into a plain string
 * list. In both modes a text watcher filters an unfiltered copy back into the list the adapter
 * holds, changing that list in place so the adapter keeps the same object.
 */
package com.welvilia.activities.admin;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.R;
import com.welvilia.helpers.Constants;
import com.welvilia.app.App;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function4;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswersList extends AppCompatActivity {

    EditText search_text;
    ListView result;
    FirebaseDatabase database;
    /**
     * Used only in the mode without the "text" extra: cards_list backs the ArrayAdapter and is
     * rewritten on each search, while all_cards_list keeps every loaded string for the filter to
     * start from.
     */
    private ArrayList<String> cards_list;
    private ArrayList<String> all_cards_list;
    /**
     * Same roles as the two string lists above, but for the mode with the "text" extra; both lists
     * are created inside the zip function on a computation thread and read on the main thread only
     * after the zipped result is delivered there.
     */
    ArrayList<HashMap<String, Object>> cards;
    ArrayList<HashMap<String, Object>> all_cards;



    /**
     * Picks the mode from the "text" extra; every load is asynchronous, so the list and search box
     * do nothing until the reads return.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answers_list);
        search_text=findViewById(R.id.searchName);
        result=findViewById(R.id.result);
        database=FirebaseDatabase.getInstance();
        if (getIntent().hasExtra("text")){
            // Kept in a local because inside the anonymous listener and adapter classes below,
            // this refers to those inner objects rather than the activity.
            AnswersList activity=this;
          // zip waits until each of the four sources has emitted its first snapshot, then passes
          // the four together to the Function4; each source emits once, from a single-value
          // listener on its node.
          Observable.zip(
                    Observable.create(emitter -> database.getReference("cards1"+App.append).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            emitter.onNext(dataSnapshot);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    })), Observable.create(emitter -> database.getReference("answers"+App.append).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            emitter.onNext(dataSnapshot);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    })),
                    Observable.create(emitter -> database.getReference("decks"+App.append).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            emitter.onNext(dataSnapshot);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    })),
                    Observable.create(emitter -> database.getReference("prep_decks"+App.append).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            emitter.onNext(dataSnapshot);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    })),new Function4<DataSnapshot, DataSnapshot, DataSnapshot, DataSnapshot,ArrayList<HashMap<String, Object>>>() {
                        @Override
                        public ArrayList<HashMap<String, Object>> apply(DataSnapshot cards1_data, DataSnapshot answers_data, DataSnapshot decks_data, DataSnapshot prep_decks_data) throws Exception {
                            cards=new ArrayList<>();
                            // Counts deck cards across all decks without resetting per deck, so
                            // the first card of the second deck follows on from the last card of
                            // the first.
                            int deckCardNumber=0;
                            // Each answer child's value is the text, and its key is what cards1
                            // entries list in suggested_cards. The key must equal a split token
                            // exactly, since these tokens are not trimmed: suggested_cards "3,17"
                            // matches key "17", but "3, 17" does not.
                            for (DataSnapshot snapshot:answers_data.getChildren()){
                                HashMap<String,Object> data=new HashMap<>();
                                data.put("TEXT",snapshot.getValue(String.class));
                                StringBuilder where_it_appears= new StringBuilder();
                                for (DataSnapshot dataSnapshot:cards1_data.getChildren()){
                                    if (dataSnapshot.hasChild("suggested_cards")) {
                                        List<String> cards_keys=new ArrayList<>();
                                        Collections.addAll(cards_keys,dataSnapshot.child("suggested_cards").getValue(String.class).split(","));
                                        if (cards_keys.contains(snapshot.getKey())){
                                            // A comma goes in only before the second and later
                                            // keys, so WHERE_IT_APPEARS is "" with no match, "a"
                                            // with one, and "a,b" with two.
                                            if (where_it_appears.length()>0){
                                                where_it_appears.append(",");
                                            }
                                            where_it_appears.append(dataSnapshot.getKey());
                                        }
                                    }
                                }
                                data.put("WHERE_IT_APPEARS",where_it_appears.toString());
                                cards.add(data);
                            }
                            for (DataSnapshot snapshot:decks_data.getChildren()){
                                // Each deck's "cards" child is read as an ordered list of strings,
                                // and every element becomes its own row.
                                for (String text:(ArrayList<String>)snapshot.child("cards").getValue()){
                                    deckCardNumber++;
                                    HashMap<String,Object> data=new HashMap<>();
                                    data.put("TEXT",text);
                                    StringBuilder where_it_appears= new StringBuilder();
                                    for (DataSnapshot dataSnapshot:cards1_data.getChildren()){
                                        if (dataSnapshot.hasChild("suggested_cards")) {
                                            List<String> cards_keys=new ArrayList<>();
                                            Collections.addAll(cards_keys,dataSnapshot.child("suggested_cards").getValue(String.class).split(","));
                                            boolean has=false;
                                            // deck cards are referenced by their running number offset by 350
                                            for (String cards_key:cards_keys){
                                                // Tokens here are trimmed and compared as integers,
                                                // so the third deck card overall (deckCardNumber 3)
                                                // matches "353" or " 353". A token that is not a
                                                // whole number makes Integer.valueOf throw
                                                // NumberFormatException out of apply.
                                                if (Integer.valueOf(cards_key.trim())==deckCardNumber+350){
                                                    has=true;
                                                    break;
                                                }
                                            }
                                            if (has){
                                                if (where_it_appears.length()>0){
                                                    where_it_appears.append(",");
                                                }
                                                where_it_appears.append(dataSnapshot.getKey());
                                            }
                                        }
                                    }
                                    data.put("WHERE_IT_APPEARS",where_it_appears.toString());
                                    cards.add(data);
                                }
                            }
                            for (DataSnapshot snapshot:prep_decks_data.getChildren()){
                                // Prep decks without a "cards" child are skipped. Their
                                // suggested_cards is a list parallel to cards, read by index
                                // instead of searched.
                                if (snapshot.hasChild("cards")){
                                    ArrayList<String> texts=(ArrayList<String>)snapshot.child("cards").getValue();
                                    ArrayList<String> where_it_appears=(ArrayList<String>)snapshot.child("suggested_cards").getValue();
                                    for (int i=0;i<texts.size();i++){
                                            HashMap<String,Object> data=new HashMap<>();
                                            data.put("TEXT",texts.get(i));
                                            // A missing or shorter suggested_cards list gives "".
                                            // For example, with three cards and two suggestions,
                                            // the third card's row gets "".
                                            data.put("WHERE_IT_APPEARS",where_it_appears==null || i>=where_it_appears.size() ? "" : where_it_appears.get(i));
                                            cards.add(data);
                                    }
                                }
                            }
                            // A separate list object holding the same maps, so clearing and
                            // refilling cards during a search never loses rows.
                            all_cards=new ArrayList<>();
                            all_cards.addAll(cards);
                            return cards;
                        }
                    }).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe( loaded_cards -> {
                // loaded_cards is the same list object apply returned, that is cards. The adapter
                // is bound to cards so that the in-place filter below changes what it shows.
                SimpleAdapter adapter=new SimpleAdapter(activity,cards, R.layout.edit_card,
                        new String[] { "TEXT" },
                        new int[] { R.id.card_text }

                ){
                    @NonNull
                    @Override
                    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                        // ListView recycles row views, so a view is inflated only when none is
                        // handed back. Text and click listener are set on every call, so a
                        // recycled row never keeps an earlier position's data.
                        if (convertView==null){
                            convertView=activity.getLayoutInflater().inflate(R.layout.edit_card,parent,false);
                        }
                        TextView text=convertView.findViewById(R.id.card_text);
                        // Reads from cards, the filtered list, so position follows the current
                        // filtered order rather than the full load order.
                        text.setText((String)cards.get(position).get("TEXT"));
                        Button add_similar=convertView.findViewById(R.id.add_similar);
                        add_similar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The click writes the intent's "text" extra, not the row's text,
                                // into prep deck id at index cards_size, and stores the row's
                                // WHERE_IT_APPEARS at the same index of suggested_cards. It then
                                // sets cards_number. Each write starts only after the one before
                                // succeeds: cards_size "4" writes cards/4, then suggested_cards/4,
                                // then cards_number 5.
                                if (activity.getIntent().hasExtra("text")){
                                    String text=activity.getIntent().getStringExtra("text");
                                    String id=activity.getIntent().getStringExtra("id");
                                    // cards_size arrives as a string extra and is parsed here;
                                    // text that is not a whole number throws
                                    // NumberFormatException.
                                    Integer cards_size=Integer.valueOf(activity.getIntent().getStringExtra("cards_size"));
                                    database.getReference("prep_decks"+App.append).child(id).child("cards").child(String.valueOf(cards_size)).setValue(text).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            database.getReference("prep_decks"+App.append).child(id).child("suggested_cards").child(String.valueOf(cards_size)).setValue(cards.get(position).get("WHERE_IT_APPEARS")).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void unused) {
                                                    database.getReference("prep_decks"+App.append).child(id).child("cards_number").setValue(cards_size+1).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void unused) {
                                                            // An absent extra or the value "NONE" skips the
                                                            // reward, and the activity closes right after the
                                                            // third write succeeds.
                                                            if (getIntent().hasExtra("give_coins_to") && !getIntent().getStringExtra("give_coins_to").equals("NONE")){
                                                                String giveCoinsTo=getIntent().getStringExtra("give_coins_to");
                                                                // Reads the user's document from the Firestore
                                                                // "users" collection, sends a notification to its
                                                                // stored token, then writes coins as the read value
                                                                // plus 100, so a user holding 250 ends with 350.
                                                                FirebaseFirestore.getInstance().collection("users").document(giveCoinsTo).get().addOnSuccessListener(snapshot -> {
                                                                        try {
                                                                            // A JSONException while building the message is only
                                                                            // logged, and the coin update below still runs.
                                                                            sendNotificationToUser(snapshot.getString("token"));
                                                                        } catch (JSONException e) {
                                                                            Log.e("ERROR",e.getMessage());

                                                                        }
                                                                        // finish runs once the update completes, whether it
                                                                        // succeeded or failed, because this is a completion
                                                                        // listener and not a success listener.
                                                                        FirebaseFirestore.getInstance().collection("users").document(giveCoinsTo).update("coins", snapshot.getLong("coins")+100).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                            @Override
                                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                                activity.finish();
                                                                            }
                                                                        });

                                                                    });

                                                            }
                                                            else {
                                                                activity.finish();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });

                        return convertView;
                    }
                };
                // The watcher is attached only after loading, so typing before the data arrives
                // filters nothing.
                result.setAdapter(adapter);
                search_text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence chars, int start, int before, int count) {
                        // Case-insensitive substring match on TEXT, rebuilt from all_cards on
                        // every change, so deleting characters widens the results again. Empty
                        // text matches every row, because any string contains "".
                        String text=chars.toString();
                        ArrayList<HashMap<String,Object>> temp=new ArrayList<>();
                        for (HashMap<String,Object> item:all_cards){
                            if (((String)item.get("TEXT")).toLowerCase().contains(text.toLowerCase())){
                                temp.add(item);
                            }
                        }
                        // The list is cleared and refilled instead of replaced, because the
                        // adapter holds a reference to this exact list object.
                        cards.clear();
                        cards.addAll(temp);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });


            });
        }
        else {
            // In this mode each read is issued from inside the previous read's callback, so the
            // list order is answers, then deck cards, then prep deck cards. Rows here carry only
            // text, with no WHERE_IT_APPEARS and no button.
            database.getReference("answers"+App.append).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot answers_data) {
                    cards_list=new ArrayList<>();
                    all_cards_list=new ArrayList<>();
                    for (DataSnapshot snapshot:answers_data.getChildren()){
                        cards_list.add(snapshot.getValue(String.class));
                    }
                    database.getReference("decks"+App.append).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot decks_data) {
                            for (DataSnapshot snapshot:decks_data.getChildren()){
                                // Every deck's full "cards" list is appended in stored order.
                                cards_list.addAll((ArrayList<String>)snapshot.child("cards").getValue());
                            }
                            database.getReference("prep_decks"+App.append).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot prep_decks_data) {
                                    for (DataSnapshot snapshot:prep_decks_data.getChildren()){
                                        // Prep decks without a "cards" child add nothing.
                                        if (snapshot.hasChild("cards")){
                                            cards_list.addAll((ArrayList<String>)snapshot.child("cards").getValue());
                                        }
                                    }
                                    // The unfiltered copy is taken only after all three reads have
                                    // filled cards_list.
                                    all_cards_list.addAll(cards_list);
                                    // The ArrayAdapter shows each string through its toString in
                                    // the layout's text view and keeps cards_list by reference, so
                                    // the clear-and-refill below followed by notifyDataSetChanged
                                    // updates the rows.
                                    ArrayAdapter adapter=new ArrayAdapter(AnswersList.this, R.layout.simple_list_item_1,cards_list);
                                    result.setAdapter(adapter);
                                    search_text.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence chars, int start, int before, int count) {
                                            // Same case-insensitive substring filter as the other
                                            // mode, applied to plain strings and always started
                                            // from all_cards_list.
                                            String text=chars.toString();
                                            ArrayList<String> temp=new ArrayList<>();
                                            for (String item:all_cards_list){
                                                if (item.toLowerCase().contains(text.toLowerCase())){
                                                    temp.add(item);
                                                }
                                            }
                                            cards_list.clear();
                                            cards_list.addAll(temp);
                                            adapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {

                                        }
                                    });
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }
    /**
     * Builds a JSON body with a "notification" object (title and body) and the recipient token
     * under "to", then posts it with Volley to the messaging URL from Constants. A success
     * response is logged and closes the activity; an error only shows a toast. If the token is
     * null, JSONObject.put removes "to", so the body is sent without a recipient.
     */
    public void sendNotificationToUser(String token) throws JSONException {
        // Create the FCM message data
        JSONObject data = new JSONObject();
        JSONObject notification = new JSONObject();
        notification.put("title", "Words Against Humanity");
        notification.put("body", getString(R.string.congrats_your_card));
        data.put("notification", notification); // Add the message to the data

        // Add the FCM token to the data
        data.put("to", token);
        AnswersList activity=this;
        // Create the request and add it to the app's queue
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                Constants.FCM_MESSAGING_URL,
                data,
                response -> {
                    Log.v("RESPONSE", response.toString());

                    // This finish and the one in the coin update callback can both run; whichever
                    // callback arrives first closes the screen.
                    activity.finish();
                },
                error -> {
                    // The screen stays open after an error until the coin update in the caller
                    // completes and finishes it.
                    Toast.makeText(activity, "An error occured!", Toast.LENGTH_SHORT).show();
                }
        ){
            // Overridden so every request carries a JSON content type and an Authorization header
            // built from "key=" and the key in Constants.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "key=" + Constants.FCM_SERVER_KEY);
                return headers;
            }
        };
        // The shared request queue comes from the App component; the request runs in the
        // background, and Volley delivers the response and error callbacks on the main thread.
        App.get(activity).component().requestQueue().add(request);


    }
}
