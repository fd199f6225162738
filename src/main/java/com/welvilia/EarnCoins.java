/*
 * Activity for earning coins in two ways: watching a rewarded video ad, which adds 50 to the
 * user's coin count in Firestore, or submitting suggested card text to the Realtime Database under
 * a path built from a language spinner and a deck spinner. Each time the screen resumes, it reads
 * the coin total from the user's Firestore document and shows it. The rewarded video listener
 * links ad loading, a delayed show after an early button press, and the coin update. Every
 * lifecycle callback is also passed to the MoPub SDK.
 */
package com.welvilia;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.app.App;
import com.welvilia.helpers.MoPubRewardedVideoListenerSome;
import com.welvilia.model.SuggestedCard;
import com.welvilia.model.User;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EarnCoins extends AppCompatActivity {

    TextView coins;

    FirebaseDatabase database;
    FirebaseFirestore firestore;

    int icoins;
    String myId;

    String language;
    String language_suggest;

    /**
     * Path suffix for the deck chosen in the second spinner: empty for "All", otherwise "_" plus
     * the deck theme, added to the suggested_cards node name when a card is submitted.
     */
    String appendForDeck = "";

    /**
     * Set when the video button is pressed before an ad has loaded, so the load-success callback
     * can show the ad when it arrives and then clear the flag.
     */
    boolean clicked_before_loading = false;

    private MoPubRewardedVideoListener rewardedVideoListener;

    /**
     * Each lifecycle override calls super first and then sends the same event to MoPub, so the SDK
     * follows this activity's state.
     */
    @Override
    public void onStart() {
        super.onStart();
        MoPub.onStart(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        MoPub.onRestart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MoPub.onStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MoPub.onDestroy(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MoPub.onBackPressed(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earn_coins);

        myId = Utills.getMyId(EarnCoins.this);
        language = Locale.getDefault().getLanguage();

        // Only German and Spanish devices set the shared App.append suffix, for example "_de",
        // which picks the suggested_decks node read below; for other languages App.append keeps
        // whatever value it already had.
        if (language.equals("de") || language.equals("es")){
            App.append = "_" + language;
        }

        ((TextView) findViewById(R.id.title)).setText(R.string.earn_coins);

        ImageButton cross = findViewById(R.id.x);
        cross.setOnClickListener(view -> finish());

        database = FirebaseDatabase.getInstance();
        firestore = FirebaseFirestore.getInstance();

        MoPub.onCreate(this);

        // Only load success, close and completion are handled here; the ad unit id always comes
        // from the same string resource.
        rewardedVideoListener = new MoPubRewardedVideoListenerSome() {
            @Override
            public void onRewardedVideoLoadSuccess(String adUnitId) {
                if (clicked_before_loading) {
                    MoPubRewardedVideos.showRewardedVideo(getString(R.string.mopub_rewarded_ad_unit));
                    clicked_before_loading = false;
                }
            }

            @Override
            public void onRewardedVideoClosed(String adUnitId) {
                // Loading again after every close keeps an ad ready for the next press;
                // loadRewardedVideoAd skips the request if one is already cached.
                loadRewardedVideoAd();
            }

            @Override
            public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
                if (reward.isSuccessful()) {
                    // The count is read fresh from Firestore and count + 50 is written in a
                    // chained task, so the reward builds on the stored value rather than on the
                    // cached icoins; a stored 120 becomes 170. If the read fails, getResult throws
                    // and the chained task fails.
                    firestore.collection("users").document(myId).get().continueWithTask(stored -> {
                        icoins = stored.getResult().toObject(User.class).coins + 50;
                        return Utills.updateUserField("coins", icoins, firestore, myId);
                    }).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The toast appears only when both the read and the update succeeded.
                            if (!task.isSuccessful()) return;
                            Toast.makeText(EarnCoins.this, "You got +50 coins!", Toast.LENGTH_SHORT).show();
                            Log.v("COINS", String.valueOf(icoins));
                        }
                    }).addOnFailureListener(EarnCoins.this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e("ERROR", e.getMessage());
                        }
                    });

                }
            }
        };

        // The listener is registered before the first load so that the load-success callback is
        // not missed.
        MoPubRewardedVideoManager.setVideoListener(rewardedVideoListener);

        loadRewardedVideoAd();


        coins = findViewById(R.id.coins_amount);

        final EditText card_text = findViewById(R.id.card_text);

        final Spinner spinner = findViewById(R.id.spinner);
        final ArrayList<String> languages = new ArrayList<>();

        // The device language goes first so it becomes the default selection; "iw" is the code
        // Locale reports for Hebrew.
        if (language.equals("iw")) {
            languages.add("Hebrew");
            languages.add("English");
            languages.add("Spanish");
            languages.add("German");
        } else if (language.equals("de")) {
            languages.add("German");
            languages.add("English");
            languages.add("Spanish");
            languages.add("Hebrew");
        } else if (language.equals("es")) {
            languages.add("Spanish");
            languages.add("English");
            languages.add("Hebrew");
            languages.add("German");
        } else {
            languages.add("English");
            languages.add("Spanish");
            languages.add("Hebrew");
            languages.add("German");
        }

        ArrayAdapter<String> language_adapter = new ArrayAdapter<>(this, R.layout.simple_list_item_1, languages);
        spinner.setAdapter(language_adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The display name is stored here; the submit button maps it to a path suffix.
                language_suggest = languages.get(i);
                Log.v("LS", language_suggest);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final Spinner suggestingForDeck = findViewById(R.id.suggested_for_deck);
        // Only decks whose tobemade child equals true are listed; App.append makes German and
        // Spanish devices read their own deck node.
        Query query = database.getReference("suggested_decks" + App.append).orderByChild("tobemade").equalTo(true);

        final ArrayList<String> decks_in_development = new ArrayList<>();
        // "All" is always the first entry, and choosing it clears the deck suffix.
        decks_in_development.add("All");

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // Each deck adds its theme string, which becomes the deck suffix when chosen,
                    // so theme "Animals" gives "_Animals".
                    decks_in_development.add((snapshot.child("theme").getValue(String.class)));
                }

                // The adapter and selection listener are attached only after the data arrives, so
                // until then the deck spinner is empty and appendForDeck stays "".
                ArrayAdapter<String> deck_adapter = new ArrayAdapter<>(EarnCoins.this, R.layout.simple_list_item_1, decks_in_development);
                suggestingForDeck.setAdapter(deck_adapter);

                suggestingForDeck.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        if (decks_in_development.get(i).equals("All")){
                            appendForDeck = "";
                        } else {
                            appendForDeck = "_" + decks_in_development.get(i);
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

        Button suggest_cards = findViewById(R.id.suggest_cards);
        suggest_cards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty text stops the submission and shows a prompt; nothing is written.
                if (card_text.getText().toString().isEmpty()) {
                    Toast.makeText(EarnCoins.this, R.string.please_fill_in, Toast.LENGTH_SHORT).show();
                } else {
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    // push().getKey() creates a unique child key on the client without writing
                    // anything; the same key is stored inside the card and used as its node name.
                    String key = database.getReference("suggested_cards" + App.append + appendForDeck).push().getKey();
                    SuggestedCard card = new SuggestedCard(key, card_text.getText().toString(), " ", myId);
                    Map<String, Object> card_values = card.toMap();

                    Map<String, Object> input = new HashMap<>();

                    // Spanish with deck "Animals" writes to /suggested_cards_es_Animals/<key>;
                    // English, or any name not matched here, uses no language suffix.
                    if (language_suggest.equals("Spanish")) {
                        input.put("/" + "suggested_cards" + "_es" + appendForDeck + "/" + key, card_values);
                    } else if (language_suggest.equals("German")) {
                        input.put("/" + "suggested_cards" + "_de" + appendForDeck + "/" + key, card_values);
                    } else if (language_suggest.equals("Hebrew")) {
                        input.put("/" + "suggested_cards" + "_iw" + appendForDeck + "/" + key, card_values);
                    } else {
                        input.put("/" + "suggested_cards" + appendForDeck + "/" + key, card_values);
                    }

                    // A single multi-path update from the root writes the card; the confirmation
                    // toast follows right away without waiting for the write result.
                    database.getReference().updateChildren(input);

                    Toast.makeText(EarnCoins.this, R.string.card_submitted, Toast.LENGTH_SHORT).show();
                }

            }
        });

        Button reward_video = findViewById(R.id.reward_video);
        reward_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If an ad is cached, it is shown now; otherwise the press is remembered and the
                // ad is shown from onRewardedVideoLoadSuccess.
                if (MoPubRewardedVideos.hasRewardedVideo(getString(R.string.mopub_rewarded_ad_unit))) {
                    MoPubRewardedVideos.showRewardedVideo(getString(R.string.mopub_rewarded_ad_unit));
                } else {
                    clicked_before_loading = true;
                    Toast.makeText(EarnCoins.this, R.string.video_loading, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Requests an ad only when none is cached for the unit, so the calls from onCreate and
     * onRewardedVideoClosed do not start duplicate loads.
     */
    private void loadRewardedVideoAd() {
        if (!MoPubRewardedVideos.hasRewardedVideo(getString(R.string.mopub_rewarded_ad_unit))) {
            MoPubRewardedVideos.loadRewardedVideo(getString(R.string.mopub_rewarded_ad_unit));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reading on every resume keeps the shown total current after a reward. The view
        // changes only when the task succeeded and returned a document.
        firestore.collection("users").document(myId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        User user = task.getResult().toObject(User.class);
                        icoins = user.coins;
                        String text_coins = String.valueOf(icoins);
                        coins.setText(text_coins);
                    }
                }
            }
        });

        MoPub.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MoPub.onPause(this);
    }

}
