/*
 * Runs one player's live game screen. After the view model loads the game, game-long streams start
 * (coins, presence, connection, departures, −1 uses) and the round loop begins: playRound resets
 * state, shows the card and hand, and runs the submitting countdown, then startPicking runs the
 * czar's countdown. onWinner, fed from the database, ends the round on every device and then
 * starts the next one or calls endGame. After a lost connection, reconnect and resume reload the
 * latest round and call playRound with the seconds that are left.
 */
package com.welvilia.activities.playthegamelive3;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.welvilia.EarnCoins;
import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.activities.playthegamelive3.LiveGameViewModel2.EXIT_STATE;
import com.welvilia.activities.playthegamelive3.customviews.CzarAdapter;
import com.welvilia.activities.playthegamelive3.customviews.FillersAdapter;
import com.welvilia.activities.playthegamelive3.customviews.NpaLinearLayoutManagerLive;
import com.welvilia.activities.playthegamelive3.customviews.PlayerPointsAdapter;
import com.welvilia.app.App;
import com.welvilia.helpers.Constants;
import com.welvilia.helpers.MopubBannerListener;
import com.welvilia.helpers.MopubInterstitialListener;
import com.welvilia.model.Card;
import com.welvilia.model.Round;
import com.welvilia.model.RoundAnswer;
import com.welvilia.model.UserInRoom;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The live game: every player's device runs this screen on the same games3/<id> node. Each round
 * has a czar (isCurrentUserCzar) who judges the answers the others submit. Subscriptions live in
 * three groups: game (until the screen closes), round (cleared when a round starts) and timers
 * (the countdown that is running).
 */
public class GameLive3 extends AppCompatActivity {
    public static String TAG = "GameLive3";

    RecyclerView answersList, cards, pointsList;
    Button submit;
    ProgressBar waitingForOthers;
    TextView waitingForOthersText, seconds, coinsAmount, cardFits, inventory1, inventoryRefresher, internetConnectionError;
    MoPubView moPubView;
    ImageView coinAnim;
    ImageButton report, power_1, powerRefresher;

    /**
     * Holds the game and round state that these methods read and set: submitted, chosen, deleting
     * and the seconds counter.
     */
    private LiveGameViewModel2 vm;
    private final CompositeDisposable game = new CompositeDisposable();
    private final CompositeDisposable round = new CompositeDisposable();
    private final CompositeDisposable timers = new CompositeDisposable();
    private FillersAdapter hand;
    private CzarAdapter answersAdapter;
    private PlayerPointsAdapter points;
    /**
     * The editable blanks of the current sentence, rebuilt by showSentence. Their count decides
     * whether an answer is a single card or one card per blank.
     */
    private List<EditText> blanks = new ArrayList<>();
    private MoPubInterstitial interstitial;
    private Dialog winnerDialog;
    /**
     * The round number as text, used as the database key for that round's answers and winner.
     */
    private String key;
    private String czarName;
    /**
     * The player-one user of the current round. playerLeft compares a leaver with it to tell
     * whether the czar left.
     */
    private UserInRoom czarUser;
    /**
     * picking marks that the picking phase has begun and keeps startPicking from running twice.
     * connected holds the last connection state, so reconnect runs only on a change from off to
     * on. restarting keeps onDestroy from removing this player when the screen reopens itself.
     */
    private boolean czar, picking, connected = true, minusOneArmed, playAgainAsked, restarting;
    /**
     * Counts the rounds this device has judged since the last interstitial.
     */
    private int czarRounds;

    /**
     * Also called on an io thread (GameInitiatorRepository), with an Activity or another Context.
     */
    public static void start(Context context, String gameId, String mode) {
        // Any mode other than "friends" starts a public game. continueAt 0 adds no CONTINUE extra.
        context.startActivity(intent(context, gameId, "friends".equals(mode), 0));
    }

