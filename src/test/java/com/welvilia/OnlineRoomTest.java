/*
 * Drives the online room screen under Robolectric against the Firebase database, checking how the
 * room lists players and when it hands over to a game. People are listed as their entries appear
 * under the room path, and three people start a three-player live game. When bots are allowed,
 * they fill the room on a computation clock and a game starts; refused writes or closing the room
 * must leave things consistent. Each test starts from a reset with one signed-in player and opens
 * the room with open or start, then polls with waitUntil or settle, since database writes and
 * listeners finish asynchronously. Tests that swap in the TestScheduler move time by hand, and
 * tearDown undoes the scheduler and fetch-failure switches so nothing leaks into the next test.
 */
package com.welvilia;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Rules;
import com.google.firebase.remoteconfig.Fetch;
import com.welvilia.activities.game_initiator.view.GameInitiatorActivity;
import com.welvilia.activities.playthegame.Game;
import com.welvilia.activities.playthegamelive3.GameLive3;
import com.welvilia.app.repository.RepositoryImpl;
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
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static com.welvilia.TestSupport.await;
import static com.welvilia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GameInitiatorActivity: the online room of 10 points and 45 seconds (J57-J59). */
@RunWith(RobolectricTestRunner.class)
public class OnlineRoomTest {
    /**
     * Room path matching the pointsToWin 10 and seconds 45 extras that start passes; a player's
     * entry is this path plus their uid, hence the trailing slash.
     */
    private static final String ROOM = "rooms3/en/10/45/";
    /**
     * Virtual clock installed as the computation scheduler in the bot tests; nothing scheduled on
     * it runs until a test calls advanceTimeBy.
     */
    private final TestScheduler time = new TestScheduler();
    private User me;
    /**
     * Kept so tearDown can close it; a test that closes the activity itself sets it to null.
     */
    private ActivityController<GameInitiatorActivity> controller;
    private GameInitiatorActivity room;

    @Before
    public void setUp() {
        // Reset comes before sign-in so the room holds no entries from earlier tests.
        TestSupport.reset();
        me = TestSupport.signIn("Ann", 100);
    }

    @After
    public void tearDown() {
        // Skipped when a test already closed the controller, so it is not closed twice.
        if (controller != null) controller.close();
        // Removes any computation scheduler or error handler a test installed.
        RxJavaPlugins.reset();
        Fetch.fail(false);
    }

    /**
     * Waits for the activity to write the player's own entry, so later checks start from a joined
     * room.
     */
    private void open(boolean noBots) {
        start(noBots);
        waitUntil(() -> read(ROOM + me.uid).exists());
    }

