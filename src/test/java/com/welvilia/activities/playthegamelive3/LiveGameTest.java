/*
 * Drives the GameLive3 activity under Robolectric while the test plays the other two players by
 * writing their answers, judgements and power-ups straight into the Realtime Database, then checks
 * the screen, the database and Firestore. Each test builds a three-player game with game() and
 * opens it with open(), which writes games3/g1, starts the activity and waits for round 1 to
 * render. Asynchronous effects are awaited with waitUntil and TestSupport.settle. Timed behaviour
 * runs on a TestScheduler installed as Rx's computation scheduler, so presence beats and round
 * delays fire only when a test advances clock.
 */
package com.welvilia.activities.playthegamelive3;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.Connection;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Rules;
import com.welvilia.R;
import com.welvilia.TestSupport;
import com.welvilia.activities.game_initiator.view.GameInitiatorActivity;
import com.welvilia.helpers.Constants;
import com.welvilia.model.Game;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static com.welvilia.TestSupport.await;
import static com.welvilia.TestSupport.firestoreUser;
import static com.welvilia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live game (J78-J86) on games3/g1 with Bob and Cat, whose phones the test plays by writing
 * into the database stand-in. Round n's czar is the player at (n-1)%3 in the sorted uids.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveGameTest {
    /**
     * Virtual clock for every Rx computation timer; time moves only through advanceTimeBy or
     * triggerActions, which keeps the 15 s presence beat and the 2 s pause between rounds under
     * each test's control.
     */
    private final TestScheduler clock = new TestScheduler();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Signed-in player with 200 coins, the baseline that every coin assertion below counts from.
     */
    private User me;
    /**
     * Set by open() or by a test; tearDown destroys it, so a test that destroys the activity
     * itself sets it back to null.
     */
    private ActivityController<GameLive3> controller;
    private GameLive3 screen;

    /**
     * The scheduler handler has to be installed before any activity starts, or the activity's
     * timers would run on real computation threads instead of clock.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        me = TestSupport.signIn("Me", 200);
    }

    @After
    public void tearDown() {
        // Tests toggle connectivity and swap Rx schedulers, so both are restored here to keep
        // state from leaking into the next test.
        if (controller != null) controller.pause().stop().destroy();
        Connection.set(true);
        RxJavaPlugins.reset();
    }

    @Test
    public void opensFriendsGameWithTutorialAndNoFee() {
        // With "-bob" and "~cat", '-' sorts before letters and digits and '~' after them, so as
        // long as Me's uid sorts between them, "-bob" judges round 1 and Me still holds the 8
        // cards checked below.
        open(game("-bob", "~cat", 0), "friends");
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        tutorial.findViewById(R.id.close).performClick();
        assertTrue(app.getSharedPreferences("TUTORIAL", 0).getBoolean("TUTORIAL", false));
        assertEquals(3, screen.pointsList.getAdapter().getItemCount());
        assertTrue(sentence().startsWith("My secret talent is"));
        assertEquals(8, screen.cards.getAdapter().getItemCount());
        assertEquals(200, firestoreUser(me.uid).coins);

        // An unknown game id has to close the screen with the game_not_found toast rather than
        // leave it hanging on an empty game.
        GameLive3.start(app, "nope", "friends");
        ActivityController<GameLive3> missing = Robolectric.buildActivity(GameLive3.class, started()).setup();
        waitUntil(() -> missing.get().isFinishing());
        assertEquals(str(R.string.game_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineGameFromMatchmakerTakesTheFeeOnce() {
        room("-bob", "Bob");
        room("~cat", "Cat");
        // The pointsToWin 2 and seconds 30 extras match the rooms3/en/2/30 path that room() fills,
        // so Bob and Cat are the waiting players the matchmaker pairs with Me.
        Intent play = new Intent(app, GameInitiatorActivity.class).putExtra("pointsToWin", 2).putExtra("seconds", 30).putExtra("no_bots", true);
        ActivityController<GameInitiatorActivity> room = Robolectric.buildActivity(GameInitiatorActivity.class, play).setup();
        waitUntil(() -> shadowOf(room.get()).peekNextStartedActivity() != null);
        Intent live = shadowOf(room.get()).getNextStartedActivity();
        // A matchmade game carries no WITH_FRIENDS extra, which is what makes GameLive3 treat it
        // as a paid online game.
        assertTrue(!live.hasExtra(Constants.IntentConst.WITH_FRIENDS));
        String id = live.getStringExtra(Constants.IntentConst.GAME_ID);
        assertEquals(3, ((Map<?, ?>) read("games3/" + id + "/users")).size());
        // Forming the game should also remove Me's starters entry.
        assertNull(read("starters/" + me.uid));
        room.pause().stop().destroy();

        controller = Robolectric.buildActivity(GameLive3.class, live).setup();
        screen = controller.get();
        // 200 coins minus the online fee give the 150 shown. Setting Firestore to 160 and then
        // settling checks that the screen follows the new value and that no second fee brings it
        // back down.
        waitUntil(() -> "150".contentEquals(screen.coinsAmount.getText()));
        await(FirebaseFirestore.getInstance().collection("users").document(me.uid).update("coins", 160));
        waitUntil(() -> "160".contentEquals(screen.coinsAmount.getText()));
        TestSupport.settle();
        assertEquals(160, firestoreUser(me.uid).coins);
    }

    @Test
    public void maintainsPresenceAndShowsTheConnectionBanner() {
        open(game("-bob", "~cat", 0), "friends");
        // Presence is a timestamp. Advancing clock by 15 s must write a strictly larger one, which
        // shows the heartbeat runs on the computation scheduler.
        long first = (Long) read("games3/g1/users/" + me.uid + "/presence");
        assertEquals(View.GONE, screen.internetConnectionError.getVisibility());
        TestSupport.settle();
        clock.advanceTimeBy(15, TimeUnit.SECONDS);
        waitUntil(() -> (Long) read("games3/g1/users/" + me.uid + "/presence") > first);

        Connection.set(false);
        waitUntil(() -> screen.internetConnectionError.getVisibility() == View.VISIBLE);
        Connection.set(true);
        waitUntil(() -> screen.internetConnectionError.getVisibility() == View.GONE);
    }

    @Test
    public void answersByTypingAndRejectsAnEmptyBlank() {
        open(game("-bob", "~cat", 0), "friends");
        // A Long here shows the screen stamped the start of round 1 itself.
        assertTrue(read("games3/g1/rounds/1/round_started") instanceof Long);
        EditText blank = (EditText) words().stream().filter(w -> w instanceof EditText).findFirst().get();
        // Pressing Done on an empty blank must only raise the toast and write nothing under
        // additions.
        blank.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(str(R.string.please_fill_in_all_the_fields), ShadowToast.getTextOfLatestToast());
        assertNull(read("games3/g1/rounds/1/additions"));

        blank.setText("a typed answer");
        blank.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Map<?, ?> mine = (Map<?, ?>) read("games3/g1/rounds/1/additions/" + me.uid);
        assertEquals("a typed answer", mine.get("card"));
        assertEquals("Me", mine.get("name"));
        assertEquals(me.uid, mine.get("userId"));
        assertTrue(mine.get("timestamp") instanceof Long);
        // Once the answer is sent, the hand is hidden so Me cannot submit twice.
        assertEquals(View.GONE, screen.cards.getVisibility());
    }

    @Test
    public void waitsForAnotherJudgeThenJudgesTheNextRound() {
        open(game("-bob", "~cat", 0), "friends");
        // Round 1 is judged by "-bob", so judge() below plays Bob's phone awarding Me the point;
        // Me's submitted card has to be the text that was tapped.
        String card = tapCard(0);
        answer("~cat", "Cat", 1, "cold pizza");
        waitUntil(() -> screen.answersList.getAdapter().getItemCount() == 2);
        judge(1, me.uid, "Me", 1);
        waitUntil(() -> ("Me" + str(R.string.won_the_round)).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(card, ((Map<?, ?>) read("games3/g1/rounds/1/additions/" + me.uid)).get("card"));
        assertTrue(pointsText().contains("Me : 1"));

        // After the 2 s pause round 2 starts, and index (2-1)%3 = 1 in the sorted uids is Me, so
        // the waiting text turns into the judge prompt.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        waitUntil(() -> read("games3/g1/rounds/2/round_started") != null);
        assertEquals(str(R.string.you_are_choosing_the_winner_snackbar), screen.waitingForOthersText.getText().toString());
    }

    @Test
    public void aLateAnswerToAnEarlierRoundIsNotWatched() {
        open(game("-bob", "~cat", 0), "friends");
        tapCard(0);
        answer("~cat", "Cat", 1, "cold pizza");
        judge(1, "~cat", "Cat", 1);
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        waitUntil(() -> read("games3/g1/rounds/2/round_started") != null);
        TestSupport.settle();
        // Counts "additions found" log lines once round 2 is running. A late round 1 answer from
        // Bob must not add to that count, which shows the round 1 listener was detached.
        long seen = additionsHeard();
        answer("-bob", "Bob", 1, "too late");
        TestSupport.settle();
        assertEquals(seen, additionsHeard());
    }

    @Test
    public void judgesWhenBothAnswersAreIn() {
        // "~bob" and "~cat" both sort after Me's uid, so Me judges round 1: the hand is hidden and
        // both answers come to Me for judging.
        open(game("~bob", "~cat", 0), "friends");
        assertEquals(View.GONE, screen.cards.getVisibility());
        answer("~bob", "Bob", 1, "cold pizza");
        answer("~cat", "Cat", 1, "a sleepy cat");
        waitUntil(() -> screen.answersList.getAdapter().getItemCount() == 2);
        TextView first = (TextView) item(screen.answersList, 0).findViewById(R.id.answer);
        // The order of the answers list is not fixed, so the expected winner is read from
        // whichever answer shows first.
        String winner = first.getText().equals("cold pizza") ? "~bob" : "~cat";
        item(screen.answersList, 0).performClick();
        waitUntil(() -> read("games3/g1/rounds/1/player_name_winner") != null);
        assertEquals(winner.equals("~bob") ? "Bob" : "Cat", read("games3/g1/rounds/1/player_name_winner"));
        assertEquals(winner, read("games3/g1/rounds/1/player_id_winner"));
        assertEquals(1L, read("games3/g1/users/" + winner + "/points"));
    }

    @Test
    public void minusOneTakesAPointThatStays() {
        // Gives Me one "-1" power-up. Every player starts on 1 point, so the target can lose it.
        app.getSharedPreferences("INVENTORY", 0).edit().putInt("-1", 1).commit();
        open(game("-bob", "~cat", 1), "friends");
        screen.power_1.performClick();
        assertEquals(str(R.string.click_on_the_players_name), ShadowToast.getTextOfLatestToast());
        View bob = null;
        // Finds Bob's row by its "Bob" prefix because the order of the points list is not fixed.
        for (int i = 0; i < 3; i++) if (((TextView) item(screen.pointsList, i).findViewById(R.id.points)).getText().toString().startsWith("Bob")) bob = item(screen.pointsList, i);
        bob.performClick();
        waitUntil(() -> ("Me" + str(R.string.activated_1)).equals(ShadowToast.getTextOfLatestToast()));
        // The power-up is pushed under power_ups as a single entry mapping the user's name to the
        // target uid.
        assertEquals("-bob", ((Map<?, ?>) ((Map<?, ?>) read("games3/g1/power_ups")).values().iterator().next()).get("Me"));
        assertEquals("0", screen.inventory1.getText().toString());
        waitUntil(() -> firestoreUser(me.uid).power1 == 0 && pointsText().contains("Bob : 0"));
        // Advancing 15 s and settling checks that no later sync gives the point back, on screen or
        // in the database.
        clock.advanceTimeBy(15, TimeUnit.SECONDS);
        TestSupport.settle();
        assertTrue(pointsText().contains("Bob : 0"));
        assertEquals(0L, read("games3/g1/users/-bob/points"));

        // With the inventory at 0, a second tap only shows the "none left" toast.
        screen.power_1.performClick();
        assertEquals(str(R.string.you_dont_have_any_1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void discardsForTenCoinsAndReportsTheCardOnce() {
        open(game("-bob", "~cat", 0), "friends");
        String card = ((TextView) item(screen.cards, 0).findViewById(R.id.answer)).getText().toString();
        // Discarding costs 10 coins (200 to 190), and the replacement card shows after 500 ms of
        // virtual time.
        item(screen.cards, 0).findViewById(R.id.discard).performClick();
        waitUntil(() -> firestoreUser(me.uid).coins == 190);
        clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        waitUntil(() -> !card.contentEquals(((TextView) item(screen.cards, 0).findViewById(R.id.answer)).getText()));

        screen.report.performClick();
        assertEquals(str(R.string.reported), ShadowToast.getTextOfLatestToast());
        // Reporting raises the card's reports counter once. The second tap is refused with the
        // already-voted toast and the counter stays at 1.
        waitUntil(() -> reports() == 1);
        screen.report.performClick();
        assertEquals(str(R.string.you_have_already_voted), ShadowToast.getTextOfLatestToast());
        TestSupport.settle();
        assertEquals(1, reports());
    }

    @Test
    public void liveGameEndsRefundsAndLeavesWhenAPlayerLeaves() {
        // The "live" mode charges the fee (200 to 150). When Cat leaves, two players are too few,
        // so the game ends, the fee is refunded and the screen finishes.
        open(game("-bob", "~cat", 0), "live");
        waitUntil(() -> firestoreUser(me.uid).coins == 150);
        await(db("games3/g1/users/~cat").removeValue());
        waitUntil(() -> screen.isFinishing());
        assertEquals(str(R.string.not_enough_players), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> firestoreUser(me.uid).coins == 200);
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity removes Me from the game, and the RATE_US counter records one
        // finished game.
        waitUntil(() -> read("games3/g1/users/" + me.uid) == null);
        assertEquals(1, app.getSharedPreferences("RATE_US", 0).getInt("RATE_US", 0));
    }

    @Test
    public void reconnectResumesTheLatestRound() {
        open(game("-bob", "~cat", 0), "friends");
        String first = sentence();
        // While offline, round 1 is judged for Cat and round 2 is started behind the screen's
        // back. On reconnect the banner clears and the screen must jump to round 2, where Me
        // judges, with Cat's point shown.
        Connection.set(false);
        answer("~cat", "Cat", 1, "cold pizza");
        judge(1, "~cat", "Cat", 1);
        await(db("games3/g1/rounds/2/round_started").setValue(System.currentTimeMillis()));
        Connection.set(true);
        waitUntil(() -> screen.internetConnectionError.getVisibility() == View.GONE);
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        waitUntil(() -> !sentence().equals(first));
        assertEquals(str(R.string.you_are_choosing_the_winner_snackbar), screen.waitingForOthersText.getText().toString());
        assertTrue(pointsText().contains("Cat : 1"));
    }

    @Test
    public void winnerGetsCoinsAndWinsThenAllPlayAgain() {
        open(game("-bob", "~cat", 1), "friends");
        // Bob's power-up takes Cat from 1 to 0, so only Me can reach 2 points and win.
        await(db("games3/g1/power_ups").push().setValue(Collections.singletonMap("Bob", "~cat")));
        waitUntil(() -> Long.valueOf(0).equals(read("games3/g1/users/~cat/points")));
        tapCard(0);
        judge(1, me.uid, "Me", 2);
        waitUntil(() -> firestoreUser(me.uid).wins == 1);
        // The win adds 50 + 10 * 2 = 70 coins to the starting 200, giving 270, and wins goes to 1.
        assertEquals(200 + 50 + 10 * 2, firestoreUser(me.uid).coins);
        Dialog winner = ShadowDialog.getLatestDialog();
        assertEquals("Me" + str(R.string.player_won_the_game_play_again), ((TextView) winner.findViewById(R.id.winner)).getText().toString());

        // Play again sets Me's status. Once every player has PLAY_AGAIN, the screen restarts
        // itself on g1 with CONTINUE 1 after clearing rounds and power_ups, zeroing points and
        // setting statuses back to JOINED.
        winner.findViewById(R.id.play_again).performClick();
        assertEquals("PLAY_AGAIN", read("games3/g1/users/" + me.uid + "/status"));
        db("games3/g1/users/-bob/status").setValue("PLAY_AGAIN");
        db("games3/g1/users/~cat/status").setValue("PLAY_AGAIN");
        waitUntil(() -> screen.isFinishing());
        Intent again = started();
        assertEquals("g1", again.getStringExtra(Constants.IntentConst.GAME_ID));
        assertEquals(1, again.getIntExtra(Constants.IntentConst.CONTINUE, 0));
        assertNull(read("games3/g1/rounds"));
        assertNull(read("games3/g1/power_ups"));
        assertEquals(0L, read("games3/g1/users/" + me.uid + "/points"));
        assertEquals("JOINED", read("games3/g1/users/-bob/status"));
    }

    @Test
    public void aWinThatCannotBePaidShowsNoCongratulations() {
        open(game("-bob", "~cat", 1), "friends");
        tapCard(0);
        // Rules.deny is called on Me's user document before the winning judgement. The winner
        // dialog still has to appear, but not the toast announcing the 70 coins.
        Rules.deny("users/" + me.uid);
        judge(1, me.uid, "Me", 2);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.winner) != null);
        TestSupport.settle();
        assertFalse(ShadowToast.showedToast(str(R.string.congratulations_you_received) + 70 + str(R.string.coins_) + "!"));
    }

    /*       helpers       */

    private Game game(String bob, String cat, int points) {
        // Every player starts JOINED with the same points, so a test chooses who is near winning
        // by the points argument and who judges by how the uids sort.
        Map<String, UserInRoom> users = new HashMap<>();
        users.put(bob, new UserInRoom("JOINED", "Empty", bob, "Bob", points, 0L));
        users.put(me.uid, new UserInRoom("JOINED", "Empty", me.uid, "Me", points, 0L));
        users.put(cat, new UserInRoom("JOINED", "Empty", cat, "Cat", points, 0L));
        // The 2 and 30 match the pointsToWin and seconds extras used in the matchmaker test.
        return new Game(users, 2, 30, null, "1,2,3,4,5");
    }

    /** Opens games3/g1 as WaitingForEverybodyToJoin ("friends") or GameInitiatorRepository ("live") does. */
    private void open(Game game, String mode) {
        // The game is written before the activity starts so that its first read finds it.
        await(db("games3/g1").setValue(game));
        GameLive3.start(app, "g1", mode);
        controller = Robolectric.buildActivity(GameLive3.class, started()).setup();
        screen = controller.get();
        // Runs the timers due at virtual time zero, which the first round needs before it can
        // start.
        clock.triggerActions();
        // The cards condition covers both roles: a judge's hand is hidden, while a player's must
        // have bound rows before a test taps one.
        waitUntil(() -> read("games3/g1/rounds/1/round_started") != null && !sentence().isEmpty()
                && (screen.cards.getVisibility() != View.VISIBLE || screen.cards.getChildCount() > 0));
    }

    private Intent started() {
        // Pops the activity start that GameLive3.start recorded, so each intent can be consumed
        // only once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    private Object read(String path) {
        return TestSupport.read(path).getValue();
    }

    private void room(String uid, String name) {
        // Puts a player in the waiting room that matches the extras the matchmaker test passes.
        await(db("rooms3/en/2/30/" + uid).setValue(new UserInRoom("WAITING", "Empty", uid, name, 0, 1L)));
    }

    /**
     * Writes an answer shaped like the one the screen itself sends, with card, name, timestamp and
     * userId.
     */
    private void answer(String uid, String name, int round, String card) {
        Map<String, Object> addition = new HashMap<>();
        addition.put("card", card);
        addition.put("name", name);
        addition.put("timestamp", System.currentTimeMillis());
        addition.put("userId", uid);
        await(db("games3/g1/rounds/" + round + "/additions/" + uid).setValue(addition));
    }

    /** The judge's phone: the point first, then the winner in one update. */
    private void judge(int round, String uid, String name, int points) {
        await(db("games3/g1/users/" + uid + "/points").setValue(points));
        Map<String, Object> winner = new HashMap<>();
        winner.put("player_id_winner", uid);
        winner.put("player_name_winner", name);
        await(db("games3/g1/rounds/" + round).updateChildren(winner));
    }

    private View item(RecyclerView list, int position) {
        // The RecyclerView binds its rows asynchronously, so this waits until the requested
        // position has a view holder.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String tapCard(int position) {
        View card = item(screen.cards, position);
        String text = ((TextView) card.findViewById(R.id.answer)).getText().toString();
        card.performClick();
        // Only round 1 is watched, so callers tap cards while round 1 is current.
        waitUntil(() -> read("games3/g1/rounds/1/additions/" + me.uid) != null);
        return text;
    }

    /** The sentence's words and blanks, row by row. */
    private List<TextView> words() {
        List<TextView> words = new ArrayList<>();
        // Each child of text_layout is one row of the sentence, holding words and EditText blanks
        // in reading order.
        ViewGroup rows = screen.findViewById(R.id.text_layout);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) words.add((TextView) row.getChildAt(i));
        }
        return words;
    }

    private String sentence() {
        StringBuilder text = new StringBuilder();
        for (TextView word : words()) text.append(word.getText());
        return text.toString();
    }

    private String pointsText() {
        StringBuilder text = new StringBuilder();
        // Settles first so the list shows the latest scores. Rows are joined with ';' so that
        // contains("Bob : 0") matches one row only.
        TestSupport.settle();
        for (int i = 0; i < screen.pointsList.getChildCount(); i++)
            text.append(((TextView) screen.pointsList.getChildAt(i).findViewById(R.id.points)).getText()).append(';');
        return text.toString();
    }

    private long reports() {
        return await(FirebaseFirestore.getInstance().collection("en").document("cards").collection("list").document("1").get()).getLong("reports");
    }

    private long additionsHeard() {
        // Counts how many times GameLive3 logged hearing new additions. The count only ever grows,
        // so a difference between two readings means the listener fired.
        return ShadowLog.getLogsForTag(GameLive3.TAG).stream().filter(l -> l.msg.equals("[monitorAnswersOthers] additions found")).count();
    }

    private String str(int id) {
        return app.getString(id);
    }
}