    private static Intent intent(Context context, String gameId, boolean friends, int continueAt) {
        Intent intent = new Intent(context, GameLive3.class).putExtra(Constants.IntentConst.GAME_ID, gameId);
        // The repository tells a friends game by the presence of this extra.
        if (friends) intent.putExtra(Constants.IntentConst.WITH_FRIENDS, true);
        if (continueAt > 0) intent.putExtra(Constants.IntentConst.CONTINUE, continueAt);
        // startActivity from a context that is not an Activity needs NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * A round's additions as the maps CzarAdapter reads; an empty list for null.
     */
    public static List<HashMap<String, String>> mutate(HashMap<String, RoundAnswer> additions) {
        List<HashMap<String, String>> list = new ArrayList<>();
        if (additions == null) return list;
        // The list follows the HashMap's iteration order, not the order in which answers were
        // submitted.
        for (RoundAnswer answer : additions.values()) {
            HashMap<String, String> map = new HashMap<>();
            map.put(CzarAdapter.PLAYER, answer.name);
            map.put(CzarAdapter.WORDS, answer.card);
            map.put(CzarAdapter.ID, answer.userId);
            list.add(map);
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_the_game);
        ButterKnife.bind(this);
        // The factory receives this activity, and ViewModelProvider keeps the same view model
        // across configuration changes.
        vm = new ViewModelProvider(this, new LiveGame3ViewModelFactory(this)).get(LiveGameViewModel2.class);

        points = new PlayerPointsAdapter(this);
        pointsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        pointsList.setAdapter(points);
        hand = new FillersAdapter(this, vm.getDeckIcons());
        cards.setLayoutManager(new NpaLinearLayoutManagerLive(this, LinearLayoutManager.HORIZONTAL, true));
        cards.setAdapter(hand);
        answersAdapter = new CzarAdapter(this, vm.getDeckIcons());
        answersList.setLayoutManager(new NpaLinearLayoutManagerLive(this, LinearLayoutManager.HORIZONTAL, true));
        answersList.setAdapter(answersAdapter);

        // A tap plays the card unchanged; a long press opens an editor before the card is used.
        hand.setClickListener((view, position) -> playCard(position));
        hand.setLongClickListener((view, position) -> editCard(position));
        // Each discard emits the card's position and its view, and the coin animation flies to
        // that view.
        game.add(hand.onDiscardListener().subscribe(pair -> discard(pair.first, pair.second)));
        submit.setOnClickListener(v -> submitTyped());
        report.setOnClickListener(v -> toast(vm.reportCurrentSentence() ? R.string.reported : R.string.you_have_already_voted));
        report.setOnLongClickListener(v -> {
            toast(R.string.click_to_report_bad_cards);
            return true;
        });
        power_1.setOnClickListener(v -> armMinusOne());
        powerRefresher.setOnClickListener(v -> refresh());
        inventory1.setText(String.valueOf(vm.getInventory1()));
        inventoryRefresher.setText(String.valueOf(vm.getInventoryRefresher()));
        internetConnectionError.setVisibility(View.GONE);

        // Nothing else starts until remote config and the game are loaded. Any error shows
        // game_not_found and closes the screen.
        game.add(vm.setUpRemoteConfigAndInitializeGame()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::gameReady, e -> {
                    toast(R.string.game_not_found);
                    finish();
                }));
    }

