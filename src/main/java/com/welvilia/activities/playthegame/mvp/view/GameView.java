/*
 * A game screen for a multiplayer card round: a FrameLayout that inflates the layout, binds its
 * widgets and exposes user actions as RxJava streams, while a controller pushes state in through
 * plain setters such as updateCoins, loadCards and displayAnswers. Most streams come from
 * RxBinding clicks or from listeners installed on adapters when subscribed, and most never
 * complete. Methods share state: formatTheViewForCardText fills the additions list that
 * onClickSubmit, getAdditionText, setUpListenersForGapps and setAdditionUnclickable read, and
 * initializeCardsAdapter must run before the card methods use cardsAdapter. displayAnswers creates
 * the answers adapter on first use, and createMoPubInterstitial must run before showInterstitial
 * or onDestroy.
 */
package com.welvilia.activities.playthegame.mvp.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.jakewharton.rxbinding2.view.RxView;
import com.welvilia.EarnCoins;
import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.activities.playthegamelive3.customviews.CzarAdapter;
import com.welvilia.activities.playthegamelive3.customviews.FillersAdapter;
import com.welvilia.activities.playthegamelive3.customviews.PlayerPointsAdapter;
import com.welvilia.app.App;
import com.welvilia.helpers.MopubInterstitialListener;
import com.welvilia.model.UserInRoom;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameView extends FrameLayout {
    public static final String TAG = "GameView";
    /**
     * Cycles 0, 1, 2 across card layouts: each call of formatTheViewForCardText adds one and a
     * value of 3 wraps to 0, so successive calls give 1, 2, 0, 1.
     */
    int textLayoutCycle = 0;
    /**
     * Running tally that formatTheViewForCardText bumps when it builds a field for a "*" token; it
     * keeps growing across cards.
     */
    int blankFieldCount = 0;
    @BindView(R.id.coin_10)
    ImageView coin_anim;
    @BindView(R.id.cards)
    RecyclerView cards;
    @BindView(R.id.text_layout)
    LinearLayout text;
    @BindView(R.id.report)
    ImageButton report;
    @BindView(R.id.waitForOthers)
    ProgressBar waitingForOthers;
    @BindView(R.id.card_doesnt_fit_perfectly_text)
    TextView cardFits;
    @BindView(R.id.seconds)
    TextView seconds;
    @BindView(R.id.submit)
    Button submit;
    @BindView(R.id.waitingForOthersText)
    TextView waitingForOthersText;
    @BindView(R.id.answers_submitted)
    RecyclerView answersList;
    /**
     * Shared between adjustForPlayerOne, which replaces it with a fresh long snackbar, and the
     * answer-field click listeners, which create one only when it is still null and then show it
     * short.
     */
    Snackbar snackbar;
    @BindView(R.id.power_1)
    ImageButton power_1;
    @BindView(R.id.inventory_1)
    TextView inventory_1;
    @BindView(R.id.inventory_refresher)
    TextView inventory_refresher;
    @BindView(R.id.power_refresher)
    ImageButton power_refresher;
    @BindView(R.id.coins_amount)
    TextView coinsAmount;
    @BindView(R.id.points_list)
    RecyclerView pointsList;
    @BindView(R.id.adview)
    MoPubView moPubView;
    private FillersAdapter cardsAdapter;
    private CzarAdapter adapterAnswersDisplay;
    /**
     * Coin start position, read once in the constructor right after inflation; discardCard uses
     * prevX, or the screen width in right-to-left, and prevY to put the coin back.
     */
    private float prevX;
    private float prevY;
    /**
     * Answer fields built by the latest formatTheViewForCardText call, in the order the words were
     * walked: index 0 is the first "*" of the card left-to-right, but the last "*" in
     * right-to-left, where the words are walked backwards. Null until that method first runs.
     */
    private List<EditText> additions;
    /**
     * Set only when showWinnerDialog's stream is subscribed; removeWinnerDialog dereferences it,
     * so that stream must have been subscribed first.
     */
    private Dialog winnerDialog;
    MoPubInterstitial mInterstitial;
    /**
     * Read only in onDestroy; while false, teardown may show the loaded interstitial before
     * destroying it.
     */
    private boolean adShown = false;
    private PlayerPointsAdapter playerPointsAdapter;
    /**
     * Set through setBuyingPremium; when true, showInterstitial and onDestroy skip the
     * interstitial.
     */
    private boolean buyingPremium = false;

    /**
     * Order matters: the layout must be inflated before ButterKnife can bind the annotated fields,
     * and initializePlayerPoints and the coin position reads need those bound views.
     */
    public GameView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.activity_play_the_game, this);
        ButterKnife.bind(this);
        initializePlayerPoints();
        prevX = coin_anim.getX();
        prevY = coin_anim.getY();
    }

    private void initializePlayerPoints() {
        // The adapter's click subject is what observeClickedPlayer hands out, so every subscriber
        // shares it.
        playerPointsAdapter = new PlayerPointsAdapter(getContext());
        pointsList.setAdapter(playerPointsAdapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
        // With span 1, the points form one scrolling row.
        gridLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        pointsList.setLayoutManager(gridLayoutManager);
    }

    /**
     * Must be called before loadCards, observeDiscard, setUpClickOnAnswers or longClickAnswers,
     * which all dereference cardsAdapter. The layout manager is horizontal with reverseLayout
     * true, so adapter position 0 sits at the end edge and later cards fill toward the start.
     */
    public void initializeCardsAdapter(HashMap<String, String> map) {
        NpaLinearLayoutManager npaLinearLayoutManager = new NpaLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true);
        cards.setLayoutManager(npaLinearLayoutManager);
        cardsAdapter = new FillersAdapter(getContext(), map);
        cards.setAdapter(cardsAdapter);
    }

    public void createMoPubInterstitial(Activity activity, HashMap<String, Object> map) {
        // Keywords join the "age" and "gender" entries, e.g. age 25 and gender f give
        // "m_age:25,m_gender:f"; a missing key shows as the text "null".
        mInterstitial = new MoPubInterstitial(activity, activity.getString(R.string.mopub_interstitial_ad_unit));
        mInterstitial.setLocalExtras(map);
        mInterstitial.setKeywords("m_age:" + map.get("age") + ",m_gender:" + map.get("gender"));
        // Without App.ads the interstitial is created but never loaded, so isReady stays false and
        // showInterstitial emits "Continue" at once.
        if (App.ads)
            mInterstitial.load();
    }

    /**
     * The banner starts hidden or shown as the layout says and its listener decides after that:
     * shown once an ad loads, gone when loading fails. With ads off it is hidden at once and no
     * request is made.
     */
    public void setMoPubView(HashMap<String, Object> map) {
        if (App.ads) {
            moPubView.setAdUnitId(getContext().getString(R.string.mo_pub_banner_unit_id));
            moPubView.setKeywords("m_age:" + map.get("age") + ",m_gender:" + map.get("gender"));
            moPubView.setLocalExtras(map);
            moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView moPubView) {
                    // The callback parameter shadows the field, so GameView.this selects the bound
                    // banner view.
                    GameView.this.moPubView.setVisibility(VISIBLE);
                }

                @Override
                public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
                    GameView.this.moPubView.setVisibility(GONE);
                }

                @Override
                public void onBannerClicked(MoPubView moPubView) {

                }

                @Override
                public void onBannerExpanded(MoPubView moPubView) {

                }

                @Override
                public void onBannerCollapsed(MoPubView moPubView) {

                }
            });
            moPubView.loadAd();
        } else {
            moPubView.setVisibility(GONE);
        }
    }

    /**
     * Each click maps to the text of the first answer field only, even when the card has several
     * blanks. When there are no fields or the first is empty it shows a toast and emits ""
     * instead, so subscribers must treat "" as no answer. A click before formatTheViewForCardText
     * has run finds additions null.
     */
    public Observable<String> onClickSubmit() {
        return RxView.clicks(submit)
                .map(aVoid -> {
                    if (additions.size() > 0 && additions.get(0).getText().length() > 0)
                        return additions.get(0).getText().toString();
                    showMessage(getContext().getString(R.string.please_fill_in_all_the_fields));
                    return "";
                });
    }

    public Observable<Object> onClickReport() {
        return RxView.clicks(report);
    }

    /**
     * Subscribes at once and hands back the Disposable; the caller owns it and must dispose it to
     * stop the hint toast.
     */
    public Disposable onLongClickReportShowMessage() {
        return RxView.longClicks(report)
                .subscribe(aVoid -> showMessage(getContext().getString(R.string.click_to_report_bad_cards)));
    }

    public void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public Observable<Object> onClickPower_1() {
        return RxView
                .clicks(power_1);
    }

    public Observable<Object> onClickRefresher() {
        return RxView.clicks(power_refresher);
    }

    /**
     * No-op until displayAnswers has created the answers adapter; passing nulls clears any winner
     * mark.
     */
    public void refreshWinner() {
        if (adapterAnswersDisplay != null) {
            adapterAnswersDisplay.updateWinner(null, null);
        }
    }

    public void setUpPoints(List<UserInRoom> users) {
        playerPointsAdapter.updateUsers(users);
    }

    /**
     * The scale grows from 1 to 1.1 over 200 ms and, with one reverse repeat, shrinks back, a 400
     * ms pulse about the view's top-left corner, the default pivot for this constructor. The new
     * number is set at once, not after the pulse.
     */
    public void updateCoins(Integer value) {
        ScaleAnimation scale = new ScaleAnimation(1f, 1.1f, 1f, 1.1f);
        scale.setDuration(200);
        scale.setRepeatMode(Animation.REVERSE);
        scale.setRepeatCount(1);
        coinsAmount.setAnimation(scale);
        scale.start();
        coinsAmount.setText(String.valueOf(value));
    }

    public void setInventory1(Integer value) {
        inventory_1.setText(String.valueOf(value));
    }

    public void setInventoryRefresher(Integer value) {
        inventory_refresher.setText(String.valueOf(value));
    }

    public PublishSubject<UserInRoom> observeClickedPlayer() {
        return playerPointsAdapter.getOnClickListener();
    }

    /**
     * Same call as setUpPoints; the adapter receives the full list each time.
     */
    public void updatePointsChanges(List<UserInRoom> users) {
        playerPointsAdapter.updateUsers(users);
    }

    /**
     * ArgbEvaluator blends the two colors over 250 ms and each frame writes the blended value as
     * the cards list background, leaving color2 in place at the end.
     */
    public void animateRefresh(int color1, int color2) {
        ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), color1, color2);
        anim.setDuration(250);
        anim.addUpdateListener(
                animator -> this.cards.setBackgroundColor((Integer) animator.getAnimatedValue())
        );
        anim.start();
    }

    /**
     * cardsAdapter must exist, so initializeCardsAdapter has to have run.
     */
    public void loadCards(List<String> userCards) {
        cardsAdapter.swapCards(userCards);
    }

    public Observable<Pair<Integer, View>> observeDiscard() {
        return cardsAdapter.onDiscardListener();
    }

    // Lays the card's words out in rows that wrap at the screen width; each "*" becomes an answer field.
    public void formatTheViewForCardText(String card, boolean userIsChoosing) {
        // A new list per call drops the fields of the previous card, so getAdditionText and the
        // submit stream only ever see the current card.
        additions = new ArrayList<>();
        textLayoutCycle++;
        if (textLayoutCycle > 2) textLayoutCycle = 0;
        LinearLayout linearLayout = findViewById(R.id.text_layout);
        // The row container is emptied first so a new card replaces the old rows instead of being
        // appended.
        linearLayout.removeAllViews();
        // Only a token that is exactly "*" becomes a field; a star glued to punctuation such as
        // "*." stays plain text.
        String[] wordsSplitBySpace = card.split(" ");
        // Wrap limit is the screen width less 20 dp and 20 px, e.g. a 1080 px screen at density 3
        // gives 1080 - 60 - 20 = 1000 px.
        int widthToWrap = getResources().getDisplayMetrics().widthPixels - Utills.convertDpToPixel(getContext(), 20) - 20;
        LinearLayout currentRowInCard = new LinearLayout(getContext());
        LinearLayout.LayoutParams currentRowInCardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        currentRowInCard.setLayoutParams(currentRowInCardLayoutParams);
        currentRowInCard.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        currentRowInCard.setOrientation(LinearLayout.HORIZONTAL);
        int width = 0;
        if (getResources().getBoolean(R.bool.is_right_to_left)) {
            // Walks the words from last to first, so rows fill with the final words first and the
            // fields enter additions in reverse card order.
            for (int i = wordsSplitBySpace.length - 1; i >= 0; i--) {
                LinearLayout currentWordInSentence = new LinearLayout(getContext());
                currentWordInSentence.setOrientation(LinearLayout.HORIZONTAL);
                currentWordInSentence.setGravity(Gravity.CENTER);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
                currentWordInSentence.setLayoutParams(layoutParams);

                View currentWord;
                if (wordsSplitBySpace[i].equals("*")) {
                    EditText word = new EditText(getContext());
                    blankFieldCount++;
                    word.setMinEms(5);
                    word.setTextSize(Utills.convertPixelsToDp(getContext(), getResources().getDimension(R.dimen.card_text_size)));
                    word.setPadding(10, 5, 10, 10);
                    // With no key listener the field ignores typing; setUpListenersForGapps later
                    // sets an input type, which installs a text key listener again.
                    word.setKeyListener(null);
                    // Only the player choosing the winner gets a tap handler, and it just shows
                    // the snackbar; other players' fields have no click behaviour here.
                    if (userIsChoosing) word.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (snackbar == null) {
                                View base = findViewById(R.id.layout);
                                snackbar = Snackbar
                                        .make(base, R.string.you_are_choosing_the_winner_snackbar, Snackbar.LENGTH_LONG);
                            }
                            snackbar.setDuration(Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    });
                    additions.add(word);
                    // A spec of 0 means unspecified, so the field reports its natural width, at
                    // least five ems from setMinEms plus padding, and that width is fixed into its
                    // layout params.
                    word.measure(0, 0);
                    int width1 = word.getMeasuredWidth();
                    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width1, height);
                    params.setMargins(10, 2, 10, 2);
                    word.setLayoutParams(params);
                    currentWordInSentence.addView(word, params);
                    currentWord = word;
                } else {
                    TextView word = new TextView(getContext());
                    word.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    word.setText(wordsSplitBySpace[i] + " ");

                    word.setTextSize(Utills.convertPixelsToDp(getContext(), getResources().getDimension(R.dimen.card_text_size)));
                    word.setPadding(2, 1, 2, 1);
                    // Same unspecified measure as for fields: the word's natural width, with the
                    // trailing space added above, becomes its fixed width.
                    word.measure(0, 0);
                    int width1 = word.getMeasuredWidth();
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width1, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(getResources().getInteger(R.integer.margin_sentence), 0, getResources().getInteger(R.integer.margin_sentence), 0);
                    params.gravity = Gravity.FILL;
                    word.setLayoutParams(params);
                    currentWordInSentence.addView(word, params);
                    currentWord = word;
                }
                // Measuring the wrapper too gives the measured size used if this word has to open
                // a new row.
                currentWordInSentence.measure(0, 0);
                int currentWordWidth = currentWord.getMeasuredWidth();
                int marginBetweenWords;
                if (wordsSplitBySpace[i].equals("*")) {
                    marginBetweenWords = 20;
                } else {
                    marginBetweenWords = 15;
                }
                // Adds the word's own width plus a flat gap, 20 px after a field or 15 px after
                // text, rather than the wrapper's measured width.
                width += currentWordWidth + marginBetweenWords;
                // On overflow the full row is committed and this word opens the next. With a limit
                // of 1000, a row at 950 and an 80 px word, 950 + 80 + 15 = 1045, so the word moves
                // down and width restarts at its wrapper width.
                if (width >= widthToWrap) {
                    linearLayout.addView(currentRowInCard);
                    currentRowInCard = new LinearLayout(getContext());
                    currentRowInCardLayoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    currentRowInCard.setLayoutParams(currentRowInCardLayoutParams);
                    currentRowInCard.setOrientation(LinearLayout.HORIZONTAL);
                    currentRowInCard.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    // The moved wrapper gets explicit params equal to its measured size, while
                    // words that fit keep the params set when the wrapper was built.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(currentWordInSentence.getMeasuredWidth(),
                            currentWordInSentence.getMeasuredHeight());
                    currentRowInCard.addView(currentWordInSentence, params);
                    width = currentWordInSentence.getMeasuredWidth();
                } else {
                    currentRowInCard.addView(currentWordInSentence);
                }
            }
        } else {
            // Same layout as the right-to-left branch but walking first to last, so additions
            // index 0 is the first "*" of the card.
            for (int i = 0; i < wordsSplitBySpace.length; i++) {
                LinearLayout currentWordInSentence = new LinearLayout(getContext());
                currentWordInSentence.setOrientation(LinearLayout.HORIZONTAL);
                currentWordInSentence.setGravity(Gravity.CENTER);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
                currentWordInSentence.setLayoutParams(layoutParams);

                View currentWord;
                if (wordsSplitBySpace[i].equals("*")) {
                    EditText word = new EditText(getContext());
                    blankFieldCount++;
                    blankFieldCount++;
                    word.setMinEms(5);
                    word.setTextSize(Utills.convertPixelsToDp(getContext(), getResources().getDimension(R.dimen.card_text_size)));
                    word.setPadding(10, 5, 10, 10);
                    word.setKeyListener(null);
                    if (userIsChoosing) word.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (snackbar == null) {
                                View base = findViewById(R.id.layout);
                                snackbar = Snackbar
                                        .make(base, R.string.you_are_choosing_the_winner_snackbar, Snackbar.LENGTH_LONG);
                            }
                            snackbar.setDuration(Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    });
                    additions.add(word);
                    word.measure(0, 0);
                    int width1 = word.getMeasuredWidth();
                    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width1, height);
                    params.setMargins(10, 2, 10, 2);
                    word.setLayoutParams(params);
                    currentWordInSentence.addView(word, params);
                    currentWord = word;
                } else {
                    TextView word = new TextView(getContext());
                    word.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    word.setText(wordsSplitBySpace[i] + " ");

                    word.setTextSize(Utills.convertPixelsToDp(getContext(), getResources().getDimension(R.dimen.card_text_size)));
                    word.setPadding(2, 1, 2, 1);
                    word.measure(0, 0);
                    int width1 = word.getMeasuredWidth();
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width1, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(getResources().getInteger(R.integer.margin_sentence), 0, getResources().getInteger(R.integer.margin_sentence), 0);
                    params.gravity = Gravity.FILL;
                    word.setLayoutParams(params);
                    currentWordInSentence.addView(word, params);
                    currentWord = word;
                }
                currentWordInSentence.measure(0, 0);
                int currentWordWidth = currentWord.getMeasuredWidth();
                int marginBetweenWords;
                if (wordsSplitBySpace[i].equals("*")) {
                    marginBetweenWords = 20;
                } else {
                    marginBetweenWords = 15;
                }
                width += currentWordWidth + marginBetweenWords;
                if (width >= widthToWrap) {
                    linearLayout.addView(currentRowInCard);
                    currentRowInCard = new LinearLayout(getContext());
                    currentRowInCardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    currentRowInCard.setLayoutParams(currentRowInCardLayoutParams);
                    currentRowInCard.setOrientation(LinearLayout.HORIZONTAL);
                    currentRowInCard.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(currentWordInSentence.getMeasuredWidth(),
                            currentWordInSentence.getMeasuredHeight());
                    currentRowInCard.addView(currentWordInSentence, params);
                    width = currentWordInSentence.getMeasuredWidth();
                } else {
                    currentRowInCard.addView(currentWordInSentence);
                }
            }
        }

        // Rows are only committed on overflow, so the row still being filled is added here; an
        // empty card string splits to one empty word and gives one row holding a blank text view.
        linearLayout.addView(currentRowInCard);
    }

    /**
     * Tells the player who is choosing the winner to wait. bringToFront lifts the spinner and text
     * above later siblings in the FrameLayout.
     */
    public void showWaitingForOthers() {
        waitingForOthers.setVisibility(VISIBLE);
        waitingForOthersText.setVisibility(VISIBLE);
        waitingForOthersText.setText(R.string.you_are_choosing_the_winner_snackbar);
        waitingForOthers.bringToFront();
        waitingForOthersText.bringToFront();
    }

    /**
     * Sets the screen up for the player choosing the winner, who gets no hand and no submit
     * button. Storing the new snackbar means later taps on the answer fields reuse this one.
     */
    public void adjustForPlayerOne() {
        cards.setVisibility(GONE);
        cardFits.setVisibility(GONE);
        snackbar = Snackbar
                .make(findViewById(R.id.layout), R.string.you_are_choosing_the_winner_snackbar, Snackbar.LENGTH_LONG);
        snackbar.show();
        submit.setVisibility(GONE);
    }

    public void adjustForOtherPlayersAnswersShowing() {
        cards.setVisibility(GONE);
        cardFits.setVisibility(GONE);
        submit.setVisibility(GONE);
        answersList.setVisibility(VISIBLE);
    }

    /**
     * Pads single digits to two, so 7 shows "07s" and 12 shows "12s".
     */
    public void updateCounter(Integer value) {
        if (value >= 10)
            seconds.setText(value + "s");
        else seconds.setText("0" + value + "s");
    }

    public void adjustForOtherPlayers() {
        cards.setVisibility(VISIBLE);
        cardFits.setVisibility(VISIBLE);
        // The submit button is made visible only when the loading_submit resource is true;
        // otherwise its current visibility is left as it is.
        if (getResources().getBoolean(R.bool.loading_submit))
            submit.setVisibility(VISIBLE);
    }

    /**
     * On each subscription every current answer field gets single-line text input with a Done
     * action, so the listeners replace any set before. Done emits the field's text, or a single
     * space when it is empty; the stream never completes. It reads additions when subscribed, so a
     * later formatTheViewForCardText needs a new subscription.
     */
    public Observable<String> setUpListenersForGapps() {
        return Observable.create(emitter -> {
            for (int i = 0; i < additions.size(); i++) {
                EditText editText = additions.get(i);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setMaxLines(1);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setImeActionLabel(getContext().getString(R.string.submit), EditorInfo.IME_ACTION_DONE);
                editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (editText.getText().length() > 0)
                                emitter.onNext(editText.getText().toString());
                            else emitter.onNext(" ");
                        }
                        // Returning false leaves the Done key to the platform's default handling
                        // as well.
                        return false;
                    }
                });
            }
        });
    }

    /**
     * The adapter holds one click listener, so each subscription replaces the last and only the
     * newest subscriber gets card taps; disposing does not remove the listener and the stream
     * never completes.
     */
    public Observable<Pair<Integer, View>> setUpClickOnAnswers() {
        return Observable.create(emitter -> {
            cardsAdapter.setClickListener(
                    (view, position) -> emitter.onNext(new Pair<>(position, view)));
        });
    }

    // Springs the coin onto the discarded card, then puts it back out of sight.
    public Observable<Integer> discardCard(View view) {
        return Observable.create(emitter -> {
            // When the hand is hidden nothing animates and nothing is emitted, so subscribers wait
            // forever.
            if (cards.getVisibility() == VISIBLE) {
                float resetX;
                float xtoAnimateTo;
                coin_anim.setVisibility(VISIBLE);
                coin_anim.bringToFront();
                if (getResources().getBoolean(R.bool.is_right_to_left)) {
                    resetX = getResources().getDisplayMetrics().widthPixels;
                    // Right-to-left measures from the far edge: the target is the card's centre
                    // minus the screen width plus 30. Left-to-right uses the centre minus 30, e.g.
                    // a card at x 300 and 200 wide gives 300 + 100 - 30 = 370; the halving is
                    // integer division.
                    xtoAnimateTo = -resetX + (view.getX() + view.getMeasuredWidth() / 2) + 30;
                } else {
                    resetX = prevX;
                    xtoAnimateTo = view.getX() + view.getMeasuredWidth() / 2 - 30;
                }

                SpringAnimation xanim = new SpringAnimation(coin_anim, DynamicAnimation.TRANSLATION_X, xtoAnimateTo);
                SpringForce forceX = xanim.getSpring();
                forceX.setStiffness(200);

                // The vertical target adds the hand's own y because the card's y is relative to
                // the list.
                SpringAnimation yanim = new SpringAnimation(coin_anim, DynamicAnimation.TRANSLATION_Y, view.getY() + cards.getY());
                SpringForce forceY = yanim.getSpring();
                forceY.setDampingRatio(0.5f);
                yanim.setStartVelocity(0.001f);
                forceY.setStiffness(200);

                // Damping 1 stops the horizontal spring without bouncing, while 0.5 on the
                // vertical spring makes it overshoot and settle.
                forceX.setDampingRatio(1f);
                xanim.setStartVelocity(0.001f);
                float finalResetX = resetX;
                // Zip waits for both springs to end before resetting the coin; the combined value
                // 3 is ignored. The end listeners are attached before start so neither end event
                // is missed.
                Observable.zip(Observable.create(yEnded -> yanim.addEndListener((animation, canceled, value, velocity) -> {
                    yEnded.onNext(1);
                    yEnded.onComplete();
                })), Observable.create(xEnded -> xanim.addEndListener((animation, canceled, value, velocity) -> {
                            xEnded.onNext(2);
                            xEnded.onComplete();
                        }
                )), (one, two) -> 3).subscribe(integer -> {
                    coin_anim.setX(finalResetX);
                    coin_anim.setY(prevY);
                    coin_anim.setVisibility(INVISIBLE);
                });
                yanim.start();
                xanim.start();
                // The card view's background must be a TransitionDrawable or this cast throws.
                TransitionDrawable transition = (TransitionDrawable) view.getBackground();
                transition.startTransition(500);
                // Emits 500, the transition length in milliseconds, once per discard.
                emitter.onNext(500);
                transition.reverseTransition(500);
            }
        });
    }

    /**
     * Needs mInterstitial, so createMoPubInterstitial must have run. A loaded interstitial is
     * shown during teardown and destroyed only when dismissed; in every other case it is destroyed
     * at once. The banner is always destroyed.
     */
    public void onDestroy() {
        if (!adShown && mInterstitial.isReady() && !buyingPremium) {
            mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {

                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {

                }

                @Override
                public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {

                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {

                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
                    mInterstitial.destroy();
                }
            });
            mInterstitial.show();
        } else
            mInterstitial.destroy();
        moPubView.destroy();
    }

    /**
     * Replaces the adapter's long-click listener for each subscription, like setUpClickOnAnswers,
     * and emits only the card position.
     */
    public Observable<Integer> longClickAnswers() {
        return Observable.create(emitter ->
                cardsAdapter.setLongClickListener((view, position) -> emitter.onNext(position)));
    }

    /**
     * The edit dialog opens when this method is called, not on subscription, with the cursor after
     * the last character. Submit with text dismisses it and emits the text; submit with an empty
     * field emits "" and keeps it open; the close button dismisses without emitting.
     */
    public Observable<String> changedCardText(String text) {
        Dialog dialog = new Dialog(getContext(),
                android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);
        dialog.setContentView(R.layout.edit_card_then_submit);
        dialog.getWindow().setBackgroundDrawableResource(
                R.drawable.transparent);
        ImageButton exit = dialog.findViewById(R.id.x);
        exit.setOnClickListener(view -> dialog.dismiss());
        EditText card = dialog.findViewById(R.id.card);
        card.setText(text);
        card.setSelection(card.getText().length());
        Button submit = dialog.findViewById(R.id.submit_editted);
        dialog.show();
        return RxView.clicks(submit).map(o -> {
            if (card.getText().length() > 0) {
                String answerToSubmit = card.getText().toString();
                dialog.dismiss();
                return answerToSubmit;
            } else return "";
        });
    }

    /**
     * Unlike onClickSubmit, an empty field gives a single space here. The card must have produced
     * at least one field, or get(0) throws.
     */
    public String getAdditionText() {
        if (additions.get(0).getText().length() > 0)
            return additions.get(0).getText().toString();
        else return " ";
    }

    /**
     * The adapter and layout manager are made on the first call only, so the images map of later
     * calls is ignored. The list then scrolls to the newest answer and the hand and submit button
     * are hidden.
     */
    public void displayAnswers(List<HashMap<String, String>> answers, HashMap<String, String> images) {
        if (adapterAnswersDisplay == null) {
            adapterAnswersDisplay = new CzarAdapter(getContext(), images);
            answersList.setLayoutManager(new NpaLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true));
            answersList.setAdapter(adapterAnswersDisplay);
        }
        adapterAnswersDisplay.swapCards(answers);
        adapterAnswersDisplay.notifyDataSetChanged();
        answersList.setVisibility(VISIBLE);
        int lastPosition = answers.size() - 1;
        answersList.smoothScrollToPosition(lastPosition);
        cards.setVisibility(GONE);
        cardFits.setVisibility(GONE);
        submit.setVisibility(GONE);
    }

    public void doneWaiting() {
        waitingForOthers.setVisibility(INVISIBLE);
        waitingForOthersText.setVisibility(INVISIBLE);
    }

    /**
     * Clearing the recycled pool drops cached row views so every row is built again with the
     * winner mark; requires displayAnswers to have run.
     */
    public void updateAnswersShowWinner(String winnerId, String winnerName) {
        adapterAnswersDisplay.updateWinner(winnerId, winnerName);
        answersList.getRecycledViewPool().clear();
        adapterAnswersDisplay.notifyDataSetChanged();
    }

    /**
     * Same update, then scrolls to the given adapter position.
     */
    public void updateAnswersShowWinner(String winnerId, String winnerName, int position) {
        adapterAnswersDisplay.updateWinner(winnerId, winnerName);
        answersList.getRecycledViewPool().clear();
        adapterAnswersDisplay.notifyDataSetChanged();
        answersList.smoothScrollToPosition(position);
    }

    public void disableClickOnAnswersShown() {
        adapterAnswersDisplay.setClickListener(null);
    }

    /**
     * One listener again: each subscription replaces the answers adapter's click listener, and the
     * adapter must already exist.
     */
    public Observable<Integer> setUpClickOnChosenAnswers() {
        return Observable.create(emitter -> {
            adapterAnswersDisplay.setClickListener((view, position) -> emitter.onNext(position));
        });
    }

    public void hideAnswersList() {
        answersList.setVisibility(INVISIBLE);
    }

    /**
     * On subscription builds and shows a dialog that the back key cannot cancel. It emits
     * "BuyPremium", "Finish" or "PlayAgainWithSamePeople" as buttons are pressed and never
     * completes.
     */
    public Observable<String> showWinnerDialog(Activity activity, String winnerName, boolean showOffer, String price, boolean showCloseButton) {
        return Observable.create(emitter -> {
            winnerDialog = new Dialog(activity,
                    android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
            winnerDialog.getWindow().setBackgroundDrawableResource(
                    R.drawable.transparent);
            winnerDialog.setCancelable(false);

            if (showOffer) {
                winnerDialog.setContentView(R.layout.winner_dialog_offer);
                TextView off = winnerDialog.findViewById(R.id.off);
                // Discount against a fixed 9.99 list price, truncated to whole percent: price
                // "4.99" gives (9.99 - 4.99) * 100 / 9.99 = 50.05, shown as "50%". A price that
                // does not parse throws NumberFormatException inside create, which reaches
                // subscribers as an error.
                double discount = ((9.99 - Double.parseDouble(price)) * 100) / 9.99;
                String disc = ((int) discount) + "%";
                off.setText(disc + getContext().getString(R.string.guaranteed));
                TextView previous = winnerDialog.findViewById(R.id.previous_price);
                TextView buy = winnerDialog.findViewById(R.id.buy);
                buy.setText(price + getContext().getString(R.string.currency_symbol));
                previous.setText("9.99" + getContext().getString(R.string.currency_symbol));
                // Adds the strike-through flag to the existing paint flags so the old price shows
                // crossed out.
                previous.setPaintFlags(previous.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                Button buy_button = winnerDialog.findViewById(R.id.buy_button);
                buy_button.setOnClickListener(v -> {
                    winnerDialog.dismiss();
                    emitter.onNext("BuyPremium");
                });
            } else {
                winnerDialog.setContentView(R.layout.winner_dialog);
                Button close = winnerDialog.findViewById(R.id.close);
                close.setOnClickListener(v -> {
                    winnerDialog.dismiss();
                    emitter.onNext("Finish");
                });
            }
            // Both layouts need a close button. This rebinding replaces the listener set above: it
            // emits "Finish" only when showCloseButton is true, and hides the button otherwise.
            Button close = winnerDialog.findViewById(R.id.close);
            if (showCloseButton) {
                close.setOnClickListener(v -> {
                    winnerDialog.dismiss();
                    emitter.onNext("Finish");
                });
            } else close.setVisibility(GONE);

            Button playAgain = winnerDialog.findViewById(R.id.play_again);
            TextView youAndTheOthers = winnerDialog.findViewById(R.id.waiting_for_others);
            ProgressBar waiting = winnerDialog.findViewById(R.id.waiting);
            // Play again keeps the dialog open and only reveals the waiting spinner and text, so
            // it can emit more than once.
            playAgain.setOnClickListener(view -> {
                waiting.setVisibility(VISIBLE);
                youAndTheOthers.setVisibility(VISIBLE);
                emitter.onNext("PlayAgainWithSamePeople");
            });
            TextView winner = winnerDialog.findViewById(R.id.winner);
            winner.setText(winnerName + getContext().getString(R.string.player_won_the_game_play_again));
            ImageButton no = winnerDialog.findViewById(R.id.no);
            // The no button behaves like close: dismiss, then "Finish".
            no.setOnClickListener(view -> {
                winnerDialog.dismiss();
                emitter.onNext("Finish");
            });
            winnerDialog.show();
        });
    }

    /**
     * Removes the key listener from every current field, undoing the input setup from
     * setUpListenersForGapps.
     */
    public void setAdditionUnclickable() {
        if (additions.size() > 0)
            for (int i = 0; i < additions.size(); i++) {
                EditText editText = additions.get(i);
                editText.setKeyListener(null);
            }
    }

    /**
     * Completes only on the yes button; no or dismissing the dialog leaves the Completable pending
     * with no error.
     */
    public Completable showDialog() {
        return Completable.create(completableEmitter -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(R.string.are_u_sure_exit);

            alert.setPositiveButton(R.string.yes_exit_now, (dialog, whichButton) -> {
                completableEmitter.onComplete();
            });

            alert.setNegativeButton(R.string.no, null);

            alert.show();
        });
    }

    /**
     * Emits "Continue" at once when ads are off, no interstitial is loaded or a purchase is under
     * way; otherwise after the ad is dismissed, when it also starts loading the next one. It never
     * completes.
     */
    public Observable showInterstitial() {
        return Observable.create(emitter -> {
            if (App.ads && mInterstitial.isReady() && !buyingPremium) {
                mInterstitial.setInterstitialAdListener(new MopubInterstitialListener() {
                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
                        mInterstitial.load();
                        emitter.onNext("Continue");
                    }
                });
                mInterstitial.show();
            } else {
                emitter.onNext("Continue");
            }
        });
    }

    public void setBuyingPremium(boolean buyingPremium) {
        this.buyingPremium = buyingPremium;
    }

    public void removeWinnerDialog() {
        winnerDialog.dismiss();
    }

    /**
     * Assumes the view was created with an Activity context; if nothing has focus, the keyboard is
     * left alone.
     */
    public void removeKeyboard() {
        View view = ((Activity) getContext()).getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Compares the chooser's name with the signed-in user's display name, so a user must be signed
     * in. Other players see "<name> is choosing" over the screen, and the chooser sees no overlay.
     */
    public void updateAllSubmitted(String czar) {
        if (!czar.equals(FirebaseAuth.getInstance().getCurrentUser().getDisplayName())) {
            waitingForOthers.setVisibility(VISIBLE);
            waitingForOthersText.setText(czar + getContext().getString(R.string.player_is_choosing_the_winner));
            waitingForOthersText.setVisibility(VISIBLE);
            waitingForOthers.bringToFront();
            waitingForOthersText.bringToFront();
        } else {
            waitingForOthers.setVisibility(INVISIBLE);
            waitingForOthersText.setVisibility(INVISIBLE);
        }
    }

    public void updateWaitingForEverybodyToSubmit() {
        waitingForOthers.setVisibility(VISIBLE);
        waitingForOthersText.setText(R.string.waiting_for_other_players_to_submit);
        waitingForOthersText.setVisibility(VISIBLE);
        waitingForOthers.bringToFront();
        waitingForOthersText.bringToFront();
    }

    public void showEarnCoins() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.you_dont_have_enough));
        // The positive button opens EarnCoins; the negative one just closes the dialog.
        builder.setPositiveButton(getContext().getString(R.string.earn_coins), (dialogInterface, i) -> {
            getContext().startActivity(new Intent(getContext(), EarnCoins.class));
        });
        builder.setNegativeButton(getContext().getString(R.string.i_dont_want_to_earn_coins), null);
        builder.show();
    }

    public void scrollToPointsWinner(int position, String winnerId) {
        // "NO_ID" or a position of -1 means no winner to show, and nothing changes.
        if (!winnerId.equals("NO_ID") && position != -1) {
            Log.v(TAG, "[scrollToPointsWinner] position: " + position + " id: " + winnerId);
            // Marks the winner in the points adapter, rebinds every row, then scrolls the points
            // row to that player.
            playerPointsAdapter.highlightItem(winnerId);
            playerPointsAdapter.notifyDataSetChanged();
            pointsList.smoothScrollToPosition(position);
        }
    }

    /**
     * Returns whatever list the points adapter holds, as last given to setUpPoints or
     * updatePointsChanges.
     */
    public List<UserInRoom> getPlayerAdapterPoints() {
        return playerPointsAdapter.getUsers();
    }
}