    /**
     * Builds the activity without waiting for the entry, for tests where that write is refused or
     * not needed.
     */
    private void start(boolean noBots) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameInitiatorActivity.class)
                .putExtra("pointsToWin", 10).putExtra("seconds", 45);
        if (noBots) intent.putExtra("no_bots", true);
        // setup runs the activity through create, start and resume, so its views exist when the
        // test reads them.
        controller = Robolectric.buildActivity(GameInitiatorActivity.class, intent).setup();
        room = controller.get();
    }

    private int listed() {
        ListView list = room.findViewById(R.id.joined_friends);
        // Returns 0 while no adapter is set yet, so polls made before the list loads do not fail
        // on null.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /**
     * Polls until the room starts another activity and returns its intent, running eachStep before
     * every check so a test can advance the virtual clock between polls. The one-element array
     * carries the found intent out of the lambda.
     */
    private Intent nextStarted(Runnable eachStep) {
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            eachStep.run();
            return (next[0] = shadowOf(room).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    static DataSnapshot read(String path) {
        return TestSupport.read(path);
    }

    /**
     * Writes a JOINED entry for the given id straight into the room, as another device would, and
     * waits for the write to finish.
     */
    private static void otherPhoneJoins(String id) {
        await(FirebaseDatabase.getInstance().getReference(ROOM + id)
                .setValue(new UserInRoom("JOINED", "Empty", id, "Player " + id, 0, 1L)));
    }

    @Test
    public void threePlayersAreMatchedIntoALiveGame() {
        open(false);
        assertEquals("Play", ((TextView) room.findViewById(R.id.title)).getText().toString());
        assertEquals("The winner gets 150", ((TextView) room.findViewById(R.id.winner_gets_coins)).getText().toString());
        // At first only the player's own entry is listed.
        waitUntil(() -> listed() == 1);
        otherPhoneJoins("p2");
        waitUntil(() -> listed() == 2);

        otherPhoneJoins("p3");
        // No step is needed because the third join arrives through database listeners, not the
        // clock.
        Intent live = nextStarted(() -> { });
        assertEquals(GameLive3.class.getName(), live.getComponent().getClassName());
        String gameId = live.getStringExtra("game_id");
        DataSnapshot game = read("games3/" + gameId);
        assertEquals(3, game.child("users").getChildrenCount());
        assertTrue(game.child("users").hasChild(me.uid));
        assertEquals(10L, ((Number) game.child("points_to_win").getValue()).longValue());
        // The player's starters entry is gone once the game has been created.
        assertFalse(read("starters/" + me.uid).exists());
        waitUntil(room::isFinishing);
    }

    @Test
    public void botsFillTheRoomAndTheGameStarts() {
        // Every computation scheduler becomes the virtual clock, so bot timers fire only when the
        // test advances it.
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        open(false);
        // Advancing one second per poll lets the bots' schedule play out without real waiting.
        Intent game = nextStarted(() -> time.advanceTimeBy(1, TimeUnit.SECONDS));

        assertEquals(Game.class.getName(), game.getComponent().getClassName());
        ArrayList<UserInRoom> users = game.getParcelableArrayListExtra("users");
        assertTrue(users.size() >= 3);
        // The player comes first in the list handed to the game, and the next entry is a bot.
        assertEquals(me.uid, users.get(0).id);
        assertTrue(users.get(1).id.startsWith("bot"));
        // Every player handed to the game, bots included, was also shown in the room's list.
        assertEquals(users.size(), listed());
        assertTrue(((TextView) room.findViewById(R.id.countdown)).getText().toString().startsWith("Game starting in"));
        assertEquals(45, game.getIntExtra("seconds", 0));
        assertEquals(10, game.getIntExtra("pointsToWin", 0));
        // The player's room entry is removed before the room hands over.
        assertFalse(read(ROOM + me.uid).exists());
        assertTrue(room.isFinishing());
    }

    @Test
    public void noBotsRoomKeepsWaitingForPeople() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        open(true);
        // Settling on both sides of the 60-second jump lets timers set at start fire and their
        // effects land; the room still shows only the player and starts nothing.
        TestSupport.settle();
        time.advanceTimeBy(60, TimeUnit.SECONDS);
        TestSupport.settle();
        assertEquals(1, listed());
        assertTrue(read(ROOM + me.uid).exists());
        assertNull(shadowOf(room).getNextStartedActivity());
    }

    @Test
    public void closingTheRoomRemovesMyEntry() {
        open(false);
        // The close button only finishes the activity, so the entry's removal is checked after
        // close, and the controller is nulled so tearDown does not close it again.
        room.findViewById(R.id.x).performClick();
        assertTrue(room.isFinishing());
        controller.close();
        controller = null;
        waitUntil(() -> !read(ROOM + me.uid).exists());
    }

    @Test
    public void botsFillTheRoomWhenTheWaitTimeCannotBeFetched() {
        // With the fetch failing, the room still fills with bots and starts a Game.
        Fetch.fail(true);
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        start(false);
        Intent game = nextStarted(() -> time.advanceTimeBy(1, TimeUnit.SECONDS));
        assertEquals(Game.class.getName(), game.getComponent().getClassName());
    }

    @Test
    public void aRefusedStartersEntryStartsNoGame() {
        // Denying the starters path in a no-bots room must leave the screen up with no game
        // started.
        Rules.deny("starters/" + me.uid);
        open(true);
        TestSupport.settle();
        assertNull(shadowOf(room).getNextStartedActivity());
        assertFalse(room.isFinishing());
    }

    @Test
    public void aRefusedRoomLeavesTheScreenUp() {
        List<Throwable> crashes = new ArrayList<>();
        // The handler collects any error that RxJava would otherwise report, so a refused room
        // write that escaped shows up in crashes.
        RxJavaPlugins.setErrorHandler(crashes::add);
        Rules.deny("rooms3/en/10/45");
        start(false);
        TestSupport.settle();
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void theRoomIJoinedIsWatchedUntilDisposed() {
        RepositoryImpl repository = new RepositoryImpl();
        // Joins through the repository directly, without the activity, and waits for the add to
        // complete.
        TestObserver<Void> added = repository.addMe("Ann", "token", me.uid, "Empty", RuntimeEnvironment.getApplication(), 10, 45).test();
        waitUntil(added::isTerminated);
        TestObserver<ArrayList<UserInRoom>> players = repository.getPlayersInRoom(10, 45).test();
        // Waits for the most recent emitted list to hold exactly one player, the one just added.
        waitUntil(() -> players.valueCount() > 0 && players.values().get(players.valueCount() - 1).size() == 1);
        assertEquals(me.uid, players.values().get(players.valueCount() - 1).get(0).id);

        players.dispose();
        // Counts Observing log lines before the next join, so only lines added after dispose would
        // change the count.
        int seen = ShadowLog.getLogsForTag("Observing").size();
        otherPhoneJoins("p2");
        TestSupport.settle();
        assertEquals(seen, ShadowLog.getLogsForTag("Observing").size());
    }

    @Test
    public void aPlayerIsTheSameEntryWhateverItsPointsOrPresence() {
        // The two entries share id and name but differ in status, points and the last number, yet
        // the set finds the second one.
        Set<UserInRoom> players = new HashSet<>(Collections.singleton(new UserInRoom("JOINED", "Empty", "p2", "Bo", 0, 1L)));
        assertTrue(players.contains(new UserInRoom("NOT_JOINED", "Empty", "p2", "Bo", 3, 99L)));
        // An entry built with the no-arg constructor is a second, distinct element, so the set
        // grows to 2.
        players.add(new UserInRoom());
        assertEquals(2, players.size());
    }
}