    private void gameReady() {
        // A game that was stopped while loading starts no streams and no round.
        if (vm.isGameStopped()) return;
        points.updateUsers(vm.getPlayerImages());
        // These subscriptions go into the game group, so clearing round or timers at each round
        // start leaves them running.
        game.add(vm.observeCoinsAmountAndTakeInitialCoins().observeOn(AndroidSchedulers.mainThread()).subscribe(this::showCoins));
        game.add(vm.maintainPresence().subscribe(x -> { }, e -> Log.e(TAG, "presence", e)));
        game.add(vm.monitorInternetConnection().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onConnection));
        game.add(vm.observeNumberOfPlayers().observeOn(AndroidSchedulers.mainThread()).subscribe(p -> playerLeft(p.first, p.second)));
        game.add(vm.monitorMinusOne().observeOn(AndroidSchedulers.mainThread()).subscribe(this::minusOneUsed));
        if (vm.checkShownTutorial()) showTutorial();
        setUpAds();
        startRound();
    }

    /*       ROUNDS       */

    private void startRound() {
        // The order matters: the round data is reset, the counter advanced and the start stamped,
        // so playRound reads the new number as its key.
        vm.resetRoundData();
        vm.plusRound();
        vm.stampRoundStarted();
        playRound(true, true);
    }

    /**
     * fresh: a new round with full timers; otherwise a resumed round, whose timers go on from the
     * seconds updateSecondsRemaining left.
     */
    private void playRound(boolean fresh, boolean submitting) {
        // Clearing first drops the previous round's card, answer, winner and timer streams, so a
        // late event cannot act on the new round.
        round.clear();
        timers.clear();
        key = String.valueOf(vm.getRoundCount());
        // The role is read once per round; the guards and blank() use this cached value.
        czar = vm.isCurrentUserCzar();
        czarName = vm.getCurrentPlayerName();
        // Finds the player-one user. If nothing matches, the previous round's czarUser is kept.
        for (UserInRoom user : vm.getPlayers()) if (vm.playerOneEqualsTo(user)) czarUser = user;
        picking = false;
        // Called only to reset, which throws away any half-collected multi-blank answer.
        vm.getReadyAdditionsAndReset();
        points.highlightItem(GameLiveRepository3.NO_ID);
        answersAdapter.updateWinner(null, null);
        answersAdapter.clearCards();
        answersAdapter.notifyDataSetChanged();
        answersAdapter.setClickListener(null);
        // The hand shows only to a player who is not the czar and has not submitted. After a
        // reconnect in the middle of a round with an answer already in, it stays hidden.
        showHand(!czar && !vm.getSubmitted());
        if (czar) {
            waiting(getString(R.string.you_are_choosing_the_winner_snackbar));
            // Only fresh rounds count toward the interstitial, so a resume does not move it on.
            // With interstitial_at_rounds set to 3, the third judged round shows the ad and sets
            // the count back to 0.
            if (fresh && ++czarRounds >= vm.getInterstitialAtRounds()) {
                czarRounds = 0;
                if (App.ads && interstitial.isReady()) interstitial.show();
            }
        } else waiting(vm.getSubmitted() ? getString(R.string.waiting_for_other_players_to_submit) : null);

        // A fresh round fetches its card; a resumed round reuses the card that is already known.
        if (fresh) round.add(vm.getRoundCard().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCard, e -> Log.e(TAG, "card", e)));
        else showCard(vm.getRoundCardNow());
        // submitting is false when the clock is already past the submitting time, so picking
        // starts right away with the leftover seconds.
        if (submitting) timers.add(countdown(ticks(false, fresh), this::submissionTimeUp));
        else startPicking(false);
        // Both streams are keyed by this round, and the round group removes them when the next
        // round starts.
        round.add(vm.monitorAnswersOthers(key).observeOn(AndroidSchedulers.mainThread()).subscribe(this::showAnswers));
        round.add(vm.waitForTheWinner(key).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onWinner, e -> Log.e(TAG, "winner", e)));
    }

    private void showCard(Card card) {
        showSentence(card.text);
        vm.addToCardsShown(card.text);
        if (!czar && !vm.getSubmitted())
            round.add(vm.getAnswers().observeOn(AndroidSchedulers.mainThread()).subscribe(hand::swapCards, e -> Log.e(TAG, "hand", e)));
    }

    private void showAnswers(List<HashMap<String, String>> answers) {
        answersAdapter.swapCards(answers);
        answersAdapter.notifyDataSetChanged();
        if (!answers.isEmpty()) answersList.smoothScrollToPosition(answers.size() - 1);
        // The czar does not answer, so with 4 players 3 answers end submitting early. The guard in
        // startPicking ignores any later lists.
        if (answers.size() >= vm.getNumberOfPlayers() - 1) startPicking(true);
    }

    private void submissionTimeUp() {
        // A player who has not submitted sends whatever is typed. setFromTimer lets submitAnswer
        // accept even an empty answer.
        if (!czar && !vm.getSubmitted()) {
            vm.setFromTimer(true);
            submitAnswer(typedAnswer());
        }
        startPicking(true);
    }

    /**
     * The czar's picking time: starts once every answer is in or the submitting time is up. When
     * it runs out with no winner, any device marks the round as won by no one.
     */
    private void startPicking(boolean fresh) {
        // Runs only once per round, because both the answers list and the timer can call it.
        if (picking) return;
        picking = true;
        timers.clear();
        // fresh restarts the clock; a resumed round keeps the value that updateSecondsRemaining
        // set.
        if (fresh) vm.resetSecondsRemaining();
        if (czar) {
            waiting(null);
            answersAdapter.setClickListener((view, position) -> pick(position));
        } else waiting(czarName + getString(R.string.player_is_choosing_the_winner));
        // Every device's timer can get here. The chosen flag keeps a device from marking no one
        // after a winner is known or after it has marked already.
        timers.add(countdown(ticks(true, fresh), () -> {
            if (!vm.getChosen()) {
                vm.setChosen(true);
                vm.markRoundWinnerAsNoOne(key);
            }
        }));
    }

    private void pick(int position) {
        // Taps after a choice, and positions outside the list, are ignored.
        if (vm.getChosen() || position < 0 || position >= answersAdapter.getItemCount()) return;
        vm.setChosen(true);
        timers.clear();
        Pair<String, String> player = vm.getPlayerOfAnswer(position);
        // This only writes the point and the winner to the database; the screen changes when
        // onWinner hears the result back.
        vm.addPointToTheWinnerAndSendWinnerToDB(player.first, player.second, key);
    }

    /**
     * Every device, the czar's included, learns the round's winner here.
     */
    private void onWinner(Pair<String, String> winner) {
        // Set on every device, so a picking timer still running on another device cannot mark no
        // one afterwards.
        vm.setChosen(true);
        timers.clear();
        waiting(null);
        showHand(false);
        answersAdapter.setClickListener(null);
        answersAdapter.updateWinner(winner.first, winner.second);
        // The recycled views are dropped so that every row is rebuilt showing the winner.
        answersList.getRecycledViewPool().clear();
        answersAdapter.notifyDataSetChanged();
        toast(winner.second + getString(R.string.won_the_round));
        points.highlightItem(winner.first);
        points.updateUsers(vm.getPlayers());
        int index = vm.getGameUsersIndex(winner.first);
        if (index >= 0) pointsList.smoothScrollToPosition(index);
        // A non-null result means someone has won the whole game, so no next round starts.
        UserInRoom gameWinner = vm.checkWinner();
        if (gameWinner != null) {
            endGame(gameWinner);
            return;
        }
        // The next round starts only after advancing the current player completes, and not at all
        // if the game has stopped in the meantime.
        round.add(vm.plusOneCurrentPlayer().observeOn(AndroidSchedulers.mainThread()).subscribe(x -> {
            answersList.setVisibility(View.INVISIBLE);
            if (!vm.isGameStopped()) startRound();
        }));
    }

    private Observable<Long> ticks(boolean pickingTime, boolean fresh) {
        // A resumed phase with no seconds left emits nothing, so the countdown completes at once
        // and runs its done action.
        if (!fresh && vm.getSeconds() <= 0) return Observable.empty();
        return pickingTime ? vm.waitingWhenOnlyPicking(fresh) : vm.countdownWhenSubmitting(fresh);
    }

    private Disposable countdown(Observable<Long> ticks, Action done) {
        return ticks.observeOn(AndroidSchedulers.mainThread()).subscribe(tick -> {
            // Each tick takes one second off the shared counter; for example, 7 left shows as
            // "07s".
            int left = vm.minusSeconds();
            seconds.setText((left < 10 ? "0" : "") + left + "s");
        }, e -> Log.e(TAG, "timer", e), done);
    }

    /*       ANSWERING       */

    private void playCard(int position) {
        // No card can be played by the czar, after submitting, during a discard, or for a missing
        // position.
        if (czar || vm.getSubmitted() || vm.getDeleting() || position < 0) return;
        // The text is read before exchangeTheCard replaces that slot.
        String card = vm.getCardAt(position);
        vm.exchangeTheCard(position);
        hand.notifyDataSetChanged();
        useCard(card);
    }

    /**
     * A sentence with several blanks takes one card per blank, joined by the repository as
     * "1. X\n2. Y".
     */
    private void useCard(String card) {
        // With no blank or a single blank, the card is the whole answer.
        if (blanks.size() < 2) {
            submitAnswer(card);
            return;
        }
        // Fills the first empty blank on screen. What gets submitted is the additions list
        // collected in the view model.
        for (EditText blank : blanks) {
            if (blank.length() == 0) {
                blank.setText(card);
                break;
            }
        }
        vm.submitWordToAdditions(card);
        // Submits once one card per blank has been collected; a two-blank sentence takes two
        // cards.
        if (vm.hasReadyAdditions(blanks.size())) submitAnswer(vm.getReadyAdditionsAndReset());
    }

    private String typedAnswer() {
        // An empty single blank gives " ", which submitAnswer rejects unless the timer sent it.
        if (blanks.size() < 2) return blanks.isEmpty() || blanks.get(0).length() == 0 ? " " : blanks.get(0).getText().toString();
        // The blanks show the tapped cards too, so the answer is rebuilt from them.
        vm.getReadyAdditionsAndReset();
        // Empty blanks are added too, so each one still takes its numbered place.
        for (EditText blank : blanks) vm.submitWordToAdditions(blank.getText().toString());
        return vm.getReadyAdditionsAndReset();
    }

    private void submitTyped() {
        for (EditText blank : blanks) {
            // A typed submit needs text in every blank.
            if (blank.getText().toString().trim().isEmpty()) {
                toast(R.string.please_fill_in_all_the_fields);
                return;
            }
        }
        submitAnswer(typedAnswer());
    }

    private void submitAnswer(String text) {
        if (czar || vm.getSubmitted()) return;
        // An empty answer is refused when typed by hand but accepted when the timer sends it.
        if (text.trim().isEmpty() && !vm.getFromTimer()) {
            toast(R.string.please_fill_in);
            return;
        }
        vm.setFromTimer(false);
        View focus = getCurrentFocus();
        if (focus != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        // Locks the blanks so the answer already sent cannot be edited on screen.
        for (EditText blank : blanks) blank.setKeyListener(null);
        vm.submit(text, key);
        showHand(false);
        // Once picking has started, the message set for picking stays in place.
        if (!picking) waiting(getString(R.string.waiting_for_other_players_to_submit));
    }

    private void editCard(int position) {
        if (czar || vm.getSubmitted() || vm.getDeleting() || position < 0) return;
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar);
        dialog.setContentView(R.layout.edit_card_then_submit);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        EditText text = dialog.findViewById(R.id.card);
        text.setText(vm.getCardAt(position));
        text.setSelection(text.length());
        dialog.findViewById(R.id.x).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.submit_editted).setOnClickListener(v -> {
            if (text.length() == 0) return;
            dialog.dismiss();
            // Checked again because the player may have submitted while the dialog was open, for
            // example by the timer.
            if (czar || vm.getSubmitted()) return;
            vm.exchangeTheCard(position);
            hand.notifyDataSetChanged();
            useCard(text.getText().toString());
        });
        dialog.show();
    }

    /**
     * Discarding costs 10 coins; the card is replaced half a second later.
     */
    private void discard(int position, View card) {
        if (czar || vm.getSubmitted() || vm.getDeleting() || position < 0) return;
        // This local check only avoids a pointless request; minusCoins reports below whether the
        // coins were really taken.
        if (!vm.hasEnoughCoinsToDiscard()) {
            toast(R.string.you_dont_have_enough);
            return;
        }
        // deleting blocks plays, edits and further discards until the new card arrives or the
        // exchange fails.
        vm.setDeleting(true);
        // take(1) acts on the first result only.
        round.add(vm.minusCoins(10).take(1).observeOn(AndroidSchedulers.mainThread()).subscribe(paid -> {
            if (!paid) {
                vm.setDeleting(false);
                toast(R.string.you_dont_have_enough);
                return;
            }
            flyCoin(card);
            round.add(vm.exchangeTheCardAfterHalfASecond(position).observeOn(AndroidSchedulers.mainThread()).subscribe(newHand -> {
                hand.swapCards(newHand);
                vm.setDeleting(false);
            }, e -> vm.setDeleting(false)));
        }));
    }

    private void flyCoin(View card) {
        coinAnim.setVisibility(View.VISIBLE);
        coinAnim.bringToFront();
        // A card with a transition background fades over 500 ms and fades back once the coin
        // lands.
        if (card.getBackground() instanceof TransitionDrawable) ((TransitionDrawable) card.getBackground()).startTransition(500);
        // Aims the coin at the card's horizontal centre in screen-layout coordinates, taken as the
        // list's position plus the card's position inside the list.
        coinAnim.animate().x(cards.getX() + card.getX() + card.getWidth() / 2f).y(cards.getY() + card.getY()).setDuration(500)
                .withEndAction(() -> {
                    coinAnim.setVisibility(View.INVISIBLE);
                    // Resetting the translation puts the coin back at its layout spot for the next
                    // flight.
                    coinAnim.setTranslationX(0);
                    coinAnim.setTranslationY(0);
                    if (card.getBackground() instanceof TransitionDrawable) ((TransitionDrawable) card.getBackground()).reverseTransition(500);
                }).start();
    }

    /*       POWER-UPS       */

    private void refresh() {
        // Inventory is checked before the role, so even a czar with no refreshers sees this
        // message.
        if (vm.getInventoryRefresher() <= 0) {
            toast(R.string.you_dont_have_any_refresher);
            return;
        }
        if (czar || vm.getSubmitted() || hand.getItemCount() == 0) return;
        toast(R.string.cards_refreshed);
        // Flashes the hand's background from the dark primary colour to transparent over 250 ms.
        ValueAnimator flash = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.colorPrimaryDark), Color.TRANSPARENT);
        flash.setDuration(250);
        flash.addUpdateListener(a -> cards.setBackgroundColor((Integer) a.getAnimatedValue()));
        flash.start();
        hand.swapCards(vm.refreshCards());
        // The refresher is deducted only after the hand has been replaced.
        inventoryRefresher.setText(String.valueOf(vm.minusRefresher()));
    }

    /**
     * The next tap on a player in the points list spends a −1 on them. The point itself is taken
     * by every device when monitorMinusOne reports the use.
     */
    private void armMinusOne() {
        if (!vm.hasMinusOne()) {
            toast(R.string.you_dont_have_any_1);
            return;
        }
        toast(R.string.click_on_the_players_name);
        // A second tap while armed only repeats the hint, so only one player listener is pending
        // at a time.
        if (minusOneArmed) return;
        minusOneArmed = true;
        // Only the first tap on a player is used. minus1Player reports whether the −1 was applied;
        // when it was not, the player needs a point first.
        game.add(points.getOnClickListener().take(1)
                .flatMap(user -> vm.minus1Player(user.id).take(1))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(used -> {
                    minusOneArmed = false;
                    if (used) inventory1.setText(String.valueOf(vm.getInventory1()));
                    else toast(R.string.player_needs_to_have_one_point);
                }));
    }

    private void minusOneUsed(Pair<String, String> use) {
        // The first value is shown as the name of whoever used the −1, and the second is the
        // target's id. A target no longer in the game is ignored.
        if (vm.getGameUsersIndex(use.second) < 0) return;
        vm.minusOnePointPlayer(use.second);
        points.updateUsers(vm.getPlayers());
        toast(use.first + getString(R.string.activated_1));
    }

    /*       PLAYERS, CONNECTION       */

    private void playerLeft(int playersLeft, UserInRoom user) {
        toast(user.name + getString(R.string.live_player_left));
        points.updateUsers(vm.getPlayers());
        vm.updatePlayerNumber(playersLeft);
        if (vm.isGameFinished()) return;
        // Fewer than 3 players left ends the game. Otherwise it matters whether the leaver was
        // this round's player one; for example, 4 players going to 2 ends the game.
        EXIT_STATE state = playersLeft < 3 ? EXIT_STATE.NOT_ENOUGH_PLAYERS
                : user.equals(czarUser) ? EXIT_STATE.PLAYER_ONE_LEFT : EXIT_STATE.NON_PLAYER_ONE_LEFT;
        switch (state) {
            case NOT_ENOUGH_PLAYERS:
                round.clear();
                timers.clear();
                // The entry fee of a live game goes back when it cannot go on.
                if (!vm.isGameWithFriends() && !App.freeGames && vm.getCoinsAmount() >= 0) vm.giveBackCoins();
                toast(R.string.not_enough_players);
                finish();
                break;
            case PLAYER_ONE_LEFT:
                // With the czar gone nobody can pick, so the round is closed as won by no one and
                // onWinner moves the game on.
                vm.resetAnswers();
                if (!vm.getChosen()) {
                    vm.setChosen(true);
                    vm.markRoundWinnerAsNoOne(key);
                }
                break;
            default:
                // Removes the leaver's answer and trims the list to the players who remain. If
                // everyone else has answered, picking starts.
                vm.removeAnswerFromUser(user);
                HashMap<String, UserInRoom> players = new HashMap<>();
                for (UserInRoom player : vm.getPlayers()) players.put(player.id, player);
                answersAdapter.removeIfNotContained(players);
                int answers = answersAdapter.getItemCount();
                if (answers > 0 && answers >= vm.getNumberOfPlayers() - 1) startPicking(true);
        }
    }

    private void onConnection(boolean on) {
        internetConnectionError.setVisibility(on ? View.GONE : View.VISIBLE);
        // Only a change from off to on reconnects. connected starts out true, so a first report of
        // on does nothing.
        if (on && !connected) reconnect();
        connected = on;
    }

    /**
     * After a lost connection: leaves if another device removed this player, otherwise reloads
     * the players and the latest round and resumes it where the clock says it is.
     */
    private void reconnect() {
        game.add(vm.isUserDeleted().observeOn(AndroidSchedulers.mainThread()).subscribe(deleted -> {
            if (deleted) {
                toast(R.string.live_removed_from_game);
                finish();
                return;
            }
            // Shows the names of players who left while offline, reloads the game data and then
            // finds the latest round. Any error closes the screen.
            game.add(vm.getPlayersGone().take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(gone -> {
                        if (!gone.isEmpty()) toast(gone + getString(R.string.live_player_left));
                    })
                    .flatMap(gone -> vm.updateGameData().take(1))
                    .flatMapSingle(users -> vm.findLatestRound())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(latest -> resume(latest.first, latest.second), e -> finish()));
        }, e -> Log.e(TAG, "reconnect", e)));
    }

    private void resume(Round latest, boolean changed) {
        if (vm.isGameFinished()) return;
        // changed means the round moved on while offline, so the per-round flags start clean.
        if (changed) {
            vm.setChosen(false);
            vm.setDeleting(false);
        }
        // Works out submitted again from whether this user's id is among the round's additions.
        vm.setSubmitted(latest.additions != null && latest.additions.containsKey(vm.getUserId()));
        boolean submitting = vm.updateSecondsRemaining(latest) == GameLiveRepository3.STILL_SUBMITTING;
        points.updateUsers(vm.getPlayers());
        playRound(false, submitting);
    }

    /*       END OF THE GAME       */

    private void endGame(UserInRoom winner) {
        // Marked finished first, so playerLeft and resume stop acting on the game.
        vm.setGameFinished();
        round.clear();
        timers.clear();
        // Only the winner's device pays the win coins and counts a win.
        if (vm.userIdEqualsTo(winner.id)) {
            game.add(vm.addWinCoins().observeOn(AndroidSchedulers.mainThread()).subscribe(coins ->
                    toast(getString(R.string.congratulations_you_received) + coins + getString(R.string.coins_) + "!"),
                    e -> Log.e(TAG, "coins", e)));
            game.add(vm.increaseWins().subscribe(x -> { }, e -> Log.e(TAG, "wins", e)));
        }
        winnerDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        winnerDialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        // Cannot be cancelled, so the player has to close, say no or play again.
        winnerDialog.setCancelable(false);
        winnerDialog.setContentView(R.layout.winner_dialog);
        ((TextView) winnerDialog.findViewById(R.id.winner)).setText(winner.name + getString(R.string.player_won_the_game_play_again));
        Button close = winnerDialog.findViewById(R.id.close);
        if (vm.shouldShowCloseButton()) close.setOnClickListener(v -> finish());
        else close.setVisibility(View.GONE);
        winnerDialog.findViewById(R.id.no).setOnClickListener(v -> finish());
        winnerDialog.findViewById(R.id.play_again).setOnClickListener(v -> playAgain());
        winnerDialog.show();
    }

    /**
     * Once every player left in the game has chosen to play again (at least 3), the rounds are
     * removed and this screen reopens with the card order continuing where it stopped.
     */
    private void playAgain() {
        if (playAgainAsked) return;
        // A paid public game needs at least 50 coins for another entry; a player with fewer is
        // offered EarnCoins.
        if (!vm.isGameWithFriends() && !App.freeGames && vm.getTakenCoins() && vm.getCoinsAmount() < 50) {
            new AlertDialog.Builder(this).setTitle(R.string.you_dont_have_enough)
                    .setPositiveButton(R.string.earn_coins, (d, w) -> startActivity(new Intent(this, EarnCoins.class)))
                    .setNegativeButton(R.string.i_dont_want_to_earn_coins, null).show();
            return;
        }
        playAgainAsked = true;
        winnerDialog.findViewById(R.id.waiting).setVisibility(View.VISIBLE);
        winnerDialog.findViewById(R.id.waiting_for_others).setVisibility(View.VISIBLE);
        vm.setMyStatusToPlayAgain();
        // When the first value is false, too few players stayed, so the game is removed. Otherwise
        // the second value goes to reinitiateGame.
        game.add(vm.monitorStatusesUntillAllPlayAgainOrGone().observeOn(AndroidSchedulers.mainThread()).subscribe(all -> {
            if (!all.first) {
                vm.removeGame();
                toast(R.string.not_enough_players);
                finish();
                return;
            }
            vm.logRestartTheGame();
            game.add(vm.reinitiateGame(all.second).subscribe(() -> {
                // Set before finish so that onDestroy keeps this player in the game.
                restarting = true;
                // CONTINUE adds up: a screen opened at 5 that ran 7 rounds reopens at 12, so the
                // card order carries on.
                startActivity(intent(this, vm.getGameKey(), vm.isGameWithFriends(),
                        getIntent().getIntExtra(Constants.IntentConst.CONTINUE, 0) + vm.getRoundCount()));
                finish();
            }));
        }, e -> Log.e(TAG, "play again", e)));
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this).setTitle(R.string.are_u_sure_exit)
                .setPositiveButton(R.string.yes_exit_now, (d, w) -> {
                    // Runs only after the exit is confirmed. The round and timer streams stop
                    // before the screen closes.
                    vm.onBackPressed();
                    round.clear();
                    timers.clear();
                    finish();
                })
                .setNegativeButton(R.string.no, null).show();
    }

    @Override
    protected void onDestroy() {
        round.clear();
        timers.clear();
        game.clear();
        if (winnerDialog != null) winnerDialog.dismiss();
        if (interstitial != null) interstitial.destroy();
        if (moPubView != null) moPubView.destroy();
        // Leaving removes this player from the game; a restart keeps them in it.
        if (vm != null && vm.getGameKey() != null && !restarting) vm.onDestroy();
        super.onDestroy();
    }

    /*       VIEWS       */

    private void showHand(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        cards.setVisibility(visibility);
        cardFits.setVisibility(visibility);
        // Submit also needs the loading_submit resource to be true for this configuration.
        submit.setVisibility(show && getResources().getBoolean(R.bool.loading_submit) ? View.VISIBLE : View.GONE);
        // The hand and the answers share a space: one shows while the other is hidden but keeps
        // its room.
        answersList.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    private void waiting(String text) {
        // null hides both the spinner and the text.
        int visibility = text == null ? View.INVISIBLE : View.VISIBLE;
        waitingForOthers.setVisibility(visibility);
        waitingForOthersText.setVisibility(visibility);
        if (text == null) return;
        waitingForOthersText.setText(text);
        waitingForOthers.bringToFront();
        waitingForOthersText.bringToFront();
    }

    /**
     * Lays the sentence out in rows that wrap at the screen width; each "*" becomes a blank that
     * a player can type into.
     */
    private void showSentence(String text) {
        // A new list, so the blanks of the previous sentence are no longer counted.
        blanks = new ArrayList<>();
        LinearLayout layout = findViewById(R.id.text_layout);
        layout.removeAllViews();
        List<String> words = new ArrayList<>(Arrays.asList(text.split(" ")));
        // For right-to-left layouts the word order is reversed, then laid out in the same way.
        if (getResources().getBoolean(R.bool.is_right_to_left)) Collections.reverse(words);
        // The row width limit is the screen width minus 20 dp and another 20 pixels.
        int limit = getResources().getDisplayMetrics().widthPixels - Utills.convertDpToPixel(this, 20) - 20;
        // setTextSize takes scaled units, so the pixel dimension is converted back to dp first.
        float size = Utills.convertPixelsToDp(this, getResources().getDimension(R.dimen.card_text_size));
        LinearLayout row = null;
        int width = 0;
        for (String word : words) {
            TextView view;
            if (word.equals("*")) {
                view = blank();
            } else {
                view = new TextView(this);
                view.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                view.setText(word + " ");
                view.setPadding(2, 1, 2, 1);
            }
            view.setTextSize(size);
            // measure(0, 0) is an unspecified measure that gives the natural width, and 20 pixels
            // of margin are added for each word.
            view.measure(0, 0);
            int wordWidth = view.getMeasuredWidth() + 20;
            // Starts a new row when this word would reach the limit: with a limit of 1000 and a
            // row at 950, an 80-pixel word goes on a new row. A word wider than the limit still
            // gets its own row.
            if (row == null || width + wordWidth >= limit) {
                row = new LinearLayout(this);
                row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                layout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                width = 0;
            }
            row.addView(view);
            width += wordWidth;
        }
    }

    private EditText blank() {
        EditText blank = new EditText(this);
        blank.setMinEms(5);
        blank.setPadding(10, 5, 10, 10);
        // Blanks are read-only for the czar and after submitting; only the czar gets a hint when
        // tapping one.
        if (czar || vm.getSubmitted()) {
            blank.setKeyListener(null);
            if (czar) blank.setOnClickListener(v -> toast(R.string.you_are_choosing_the_winner_snackbar));
        } else {
            blank.setInputType(InputType.TYPE_CLASS_TEXT);
            blank.setMaxLines(1);
            blank.setImeOptions(EditorInfo.IME_ACTION_DONE);
            blank.setImeActionLabel(getString(R.string.submit), EditorInfo.IME_ACTION_DONE);
            blank.setOnEditorActionListener((v, action, event) -> {
                // Returning false lets the default Done handling run as well.
                if (action == EditorInfo.IME_ACTION_DONE) submitTyped();
                return false;
            });
        }
        blanks.add(blank);
        return blank;
    }

    private void showCoins(int coins) {
        // Pulses the coins to 10% larger for 200 ms and back, once.
        ScaleAnimation scale = new ScaleAnimation(1f, 1.1f, 1f, 1.1f);
        scale.setDuration(200);
        scale.setRepeatMode(Animation.REVERSE);
        scale.setRepeatCount(1);
        coinsAmount.startAnimation(scale);
        coinsAmount.setText(String.valueOf(coins));
    }

    private void showTutorial() {
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.setContentView(R.layout.tutorial);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.findViewById(R.id.close).setOnClickListener(v -> {
            // The tutorial counts as shown only when closed with its button.
            vm.markTutorialShown();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * The banner, and the interstitial that czar rounds show every interstitial_at_rounds.
     */
    private void setUpAds() {
        HashMap<String, Object> extras = vm.getMoPubLocalExtras();
        // Keywords come from the extras; for example, age 25 and gender male give
        // "m_age:25,m_gender:male".
        String keywords = "m_age:" + extras.get("age") + ",m_gender:" + extras.get("gender");
        interstitial = new MoPubInterstitial(this, getString(R.string.mopub_interstitial_ad_unit));
        interstitial.setLocalExtras(extras);
        interstitial.setKeywords(keywords);
        interstitial.setInterstitialAdListener(new MopubInterstitialListener() {
            @Override
            public void onInterstitialDismissed(MoPubInterstitial ad) {
                // A dismissed interstitial loads the next one at once, so it is ready for a later
                // czar round.
                ad.load();
            }
        });
        // The interstitial exists either way and onDestroy destroys it. With ads off it is never
        // loaded and the banner is hidden.
        if (!App.ads) {
            moPubView.setVisibility(View.GONE);
            return;
        }
        interstitial.load();
        moPubView.setAdUnitId(getString(R.string.mo_pub_banner_unit_id));
        moPubView.setKeywords(keywords);
        moPubView.setLocalExtras(extras);
        moPubView.setBannerAdListener(new MopubBannerListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                moPubView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                moPubView.setVisibility(View.GONE);
            }
        });
        moPubView.loadAd();
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void toast(int text) {
        toast(getString(text));
    }
}
