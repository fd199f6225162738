/*
 * Plays the bot game screen end to end. open() seats me and two bots, has Game.start build the
 * launch intent, and starts Game with it. The tests then drive the screen through its views, and
 * the helpers read the hand, submitted answers, points list, dialogs and toasts back out of the
 * view tree. Rounds, judging and timeouts only move when a test advances the Rx clock and idles
 * the main looper, so they happen in a fixed order. Coins, wins and power-ups are checked in
 * Firestore through TestSupport, and a few tests call the card loader and the repository directly.
 */
package com.welvilia.activities.playthegame;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Rules;
import com.welvilia.R;
import com.welvilia.TestSupport;
import com.welvilia.Utills;
import com.welvilia.activities.playthegame.mvp.GameRepository;
import com.welvilia.app.repository.ContentLoadImpl;
import com.welvilia.model.Card;
import com.welvilia.model.User;
import com.welvilia.model.UserInRoom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static com.welvilia.TestSupport.await;
import static com.welvilia.TestSupport.firestoreUser;
import static com.welvilia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game against two bots, opened as GameInitiatorActivity opens it. Game time is the test's:
 * Rx timers run on a TestScheduler and the bots' Handler posts on the paused main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1400dp-h900dp")
public class BotGameTest {
    /**
     * The two bots open() seats after me; tests check that a round's or game's winner is one of
     * these names.
     */
    private static final String[] BOTS = {"Robo Rita", "Sir Beep"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Installed as RxJava's computation scheduler in setUp, so timers on it fire only when a test
     * advances it.
     */
    private final TestScheduler clock = new TestScheduler();
    private ActivityController<Game> controller;
    private Game game;
    private User me;

    @Before
    public void setUp() {
        TestSupport.reset();
        // The handler is set before any game opens, so every computation timer the game creates
        // uses this clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        me = TestSupport.signIn("Ana", 100);
        // Marking the tutorial as seen keeps its dialog from opening over the game, except in the
        // test that clears the flag.
        prefs("TUTORIAL").edit().putBoolean("TUTORIAL", true).apply();
    }

    @After
    public void tearDown() {
        // The game is destroyed unless a test already did it, and resetting the Rx plugins keeps
        // this clock and any error handler out of the next test.
        if (controller != null && !game.isDestroyed()) controller.pause().stop().destroy();
        RxJavaPlugins.reset();
    }

    @Test
    public void answerByTappingACardThenABotJudges() {
        open(5);
        String card = hand().get(0);
        // Tapping the first card of the hand submits it as my answer.
        holder(R.id.cards, 0).performClick();
        assertTrue(answers().contains(card));
        // The bots then play and judge; the toast names the round's winner, who now has exactly
        // one point.
        playUntil(() -> toast().endsWith(" won the round!"));
        assertEquals(1, points(toast().replace(" won the round!", "")));
    }

    @Test
    public void answerByTypingIntoTheBlank() {
        open(5);
        // Submitting the empty blank is refused with a toast and no answer.
        blank().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Please fill in the text", toast());

        blank().setText("a purple giraffe");
        blank().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(answers().contains("a purple giraffe"));
        // The judging bot decides before the other bot has answered, so mine is the only answer.
        clock.advanceTimeBy(25, TimeUnit.SECONDS);
        // Idling runs what the fired timers posted to the main looper, including the round's
        // result.
        ShadowLooper.idleMainLooper();
        assertEquals("Ana won the round!", toast());
        assertEquals(1, points("Ana"));
    }

    @Test
    public void answerByEditingACard() {
        open(5);
        // A long press opens the edit dialog prefilled with that card's text.
        holder(R.id.cards, 0).performLongClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText field = edit.findViewById(R.id.card);
        assertEquals(hand().get(0), field.getText().toString());
        field.setText("");
        // An empty edit is refused: the dialog stays open and nothing is submitted.
        edit.findViewById(R.id.submit_editted).performClick();
        assertTrue(edit.isShowing());
        assertTrue(answers().isEmpty());
        field.setText("my own card");
        edit.findViewById(R.id.submit_editted).performClick();
        assertFalse(edit.isShowing());
        assertTrue(answers().contains("my own card"));
    }

    @Test
    public void whenTheTimerEndsABotWinsAndTheGameEndsWithoutCoinsToPlayAgain() {
        // 60 coins leave 10 after the 50-coin entry fee, too few to pay for another game.
        await(user().update("coins", 60));
        open(1);
        // With one point to win, the first round a bot wins also ends the game and opens the
        // winner dialog.
        playUntil(() -> winnerDialog() != null);
        String bot = toast().replace(" won the round!", "");
        assertTrue(Arrays.asList(BOTS).contains(bot));
        assertEquals(bot + " won the game! Play again?", ((TextView) winnerDialog().findViewById(R.id.winner)).getText().toString());

        winnerDialog().findViewById(R.id.play_again).performClick();
        // Playing again needs the fee, so with 10 coins it is refused and the dialog stays for the
        // No button.
        assertEquals("You don't have enough coins", toast());
        winnerDialog().findViewById(R.id.no).performClick();
        assertTrue(game.isFinishing());
        assertEquals(10, firestoreUser(me.uid).coins);
    }

    @Test
    public void winningTheGamePaysCoinsAndAWinThenPlayAgain() {
        open(1);
        blank().setText("a purple giraffe");
        game.findViewById(R.id.submit).performClick();
        clock.advanceTimeBy(25, TimeUnit.SECONDS); // the judge picks before the other bot answers
        waitUntil(() -> firestoreUser(me.uid).wins == 1);
        // Winning pays 60 coins: 100 less the 50 fee is 50, plus 60 makes 110.
        assertEquals(50 + 60, firestoreUser(me.uid).coins);
        assertTrue(ShadowToast.showedToast("Congratulations! You received 60 coins"));
        Dialog dialog = winnerDialog();
        assertEquals("Ana won the game! Play again?", ((TextView) dialog.findViewById(R.id.winner)).getText().toString());

        dialog.findViewById(R.id.play_again).performClick();
        playUntil(() -> !dialog.isShowing());
        // Playing again takes the fee once more, 110 - 50 = 60, and the points start again from 0.
        assertEquals(110 - 50, firestoreUser(me.uid).coins);
        assertEquals(0, points("Ana"));
    }

    @Test
    public void aRoundDecidedOnMyAnswerIsScoredOnceWhenTheOtherBotAnswersToo() {
        open(5);
        blank().setText("a purple giraffe");
        blank().onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idling the looper 25 seconds lets the other bot's Handler post its answer while the Rx
        // clock stands still, so both answers are in before the judge decides.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertEquals(2, answers().size());
        clock.advanceTimeBy(25, TimeUnit.SECONDS); // both choosing waits end together
        ShadowLooper.idleMainLooper();
        // The round is scored once even though it was decided on my answer and the other bot
        // answered as well, so one point in total.
        assertEquals(1, totalPoints());
    }

    @Test
    public void winningWhenMyProfileIsRefusedShowsTheWinner() {
        List<Throwable> crashes = new ArrayList<>();
        // Errors RxJava cannot deliver are collected here instead of crashing, so the test can
        // check none arise when the profile write is refused.
        RxJavaPlugins.setErrorHandler(crashes::add);
        open(1);
        blank().setText("a purple giraffe");
        game.findViewById(R.id.submit).performClick();
        // Denying my profile after submitting makes the Firestore write for the win fail.
        Rules.deny("users/" + me.uid);
        clock.advanceTimeBy(25, TimeUnit.SECONDS);
        waitUntil(() -> winnerDialog() != null);
        TestSupport.settle();
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void recordingAWinEndsWhenMyProfileIsMissingOrRefused() {
        open(5);
        // An id with no profile gives increaseWins nothing to update; the stream must still end
        // without emitting.
        Utills.setMyId(app, "nobody");
        TestObserver<String> missing = new GameRepository(game).increaseWins().test();
        Utills.setMyId(app, me.uid);
        TestObserver<String> refused = new GameRepository(game).increaseWins().test();
        Rules.deny("users/" + me.uid); // after the read, before the update
        // Both streams must end, by error or by completion, and neither may emit a value.
        waitUntil(() -> missing.isTerminated() && refused.isTerminated());
        missing.assertNoValues();
        refused.assertNoValues();
    }

    @Test
    public void judgeARoundByTappingTheWinnerAfterRoundsDecidedBeforeEveryBotAnswered() {
        // Nine points to win keep the game going while the judge's turn passes round to me.
        open(9);
        // Each round a bot judges is decided on my answer, before the other bot has answered.
        while (visible(R.id.cards)) {
            blank().setText("a purple giraffe");
            blank().onEditorAction(EditorInfo.IME_ACTION_DONE);
            clock.advanceTimeBy(25, TimeUnit.SECONDS);
            waitUntil(() -> toast().endsWith(" won the round!"));
            clock.advanceTimeBy(2, TimeUnit.SECONDS);
            waitUntil(() -> visible(R.id.cards) || visible(R.id.waitForOthers));
        }
        playUntil(() -> ShadowToast.showedToast("Ana is choosing the winner"));
        int before = totalPoints();
        // Ten seconds on both clocks let every bot answer, so two answers are listed, one from
        // each bot.
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // every bot of this round has answered
        assertEquals(2, answers().size());
        // Tapping the first submitted answer picks it; its author must be a bot, and exactly one
        // point is added in total.
        holder(R.id.answers_submitted, 0).performClick();
        ShadowLooper.idleMainLooper();
        String winner = toast().replace(" won the round!", "");
        assertTrue(Arrays.asList(BOTS).contains(winner));
        assertEquals(before + 1, totalPoints());
    }

    @Test
    public void judgeARoundNoOneWinsAtTimeout() {
        open(9);
        playUntil(() -> ShadowToast.showedToast("Ana is choosing the winner"));
        int before = totalPoints();
        // Without my pick the round times out and no one gains a point.
        playUntil(() -> toast().equals("No one won the round!"));
        assertEquals(before, totalPoints());
    }

    @Test
    public void minusOnePowerUpTakesAPointFromAPlayer() {
        // The -1 power-up is counted both in the INVENTORY preferences and in the profile's power1
        // field; both start at 1.
        prefs("INVENTORY").edit().putInt("-1", 1).apply();
        await(user().update("power1", 1));
        open(5);
        playUntil(() -> toast().endsWith(" won the round!"));
        String bot = toast().replace(" won the round!", "");

        // The first tap arms the power-up; the tap on a player's row then spends it on that
        // player.
        game.findViewById(R.id.power_1).performClick();
        assertEquals("Click on a player's name to take away a point", toast());
        row(bot).performClick();
        assertEquals("Ana used -1!", toast());
        // The bot that won the round had one point, so losing one leaves 0.
        assertEquals(0, points(bot));
        assertEquals("0", text(R.id.inventory_1));
        // The default -9 would show if the key were removed; 0 means the count was decremented and
        // kept.
        assertEquals(0, prefs("INVENTORY").getInt("-1", -9));
        waitUntil(() -> firestoreUser(me.uid).power1 == 0);

        game.findViewById(R.id.power_1).performClick();
        assertEquals("You don't have any -1 power-ups", toast());
    }

    @Test
    public void refresherDealsANewHand() {
        prefs("INVENTORY").edit().putInt("Refresher", 1).apply();
        await(user().update("powerRefresher", 1));
        open(5);
        List<String> old = hand();
        game.findViewById(R.id.power_refresher).performClick();
        assertEquals("Cards refreshed!", toast());
        assertNotEquals(old, hand());
        assertEquals("0", text(R.id.inventory_refresher));
        assertEquals(0, prefs("INVENTORY").getInt("Refresher", -9));
        waitUntil(() -> firestoreUser(me.uid).powerRefresher == 0);

        game.findViewById(R.id.power_refresher).performClick();
        assertEquals("You don't have any Refreshers", toast());
    }

    @Test
    public void discardACardForTenCoins() {
        open(5);
        String card = hand().get(0);
        // Discarding costs 10 coins: the 50 left after the fee become 40, both on screen and in
        // the profile.
        holder(R.id.cards, 0).findViewById(R.id.discard).performClick();
        waitUntil(() -> text(R.id.coins_amount).equals("40"));
        assertEquals(40, firestoreUser(me.uid).coins);
        // The replacement card arrives on a one-second Rx timer.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertNotEquals(card, hand().get(0));

        // Coins spent on another phone: too few left for the next discard.
        await(user().update("coins", 5));
        waitUntil(() -> text(R.id.coins_amount).equals("5"));
        holder(R.id.cards, 1).findViewById(R.id.discard).performClick();
        // With 5 coins the discard is refused and the stored coins stay at 5.
        waitUntil(() -> toast().equals("You don't have enough coins"));
        assertEquals(5, firestoreUser(me.uid).coins);
    }

    @Test
    public void reportTheShownSentenceOnce() {
        // With LAST_CARD at 1 the shown sentence is the card stored under id 2, whose reports
        // field reports() reads.
        prefs("LAST_CARD").edit().putInt("LAST_CARD", 1).commit();
        open(5);
        assertTrue(shows(game.findViewById(R.id.text_layout), "wedding. "));
        View report = game.findViewById(R.id.report);
        report.performLongClick();
        // A long press only explains the button and reports nothing.
        assertEquals("Click to report bad cards", toast());
        report.performClick();
        assertEquals("Reported. Thank you!", toast());
        waitUntil(() -> reports() == 1);
        // A second report is refused on the screen; settling then shows that no second increment
        // is written.
        report.performClick();
        assertEquals("You have already voted", toast());
        TestSupport.settle();
        assertEquals(1, reports());
    }

    @Test
    public void sentenceCardsAreReportedByIdAndComeRoundAgain() throws Exception {
        prefs("LAST_CARD").edit().putInt("LAST_CARD", 1).commit();
        // The loader is used directly; with LAST_CARD at 1 the first card it deals is card 2.
        ContentLoadImpl cards = new ContentLoadImpl(app, true);
        TestObserver<List<Card>> loaded = cards.loadCards().test();
        waitUntil(() -> loaded.valueCount() == 1);
        cards.findCardAndSetCardFields();
        cards.reportCurrentSentence();
        cards.findCardAndSetCardFields(); // the next card comes before the report's read ends
        // another player's report of the same card is stored meanwhile
        FirebaseFirestore.getInstance().collection("en").document("cards").collection("list").document("2").update("reports", 1);
        TestSupport.settle();
        // 2 shows that the report reached card 2 by its id although the next card was already
        // dealt, and that it added to the other player's report instead of overwriting it.
        assertEquals(2, reports());

        // Dealing all 30 cards, then one more, off the main thread: a card that loops for ever fails.
        Future<Pair<Integer, String>> again = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }).submit(() -> {
            // Two deals above plus these 28 make 30, the whole deck; the 31st deal comes round to
            // card 2 again.
            for (int i = 0; i < 28; i++) cards.findCardAndSetCardFields();
            return cards.findCardAndSetCardFields();
        });
        assertEquals(2, (int) again.get(5, TimeUnit.SECONDS).first);

        // Without needed suggestions a card without them is dealt.
        await(FirebaseFirestore.getInstance().collection("en").document("cards").collection("list").document("31")
                .set(new Card("A card without suggestions * .", null, 0)));
        // LAST_CARD at 29 and the card at index 29 marked as shown leave the new card 31 as the
        // next one the plain loader deals.
        prefs("LAST_CARD").edit().putInt("LAST_CARD", 29).commit();
        ContentLoadImpl plain = new ContentLoadImpl(app, false);
        TestObserver<List<Card>> all = plain.loadCards().test();
        waitUntil(() -> all.valueCount() == 1);
        plain.addToCardsShown(all.values().get(0).get(29).text);
        assertEquals(31, (int) plain.findCardAndSetCardFields().first);
    }

