/*
 * Runs the shop screen, which has three pages in a ViewPager, tab labels that underline the
 * current page, a live coin balance, and a rewarded video ad that grants coins. onCreate does all
 * the wiring. It records the decks seen, sets the pager adapter, registers the ad listener and
 * preloads an ad, hooks up the tabs, and starts a Firestore snapshot listener that keeps the
 * static coin count and its label current. When an ad finishes, the code reads the user's stored
 * coins, adds 50 and writes the total back. Each lifecycle callback is forwarded to MoPub, and
 * onDestroy also removes the snapshot listener.
 */
package com.welvilia.activities.shop;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.model.User;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.Set;

import javax.annotation.Nullable;

public class Shop extends AppCompatActivity {
    private ViewPager mViewPager;
    /**
     * Last known coin count. It is static and written from two places: the user-document snapshot
     * listener and the ad-reward path.
     */
    public static int icoins;
    FirebaseFirestore firestore;
    String myId;
    private MoPubRewardedVideoListener rewardedVideoListener;
    // Set when the video button is pressed before an ad has loaded, so the ad is shown once it arrives.
    static boolean clicked_before_loading = false;
    SimpleFragmentPagerAdapter adapter;
    /**
     * Handle for the snapshot listener on the user document, kept so onDestroy can remove it.
     */
    ListenerRegistration userListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        myId = Utills.getMyId(this);
        firestore = FirebaseFirestore.getInstance();
        // DECKS_SEEN defaults to 0 when the launching intent does not carry it.
        Log.v("DECKS_SEEN", String.valueOf(getIntent().getIntExtra("DECKS_SEEN", 0)));
        Utills.updateNumberOfDecksSeen(getIntent().getIntExtra("DECKS_SEEN", 0), this);
        mViewPager = findViewById(R.id.container);
        adapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(adapter);
        MoPub.onCreate(this);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        rewardedVideoListener = new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
                // Shows the freshly loaded ad only if the button was pressed while no ad was
                // ready. Clearing the flag stops a later load from popping up an ad on its own.
                if (clicked_before_loading) {
                    MoPubRewardedVideos.showRewardedVideo(getString(R.string.mopub_rewarded_ad_unit));
                    clicked_before_loading = false;
                }
            }

            @Override
            public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                Log.v("VIDEO", "FAILED");
                // The flag is not cleared here, so a press made before this failure still shows
                // the next ad that loads successfully.
                Toast.makeText(Shop.this, R.string.no_videos, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRewardedVideoStarted(@NonNull String adUnitId) {

            }

            @Override
            public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {

            }

            @Override
            public void onRewardedVideoClicked(@NonNull String adUnitId) {

            }

            @Override
            public void onRewardedVideoClosed(@NonNull String adUnitId) {
                // Requests the next ad as soon as one closes, so the button usually has one ready;
                // loadRewardedVideoAd skips the request if one is already cached.
                loadRewardedVideoAd();
            }

            @Override
            public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
                // continueWithTask runs the update only after the read finishes. If the read
                // failed, getResult throws, the chained task fails and the toast shows the error
                // string. For example, a stored 120 coins becomes 170.
                firestore.collection("users").document(myId).get().continueWithTask(stored -> {
                    // Sets the static count straight away. The snapshot listener will then deliver
                    // the same written value and refresh the label.
                    icoins = stored.getResult().toObject(User.class).coins + 50;
                    return firestore.collection("users").document(myId).update("coins", icoins);
                }).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Toast.makeText(Shop.this, task.isSuccessful() ? R.string.you_got_50 : R.string.something_is_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        // The listener is registered before the first load so that load success or failure
        // callbacks reach it.
        MoPubRewardedVideoManager.setVideoListener(rewardedVideoListener);
        loadRewardedVideoAd();
        ImageButton home = findViewById(R.id.home);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView decks = findViewById(R.id.decks);
        TextView powerups = findViewById(R.id.powerups);
        TextView moreCards = findViewById(R.id.more_cards);
        SpannableString content = new SpannableString(getString(R.string.shop));
        // Underlines the whole label, from index 0 to its length; the current tab is marked by its
        // underline alone.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        moreCards.setText(content);
        powerups.setText(getString(R.string.power_ups));
        decks.setText(getString(R.string.decks));
        // Each tab click selects its page (0 shop, 1 decks, 2 power-ups), underlines its own label
        // and resets the other two.
        moreCards.setOnClickListener(v -> {
            mViewPager.setCurrentItem(0, true);
            SpannableString underlined = new SpannableString(getString(R.string.shop));
            underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);
            moreCards.setText(underlined);
            powerups.setText(getString(R.string.power_ups));
            decks.setText(getString(R.string.decks));
        });
        decks.setOnClickListener(v -> {
            mViewPager.setCurrentItem(1, true);
            powerups.setText(getString(R.string.power_ups));
            SpannableString underlined = new SpannableString(getString(R.string.decks));
            underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);
            moreCards.setText(getString(R.string.shop));
            decks.setText(underlined);
        });
        powerups.setOnClickListener(v -> {
            mViewPager.setCurrentItem(2, true);
            SpannableString underlined = new SpannableString(getString(R.string.power_ups));
            underlined.setSpan(new UnderlineSpan(), 0, underlined.length(), 0);
            powerups.setText(underlined);
            moreCards.setText(getString(R.string.shop));
            decks.setText(getString(R.string.decks));
        });
        // Handles swipes, which bypass the tab click handlers. setCurrentItem from a click also
        // fires onPageSelected, so both paths must use the same index-to-label mapping.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    SpannableString content = new SpannableString(getString(R.string.shop));
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    moreCards.setText(content);
                    powerups.setText(getString(R.string.power_ups));
                    decks.setText(getString(R.string.decks));
                }
                else if(position == 1){
                    SpannableString content = new SpannableString(getString(R.string.decks));
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    moreCards.setText(getString(R.string.shop));
                    powerups.setText(getString(R.string.power_ups));
                    decks.setText(content);
                }
                else {
                    SpannableString content = new SpannableString(getString(R.string.power_ups));
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    powerups.setText(content);
                    moreCards.setText(getString(R.string.shop));
                    decks.setText(getString(R.string.decks));
                }
            }
        });
        TextView coins = findViewById(R.id.coins_amount);
        userListener = firestore.collection("users").document(myId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException error) {
                // On a listener error the label keeps its last value and nothing is logged.
                if(error != null){
                    return;
                }
                if(value != null && value.exists()){
                    // Maps the document to User and reads its coins field. Each snapshot,
                    // including the first, replaces both the static count and the label.
                    icoins = value.toObject(User.class).coins;
                    String coinText = String.valueOf(icoins);
                    coins.setText(coinText);

                }
                else{
                    // A missing user document is reported to analytics as UserlostID, with the id
                    // attached, and the coin label is left unchanged.
                    Bundle bundle=new Bundle();
                    bundle.putString("ID", myId);
                    Utills.logToAnalytics("UserlostID", firebaseAnalytics, bundle);
                }
            }
        });
        Button reward_video = findViewById(R.id.reward_video);
        reward_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the ad right away if one is cached. Otherwise it sets the flag so
                // onRewardedVideoLoadSuccess shows the ad when it arrives, and tells the user it
                // is loading.
                if (MoPubRewardedVideos.hasRewardedVideo(getString(R.string.mopub_rewarded_ad_unit))) {
                    MoPubRewardedVideos.showRewardedVideo(getString(R.string.mopub_rewarded_ad_unit));
                }
                else {
                    // A load may already be in flight from onCreate or from an ad closing;
                    // pressing here starts no new load.
                    clicked_before_loading = true;
                    Toast.makeText(Shop.this, "Video loading...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Only the presence of MORE_CARDS matters; its value is ignored. Page 1 is the decks tab.
        if(getIntent().hasExtra("MORE_CARDS")){
            mViewPager.setCurrentItem(1, true);

        }
    }

    /**
     * Requests an ad only when none is cached for the unit, which prevents duplicate loads from
     * onCreate and onRewardedVideoClosed.
     */
    final void loadRewardedVideoAd() {
        if (!MoPubRewardedVideos.hasRewardedVideo(getString(R.string.mopub_rewarded_ad_unit))) {
            MoPubRewardedVideos.loadRewardedVideo(getString(R.string.mopub_rewarded_ad_unit));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each lifecycle override forwards the event to MoPub after calling super, except
        // onDestroy.
        MoPub.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MoPub.onStop(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MoPub.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MoPub.onResume(this);
    }

    @Override
    public void onDestroy() {
        // Removes the snapshot listener before super.onDestroy, so no further snapshots update the
        // views of a finished activity.
        userListener.remove();
        MoPub.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // MoPub is told of the back press after super.onBackPressed has already started finishing
        // the activity.
        MoPub.onBackPressed(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MoPub.onRestart(this);
    }
}
