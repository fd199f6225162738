/*
 * Drives the friends waiting room for game ABCD through Robolectric, checking both the screen and
 * what it writes to the realtime database. setUp resets the shared backend and signs in Ann with
 * 100 coins. Each test seeds games3/ABCD with game(), opens the activity with open() or
 * openAsCreator(), then waits for Ann's status to become JOINED before acting. Database state is
 * read back through OnlineRoomTest.read, and launched screens through the activity's shadow. Tests
 * that close or destroy the controller themselves set it to null so tearDown skips it.
 */
package com.welvilia;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.welvilia.activities.game_initiator.view.GameInitiatorActivity;
import com.welvilia.activities.joinfriends.WaitingForEverybodyToJoin;
import com.welvilia.activities.playthegamelive3.GameLive3;
import com.welvilia.helpers.OnClearFromRecentService;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.welvilia.OnlineRoomTest.read;
import static com.welvilia.TestSupport.await;
import static com.welvilia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WaitingForEverybodyToJoin: the friends room of game ABCD (J72-J77 and the invite link). */
@RunWith(RobolectricTestRunner.class)
public class FriendsRoomTest {
    private User me;
    private ActivityController<WaitingForEverybodyToJoin> controller;
    private WaitingForEverybodyToJoin room;

    @Before
    public void setUp() {
        TestSupport.reset();
        me = TestSupport.signIn("Ann", 100);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.close();
    }

    /** games3/ABCD as MainActivity creates it (me NOT_JOINED), with the given others already in. */
    private void game(boolean withMe, String... others) {
        Map<String, UserInRoom> users = new HashMap<>();
        // Ann starts as NOT_JOINED with presence 1. waitForMyStatus("JOINED") and the presence > 1
        // check can therefore pass only after the room has written its own updates.
        if (withMe) users.put(me.uid, new UserInRoom("NOT_JOINED", "Empty", me.uid, me.name, 0, 1L));
        for (String id : others) users.put(id, new UserInRoom("JOINED", "Empty", id, "Player " + id, 0, 1L));
        // The 5 and the 45 passed to Game come back as pointsToWin and seconds in
        // twoPlayersLookForAThirdOnline.
        await(FirebaseDatabase.getInstance().getReference("games3/ABCD")
                .setValue(new Game(users, 5, 45, new ArrayList<>(), "1,2,3")));
    }

    private void open(Intent intent) {
        // setClass keeps the intent's action and data, so an ACTION_VIEW invite intent with no
        // component still reaches this activity.
        intent.setClass(RuntimeEnvironment.getApplication(), WaitingForEverybodyToJoin.class);
        controller = Robolectric.buildActivity(WaitingForEverybodyToJoin.class, intent).setup();
        room = controller.get();
    }

    private void openAsCreator(String gameId) {
        // With the creator extra the start button is expected VISIBLE; theInviteLinkOpensTheRoom
        // opens without it and expects GONE.
        open(new Intent().putExtra("game_id", gameId).putExtra(WaitingForEverybodyToJoin.INTENT_GAME_CREATOR, true));
    }

    private void waitForMyStatus(String status) {
        // Calling equals on the expected status means a missing node reads as "not yet" instead of
        // throwing.
        waitUntil(() -> status.equals(read("games3/ABCD/users/" + me.uid + "/status").getValue()));
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns. The same polled call therefore has
        // to store it, and the one-element array lets the lambda do that.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(room).getNextStartedActivity()) != null);
        return next[0];
    }

    private String text(int id) {
        return ((TextView) room.findViewById(id)).getText().toString();
    }