    @Test
    public void aClosedGameNoLongerWatchesMyCoins() {
        open(5);
        // After destroy a coins change must not be logged by the repository, so the game no longer
        // listens to my profile.
        controller.pause().stop().destroy();
        await(user().update("coins", 70));
        TestSupport.settle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GameRepository.TAG)) assertNotEquals("Coins: 70", item.msg);
    }

    @Test
    public void entryFeeIsTakenOnTheFirstCoinsSnapshot() {
        open(5);
        // Opening takes the 50-coin fee once: 100 becomes 50.
        assertEquals(50, firestoreUser(me.uid).coins);
        assertEquals("50", text(R.id.coins_amount));
    }

    @Test
    public void backAsksBeforeLeaving() {
        open(5);
        game.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Negative keeps the game running; positive, below, leaves it.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(confirm.isShowing());
        assertFalse(game.isFinishing());
        game.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(game.isFinishing());
    }

    @Test
    public void inTheBackgroundANotificationReopensTheGame() throws Exception {
        open(5);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Pausing shows a toast and posts a notification under id 1000.
        controller.pause();
        assertEquals("The game is still active", toast());
        Notification notification = shadowOf(manager).getNotification(1000);
        ComponentName target = shadowOf(notification.contentIntent).getSavedIntent().getComponent();
        assertEquals(Game.class.getName(), target.getClassName());
        // The running game takes the intent in onNewIntent instead of a second game starting.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(target, 0).launchMode);
        controller.resume();
        // Resuming cancels the notification.
        assertNull(shadowOf(manager).getNotification(1000));
        controller.pause().stop().destroy();
        // Destroying the game adds one to the count kept for the rate-us prompt.
        assertEquals(1, prefs("RATE_US").getInt("RATE_US", 0));
    }

    @Test
    public void firstGameShowsTheTutorialOnce() {
        prefs("TUTORIAL").edit().clear().commit();
        open(5);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        tutorial.findViewById(R.id.close).performClick();
        assertFalse(tutorial.isShowing());
        assertTrue(prefs("TUTORIAL").getBoolean("TUTORIAL", false));
    }

    @Test
    public void bannerShowsWhenAdsAreOn() {
        open(5);
        assertEquals(View.VISIBLE, game.findViewById(R.id.adview).getVisibility());
    }

    @Test
    public void userWithoutDecksGetsTheFirstThreeDecks() {
        // With no decks in the profile, every dealt card lies in the first 150 answers, and at
        // least two of the eight come from indexes 100 to 149.
        await(user().update("decks", null));
        open(5);
        List<?> all = (List<?>) await(FirebaseFirestore.getInstance().collection("en").document("answers").get()).get("answers");
        int fromDeck2 = 0;
        for (String card : hand()) {
            int index = all.indexOf(card);
            assertTrue(card, index >= 0 && index < 150);
            if (index >= 100) fromDeck2++;
        }
        assertTrue(fromDeck2 >= 2);
    }

    /**
     * Seats me first, then both bots, and lets Game.start build the intent from a throwaway caller
     * activity; Game is then launched with that intent. It returns once eight cards are dealt and
     * the coins are shown, so a test can act at once.
     */
    private void open(int pointsToWin) {
        ArrayList<UserInRoom> users = new ArrayList<>();
        users.add(Utills.getMyUserInRoom(app));
        users.add(new UserInRoom("JOINED", "Empty", "bot0", BOTS[0], 0, 0L));
        users.add(new UserInRoom("JOINED", "Empty", "bot1", BOTS[1], 0, 0L));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Game.start(caller, users, 30, pointsToWin);
        controller = Robolectric.buildActivity(Game.class, shadowOf(caller).getNextStartedActivity()).setup();
        game = controller.get();
        waitUntil(() -> hand().size() == 8 && text(R.id.coins_amount).length() > 0);
    }

    /** Lets game time run a second at a time, on the Rx clock and on the main looper's, until done. */
    private void playUntil(BooleanSupplier done) {
        for (int second = 0; !done.getAsBoolean(); second++) {
            // The 300-second cap turns a game that never reaches the condition into a failure.
            assertTrue("not reached in 300 game seconds", second < 300);
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            try {
                // A short real sleep lets Firestore's background threads deliver callbacks before
                // the next second.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private View holder(int list, int position) {
        // Idling 20 ms lets pending RecyclerView layout run so the holder exists; a position with
        // no bound holder gives null and a NullPointerException.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return ((RecyclerView) game.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> texts(int list, int id) {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        RecyclerView view = game.findViewById(list);
        List<String> out = new ArrayList<>();
        // Only holders currently bound are read and the others are skipped, so the result can be
        // shorter than the adapter's count.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(i);
            if (holder != null) out.add(((TextView) holder.itemView.findViewById(id)).getText().toString());
        }
        return out;
    }

    private List<String> hand() {
        return texts(R.id.cards, R.id.answer);
    }

    private List<String> answers() {
        return texts(R.id.answers_submitted, R.id.answer);
    }

    /** The points list shows "Name : points". */
    private int points(String name) {
        // The points follow the name and " : ", e.g. a row reading Ana : 1 gives 1.
        for (String row : texts(R.id.points_list, R.id.points))
            if (row.startsWith(name + " : ")) return Integer.parseInt(row.substring(name.length() + 3));
        throw new AssertionError(name + " not in the points list");
    }

    private int totalPoints() {
        return points("Ana") + points(BOTS[0]) + points(BOTS[1]);
    }

    private View row(String name) {
        RecyclerView list = game.findViewById(R.id.points_list);
        // Only laid-out rows are searched, so the player's row must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView points = list.getChildAt(i).findViewById(R.id.points);
            if (points.getText().toString().startsWith(name + " : ")) return list.getChildAt(i);
        }
        throw new AssertionError(name + " not in the points list");
    }

    private boolean visible(int id) {
        return game.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private EditText blank() {
        // The blank is the first EditText found inside the sentence layout.
        return (EditText) first(game.findViewById(R.id.text_layout), v -> v instanceof EditText);
    }

    private static boolean shows(View view, String text) {
        return first(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null;
    }

    /** The first view, depth first, that matches. */
    private static View first(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    private Dialog winnerDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog with a winner view counts, so the edit, tutorial and back dialogs
        // are never taken for it.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.winner) != null ? dialog : null;
    }

    private DocumentReference user() {
        return FirebaseFirestore.getInstance().collection("users").document(me.uid);
    }

    private long reports() {
        return await(FirebaseFirestore.getInstance().collection("en").document("cards").collection("list")
                .document("2").get()).getLong("reports");
    }

    private String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        // No toast yet reads as an empty string, so endsWith and equals checks can run before any
        // toast has appeared.
        return text == null ? "" : text.toString();
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
