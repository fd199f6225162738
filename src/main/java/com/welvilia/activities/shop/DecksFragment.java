/*
 * Builds the shop screen that lists numbered power-up decks and themed topic decks, each with a
 * bought, paused and price state for the current user. Each refresh starts three Firestore reads
 * at once: the answers document for the app language, the user document and the language's themed
 * deck list. It zips them so the combiner runs only after all three have emitted. The combiner
 * parses the user's comma-separated purchased and paused fields into lists, builds one map per row
 * and returns them in a Triplet. On the main thread that Triplet feeds PowerUpAdapter and
 * TopicDeckAdapter, whose switch listeners change its paused lists and write them back to the user
 * document. onCreate has to run before the combiner, since it loads the ordinal suffix strings
 * and, for instances built through the no-arg constructor, the id.
 */
package com.welvilia.activities.shop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.welvilia.R;
import com.welvilia.SuggestTopics;
import com.welvilia.Utills;
import com.welvilia.app.App;
import com.welvilia.helpers.ExpandableHeightGridView;
import com.welvilia.model.Deck;
import com.welvilia.model.Triplet;
import com.welvilia.model.User;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DecksFragment extends Fragment {

    /**
     * Read by the adapters' click listeners to build detail intents; set by the two-argument
     * constructor or, when left null, in onCreate.
     */
    Context mContext;
    private FirebaseDatabase database;
    private ExpandableHeightGridView topicDecks,powerUps;
    private Button suggest_topic;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private TextView topic_decks_text;
    /**
     * Id of the user document that refresh reads and the switch listeners update; when null,
     * refresh shows a toast and fetches nothing.
     */
    String id;
    /**
     * Ordinal suffixes appended to power-up deck numbers, filled from string resources in
     * onCreate.
     */
    private String th_exp,nd_exp,st_exp,rd_exp;

    /**
     * Shared with PowerUpSwitchListener and TopicSwitchListener, which write the paused deck
     * fields through it.
     */
    FirebaseFirestore firestore;

    /**
     * The system recreates fragments through the no-arg constructor, and then onCreate sets id
     * and mContext.
     */
    @SuppressLint("ValidFragment")
    public DecksFragment(Context ctx,String id) {
        mContext = ctx;
        // Only this constructor logs the view event; instances built through the no-arg
        // constructor skip it.
        Utills.logToAnalytics("ViewedDecks",mContext);
        this.id = id;
        database = FirebaseDatabase.getInstance();
        firestore = FirebaseFirestore.getInstance();
    }

    /**
     * Leaves mContext and id null so that onCreate fills them.
     */
    public DecksFragment() {
        database = FirebaseDatabase.getInstance();
        firestore = FirebaseFirestore.getInstance();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is null only when the no-arg constructor was used, so the id is then read
        // through Utills.getMyId instead of being passed in.
        if (mContext == null) {
            mContext = getContext();
            id = Utills.getMyId(mContext);
        }
        // getString needs the fragment attached to a context, which is why these are loaded here
        // and not in a constructor.
        th_exp = getString(R.string.th_exp);
        nd_exp = getString(R.string.nd_exp);
        st_exp = getString(R.string.st_exp);
        rd_exp = getString(R.string.rd_exp);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_decks, container,false);
        scrollView = view.findViewById(R.id.scrollView);
        progressBar = view.findViewById(R.id.loadingDecks);
        suggest_topic = view.findViewById(R.id.suggest_topic);
        topic_decks_text = view.findViewById(R.id.topic_decks_text);
        suggest_topic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),SuggestTopics.class);
                startActivity(intent);
            }
        });
        powerUps = view.findViewById(R.id.power_ups);
        topicDecks = view.findViewById(R.id.topic_decks);
        powerUps.setExpanded(true);
        topicDecks.setExpanded(true);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes each time the fragment becomes visible; onResume also refreshes, so both paths
        // can start a fetch.
        if (isVisibleToUser)
        {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("ON","RESUME");
        refresh();
    }

    @SuppressLint("CheckResult")
    private void refresh() {
        if(database==null){
            database = FirebaseDatabase.getInstance();
        }
        if(id!=null) {
            // zip pairs the first emission of each source, so the combiner and the subscriber run
            // once per refresh, and only when all three sources have emitted.
            Observable.zip(new Observable<Integer>() {
                        @Override
                        protected void subscribeActual(Observer<? super Integer> observer) {
                            // Emits the size of the answers list, which sets how many power-up
                            // decks exist; a failed task or a null result emits nothing and raises
                            // no error.
                            firestore.collection(App.getLanguage()).document("answers").get()
                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                            if (task.isSuccessful()) {
                                                if (task.getResult() != null) {
                                                    List<String> answers = (List<String>)task.getResult().get("answers");
                                                    observer.onNext(answers.size());
                                                }
                                            }
                                        }
                                    });
                        }
                    },new Observable<User>() {
                        @Override
                        protected void subscribeActual(Observer<? super User> observer) {

                            // Emits the user as a User object, or signals an error from the failed
                            // task or, when the document holds no data, the UserIsNull exception.
                            firestore.collection("users").document(id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                    if(!task.isSuccessful()){
                                        observer.onError(task.getException());
                                        return;
                                    }
                                    User u = task.getResult().toObject(User.class);
                                    if(u!=null)
                                        observer.onNext(u);
                                    else {
                                        observer.onError(new IllegalStateException("UserIsNull"));
                                    }
                                }
                            });
                        }
                    }, new Observable<QuerySnapshot>() {
                        @Override
                        protected void subscribeActual(Observer<? super QuerySnapshot> observer) {
                            // Emits every document in the language's decks/list collection, one
                            // per themed deck.
                            firestore.collection(App.getLanguage()).document("decks").collection("list")
                                    .get().addOnCompleteListener(task ->{
                                if(task.isSuccessful())
                                    observer.onNext(task.getResult());
                                else
                                    observer.onError(task.getException());
                            });
                        }
                    },(Function3<Integer, User, QuerySnapshot, Triplet<ArrayList<HashMap<String, Object>>,ArrayList<Integer>,
                            ArrayList<HashMap<String, Object>>,ArrayList<String>>>)
                            (answerCount, u, queryDocumentSnapshots) -> {

                        // A null allDecks counts as false; true marks every deck of both kinds as
                        // bought.
                        boolean powerUpActive = false;
                        if(u.allDecks!=null){
                            powerUpActive = u.allDecks;
                        }
                        // With no decks field the single token "0" is used, and since power-up
                        // numbers start at 1 it matches no row.
                        String []deck;
                        if(u.decks!=null){
                            deck = u.decks.split(",");
                        }else{
                            deck = new String[1];
                            deck[0] = "0";
                        }
                        String []pausedTokens = null;
                        // Tokens go straight to Integer.parseInt, so they must be bare integers;
                        // PowerUpSwitchListener writes them with spaces removed, as in "2,5".
                        if(u.paused_decks!=null && u.paused_decks.trim().length()>0)
                            pausedTokens = u.paused_decks.split(",");
                        ArrayList<Integer> pausedDecks = new ArrayList<>();
                        if(pausedTokens!=null){
                            for(String token : pausedTokens){
                                pausedDecks.add(Integer.parseInt(token));
                            }
                        }
                        ArrayList<Integer> purchasedDecks = new ArrayList<>();
                        // Blank tokens are skipped, so an empty field or a trailing comma adds
                        // nothing.
                        for (String s : deck) {
                            if (s.trim().length() > 0) {
                                purchasedDecks.add(Integer.parseInt(s));
                            }
                        }

                        //Add PowerUps

                        int[] ICONS_POWERUPS = {R.drawable.deck1,R.drawable.deck2,R.drawable.deck3,
                                R.drawable.deck4,R.drawable.deck5,R.drawable.deck6};
                        HashMap<String, Object> map;
                        ArrayList<HashMap<String, Object>> powerUpDecks = new ArrayList<>();
                        int cardsPerDeck = 50;

                        // The division is on ints, so ceil sees a whole number, and the loop runs
                        // while i is below answerCount / 50, capped at the six icons. For example,
                        // 320 answers gives 6, so rows 1 to 5; 500 answers gives 10, so rows 1 to
                        // 6.
                        for (int i = 1; i < Math.ceil(answerCount / cardsPerDeck) && i <= ICONS_POWERUPS.length; i++) {
                            map = new HashMap<>();
                            // Picks the suffix from the last digit, with 11 and 12 sent to the th
                            // form. As i stays between 1 and 6 here, decks 1 to 3 get st, nd and
                            // rd and decks 4 to 6 get th; for example, 2 becomes "2" followed by
                            // nd_exp.
                            if (i % 10 <= 3 && i != 11 && i != 12) {
                                if (i % 10 == 1) {
                                    map.put("NAME", i + st_exp);
                                } else if (i % 10 == 2) {
                                    map.put("NAME", i + nd_exp);
                                } else if (i % 10 == 3) {
                                    map.put("NAME", i + rd_exp);
                                }
                            } else {
                                map.put("NAME", i + th_exp);
                            }
                            map.put("CARDS", String.valueOf(cardsPerDeck));

                            // Boxed so contains compares by value against the parsed deck numbers.
                            if (powerUpActive || purchasedDecks.contains(new Integer(i))) {
                                map.put("BOUGHT", true);
                            } else {
                                map.put("BOUGHT", false);
                            }
                            if (pausedDecks.contains(new Integer(i)))
                                map.put("PAUSED", true);
                            else map.put("PAUSED", false);

                            // ICON holds a drawable resource id; the i <= ICONS_POWERUPS.length
                            // bound keeps i - 1 within the array.
                            map.put("ICON", ICONS_POWERUPS[i - 1]);
                            map.put("PRICE", 500);

                            powerUpDecks.add(map);
                        }

                        String []pausedThemedTokens = null;
                        String []decksThemed;
                        // A null decks_themed becomes one empty token, which the blank check below
                        // skips.
                        if(u.decks_themed!=null)
                            decksThemed = u.decks_themed.split(",");
                        else
                            decksThemed = new String[]{""};
                        // ", " is collapsed to "," because TopicSwitchListener saves this field as
                        // a list joined with ", ".
                        if(u.paused_decks_themed!=null && u.paused_decks_themed.trim().length()>0)
                            pausedThemedTokens = u.paused_decks_themed.replaceAll(", ",",")
                                    .split(",");
                        ArrayList<String> pausedThemedDecks = new ArrayList<>();
                        if(pausedThemedTokens!=null)
                            Collections.addAll(pausedThemedDecks, pausedThemedTokens);
                        ArrayList<String> purchasedThemedDecks = new ArrayList<>();

                        for (String decksTh : decksThemed) {
                            if (decksTh.trim().length() > 0) {
                                purchasedThemedDecks.add(decksTh);
                            }
                        }

                        //Add Themed decks

                        HashMap<String, Object> mapTh;
                        ArrayList<HashMap<String, Object>> themedDecks = new ArrayList<>();
                        // Each themed deck is matched to the user's purchased and paused lists by
                        // its name, while the document id goes into ID for sorting and for the
                        // detail screen.
                        for(DocumentSnapshot doc : queryDocumentSnapshots.getDocuments()){

                            Deck deckT = doc.toObject(Deck.class);

                            mapTh = new HashMap<>();
                            mapTh.put("NAME", deckT.name);
                            mapTh.put("CARDS", deckT.cards_number);
                            if(powerUpActive || purchasedThemedDecks.contains(deckT.name)) {
                                mapTh.put("BOUGHT", true);
                            } else {
                                mapTh.put("BOUGHT", false);
                            }
                            if(pausedThemedDecks.contains(deckT.name))
                                mapTh.put("PAUSED", true);
                            else mapTh.put("PAUSED", false);

                            mapTh.put("ICON", deckT.picture);
                            mapTh.put("PRICE", 500);

                            mapTh.put("ID", doc.getId());

                            themedDecks.add(mapTh);
                        }
                        // Reversed so the highest deck comes first. With n decks, position p is
                        // deck n-p, which the switch listener and the detail click rely on.
                        Collections.reverse(powerUpDecks);
                        if(themedDecks.size()>0) {
                            // Sorts by document id as integers, then reverses, so ids 1, 2 and 10
                            // end up as 10, 2, 1 rather than in string order; any non-numeric id
                            // makes parseInt throw, and the error reaches the subscriber's error
                            // handler.
                            Collections.sort(themedDecks,
                                    (d1, d2) -> {
                                        int deck1 = Integer.parseInt(d1.get("ID")
                                                .toString());
                                        int deck2 = Integer.parseInt(d2.get("ID")
                                                .toString());
                                        return Integer.compare(deck1, deck2);
                                    });
                            Collections.reverse(themedDecks);
                        }
                        // first holds the power-up rows, second the paused power-up numbers, third
                        // the themed rows and forth the paused themed names; the adapters and
                        // switch listeners share and change these same lists.
                        return new Triplet<ArrayList<HashMap<String, Object>>,ArrayList<Integer>,ArrayList<HashMap<String, Object>>,ArrayList<String>>
                                (powerUpDecks,pausedDecks,themedDecks,pausedThemedDecks);
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(triplet -> {
                        // observeOn delivers this on the Android main thread, where the views can
                        // be touched. The from and to mapping goes to the base adapter, but
                        // PowerUpAdapter.getView fills every view itself from the triplet.
                        PowerUpAdapter adapter = new PowerUpAdapter(this,mContext,triplet.first,
                                R.layout.player_answer,
                                new String[] { "NAME" }, new int[] { R.id.answer },triplet);
                        powerUps.setAdapter(adapter);

                        // With no themed decks, the grid, its heading and the suggest button are
                        // hidden together.
                        if(triplet.third.size()>0){
                            TopicDeckAdapter topicDeckAdapter = new TopicDeckAdapter(this,mContext,triplet.third,
                                    R.layout.deck_item_network,
                                    new String[] { "NAME" }, new int[] { R.id.answer },triplet);
                            topicDecks.setAdapter(topicDeckAdapter);
                        }
                        else{
                            topicDecks.setVisibility(View.GONE);
                            topic_decks_text.setVisibility(View.GONE);
                            suggest_topic.setVisibility(View.GONE);
                        }

                        // Only a successful load scrolls back to the top and hides the loading
                        // bar; on error the message is only logged to Crashlytics and the bar
                        // stays.
                        scrollView.scrollTo(0,0);
                        progressBar.setVisibility(View.INVISIBLE);
                    },throwable -> {
                        Crashlytics.log(throwable.getMessage());
                    });
        } else {
            // The toast needs a context, so a null id with no context passes without any message.
            if(mContext!=null){
                Toast.makeText(mContext, "Your id is null, please contact support!", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