    @Test
    public void enteringJoinsMeAndListsThePlayers() {
        game(true, "p2");
        openAsCreator("ABCD");
        waitForMyStatus("JOINED");
        assertEquals("Game ID: ABCD", text(R.id.link));
        assertEquals("The winner gets 100", text(R.id.winner_gets_coins));
        assertEquals(View.VISIBLE, room.findViewById(R.id.start).getVisibility());
        RecyclerView list = room.findViewById(R.id.joined_friends);
        // The two items are Ann and p2.
        assertEquals(2, list.getAdapter().getItemCount());
        waitUntil(() -> ((Number) read("games3/ABCD/users/" + me.uid + "/presence").getValue()).longValue() > 1);
        assertEquals(OnClearFromRecentService.class.getName(),
                shadowOf(room).getNextStartedService().getComponent().getClassName());

        // p3 is written straight to the database, so reaching 3 items shows the list follows live
        // changes.
        await(FirebaseDatabase.getInstance().getReference("games3/ABCD/users/p3")
                .setValue(new UserInRoom("JOINED", "Empty", "p3", "Cid", 0, 1L)));
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void aMissingGameClosesTheRoom() {
        // No game is seeded, so ZZZZ is absent and the room finishes with a toast.
        open(new Intent().putExtra("game_id", "ZZZZ"));
        waitUntil(room::isFinishing);
        assertEquals("Game not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theInviteLinkOpensTheRoom() {
        // Ann is not in the game's users at first, so reaching JOINED means the link flow added
        // her.
        game(false, "p2");
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/games?gameId=ABCD")));
        waitForMyStatus("JOINED");
        assertEquals("Game ID: ABCD", text(R.id.link));
        assertEquals(View.GONE, room.findViewById(R.id.start).getVisibility());
    }

    @Test
    public void twoPlayersLookForAThirdOnline() {
        game(true, "p2");
        openAsCreator("ABCD");
        waitForMyStatus("JOINED");
        // With exactly two players, start asks for confirmation before looking for a third player
        // online.
        room.findViewById(R.id.start).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent online = nextStarted();
        assertEquals(GameInitiatorActivity.class.getName(), online.getComponent().getClassName());
        // The online search excludes bots and carries the game's 45 seconds and 5 points.
        assertTrue(online.getBooleanExtra("no_bots", false));
        assertEquals(45, online.getIntExtra("seconds", 0));
        assertEquals(5, online.getIntExtra("pointsToWin", 0));
        // p2 receives the game id under searchers_friends, while Ann's own entry is expected to be
        // absent.
        assertEquals("ABCD", read("searchers_friends/p2").getValue());
        waitUntil(() -> !read("searchers_friends/" + me.uid).exists());
    }

    @Test
    public void sharingTheGameLinkOpensTheShareSheet() {
        game(true);
        openAsCreator("ABCD");
        waitForMyStatus("JOINED");
        room.findViewById(R.id.share_link).performClick();

        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is itself a link. Its "link" query parameter carries the invite link
        // that theInviteLinkOpensTheRoom opens.
        Uri link = Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("invite.example", link.getHost());
        assertEquals("https://invite.example/games?gameId=ABCD", link.getQueryParameter("link"));
    }

    @Test
    public void theCreatorStartsTheGameForEveryone() {
        // Three players skip the confirmation dialog: start goes straight to the live game.
        game(true, "p2", "p3");
        openAsCreator("ABCD");
        waitForMyStatus("JOINED");
        room.findViewById(R.id.start).performClick();
        assertEquals(room.getString(R.string.game_starting), ShadowToast.getTextOfLatestToast());

        Intent live = nextStarted();
        assertEquals(GameLive3.class.getName(), live.getComponent().getClassName());
        assertEquals("ABCD", live.getStringExtra("game_id"));
        assertTrue(live.getBooleanExtra("with_friends", false));
        // Every other player receives the game id under starters_friends, which is how each of
        // them learns the game began.
        assertEquals("ABCD", read("starters_friends/p2").getValue());
        assertEquals("ABCD", read("starters_friends/p3").getValue());
        waitUntil(room::isFinishing);
    }

    @Test
    public void aLonePlayerCannotStartAndLeavingEndsTheGame() {
        game(true);
        openAsCreator("ABCD");
        waitForMyStatus("JOINED");
        room.findViewById(R.id.start).performClick();
        // Alone, start only shows a toast and writes no starters entry.
        assertEquals("Not enough players yet", ShadowToast.getTextOfLatestToast());
        assertFalse(read("starters_friends/" + me.uid).exists());

        // Closing the room as its only player removes the whole game node. The field is nulled so
        // tearDown does not close the controller again.
        controller.close();
        controller = null;
        waitUntil(() -> !read("games3/ABCD").exists());
    }

    @Test
    public void steppingAwayAndComingBack() {
        game(true, "p2");
        open(new Intent().putExtra("game_id", "ABCD"));
        waitForMyStatus("JOINED");
        NotificationManager notifications = (NotificationManager) room.getSystemService(Context.NOTIFICATION_SERVICE);

        // Leaving through the home path shows a toast, posts notification 1000 and sets Ann back
        // to NOT_JOINED.
        controller.userLeaving().pause().stop();
        assertEquals(room.getString(R.string.waiting_still_active_in_bg), ShadowToast.getTextOfLatestToast());
        assertEquals(room.getString(R.string.click_to_come), shadowOf(notifications).getNotification(1000)
                .extras.getString(Notification.EXTRA_TEXT));
        waitForMyStatus("NOT_JOINED");

        // Coming back sets JOINED again and cancels notification 1000.
        controller.restart().resume();
        waitForMyStatus("JOINED");
        assertNull(shadowOf(notifications).getNotification(1000));
    }

    @Test
    public void leavingRemovesMeFromTheGame() {
        game(true, "p2");
        open(new Intent().putExtra("game_id", "ABCD"));
        waitForMyStatus("JOINED");
        room.findViewById(R.id.x).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the confirm handler's posted work before the finishing
        // check.
        ShadowLooper.idleMainLooper();
        assertTrue(room.isFinishing());

        // Pausing is what lets the removal go through; the test waits for Ann's entry to disappear
        // before stopping and destroying.
        controller.pause();
        waitUntil(() -> !read("games3/ABCD/users/" + me.uid).exists());
        controller.stop().destroy();
        controller = null;
        TestSupport.settle();
        // Unlike the lone-player case, leaving removes only Ann's entry: p2 and the game remain.
        assertTrue(read("games3/ABCD/users/p2").exists());
    }
}
