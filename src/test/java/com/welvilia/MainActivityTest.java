/*
 * Checks MainActivity's home screen under Robolectric: live profile values, playing online,
 * creating and joining friends games, the daily coins streak, the drawer and logout. setUp signs
 * in Alice with 100 coins, and open() sets up the activity and settles before assertions. Most
 * tests call collected(0) first, so the daily coins dialog stays away; showsTheLiveProfile checks
 * that no dialog is shown. The static helpers are shared with MainActivityDialogsTest.
 */
package com.welvilia;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Rules;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.activities.game_initiator.view.GameInitiatorActivity;
import com.welvilia.activities.joinfriends.WaitingForEverybodyToJoin;
import com.welvilia.activities.shop.Shop;
import com.welvilia.model.User;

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
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import io.reactivex.plugins.RxJavaPlugins;

import static com.welvilia.TestSupport.await;
import static com.welvilia.TestSupport.firestoreUser;
import static com.welvilia.TestSupport.settle;
import static com.welvilia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: profile, play online, friends games, daily coins, drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private User me;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        me = TestSupport.signIn("Alice", 100);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Marks today (0) or an earlier day as collected, under the screen's day-month-year key. */
    static void collected(int daysAgo) {
        // Calendar.MONTH is zero-based, so the key uses the month index, e.g. March is stored as
        // 2. A daysAgo of 1 marks yesterday, which the streak test relies on.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        prefs("DAILY_TOKENS").edit().putString(c.get(Calendar.DAY_OF_MONTH) + "-" + c.get(Calendar.MONTH)
                + "-" + c.get(Calendar.YEAR), "GOT THE DAILY").commit();
    }

    static android.content.SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static Intent nextStarted() {
        // Returns null when nothing was started, which the assertNull checks use.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    static DataSnapshot rtdb(String path) {
        return TestSupport.read(path);
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activity = controller.get();
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void drawer(int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The menu action runs the drawer item's handler directly, without opening the drawer.
        nav.getMenu().performIdentifierAction(item, 0);
        settle();
    }

    @Test
    public void showsTheLiveProfile() {
        collected(0);
        open();
        assertEquals("100", text(R.id.coins_number));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals("Alice", ((TextView) nav.getHeaderView(0).findViewById(R.id.name)).getText().toString());
        assertEquals(activity.getString(R.string.username) + ": Alice", activity.getTitle().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // Changing coins in Firestore while the screen is open must update both the counter and
        // the drawer header.
        await(FirebaseFirestore.getInstance().collection("users").document(me.uid).update("coins", 250));
        waitUntil(() -> text(R.id.coins_number).equals("250"));
        assertTrue(((TextView) nav.getHeaderView(0).findViewById(R.id.coins_amount)).getText().toString().endsWith("250"));
    }

    @Test
    public void playsOnlineWithTheSavedSettings() {
        collected(0);
        // The saved 7 points and 30 seconds are passed on as pointsToWin and seconds.
        prefs("settings").edit().putInt("points", 7).putInt("seconds", 30).commit();
        open();
        activity.findViewById(R.id.play).performClick();
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = nextStarted();
        assertEquals(GameInitiatorActivity.class.getName(), started(intent));
        assertEquals(7, intent.getIntExtra("pointsToWin", 0));
        assertEquals(30, intent.getIntExtra("seconds", 0));
        // Starting an online game leaves Alice's 100 coins unchanged at this point.
        assertEquals(100, firestoreUser(me.uid).coins);
    }

    @Test
    public void tooFewCoinsLeadToEarnCoins() {
        collected(0);
        // With 20 coins, play shows a dialog whose positive button leads to EarnCoins.
        await(FirebaseFirestore.getInstance().collection("users").document(me.uid).update("coins", 20));
        open();
        activity.findViewById(R.id.play).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(EarnCoins.class.getName(), started(nextStarted()));
    }

    @Test
    public void createsAFriendsGame() {
        collected(0);
        open();
        activity.findViewById(R.id.play_with_friends).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.create).performClick();
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(activity.getString(R.string.creating_game), ShadowToast.getTextOfLatestToast());
        Intent intent = nextStarted();
        assertEquals(WaitingForEverybodyToJoin.class.getName(), started(intent));
        assertTrue(intent.getBooleanExtra("INTENT_GAME_CREATOR", false));
        DataSnapshot game = rtdb("games3/" + intent.getStringExtra("game_id"));
        assertEquals("NOT_JOINED", game.child("users/" + me.uid + "/status").getValue(String.class));
        // The new game stores Alice as NOT_JOINED with 10 points to win.
        assertEquals(10, (int) game.child("points_to_win").getValue(Integer.class));
        String[] order = game.child("cards_order").getValue(String.class).split(",");
        // The order is sorted numerically because a string sort would put "30" before "4". The 30
        // entries must then end in "30".
        Arrays.sort(order, (a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
        assertEquals(30, order.length);
        assertEquals("30", order[29]);
    }

    @Test
    public void aRefusedGameIdCheckEndsTheCreationAsAnError() {
        List<Throwable> crashes = new ArrayList<>();
        // Errors that reach RxJava's global handler are collected, so an unhandled failure shows
        // up as a non-empty list instead of a crash.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            collected(0);
            // Refusing games3 makes the game id check fail. The failure must be logged as
            // "Permission denied", start no screen and reach no handler.
            Rules.deny("games3");
            open();
            activity.findViewById(R.id.play_with_friends).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.create).performClick();
            waitUntil(() -> ShadowLog.getLogsForTag("ERROR").stream().anyMatch(log -> log.msg.contains("Permission denied")));
            assertTrue(crashes.isEmpty());
            assertNull(nextStarted());
        } finally {
            // The handler is reset in finally so later tests keep RxJava's default behaviour.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void joinsAFriendsGameById() {
        collected(0);
        // Only AB12 exists, so zz99 is rejected with the wrong-id toast.
        await(FirebaseDatabase.getInstance().getReference("games3/AB12/points_to_win").setValue(10));
        open();
        activity.findViewById(R.id.play_with_friends).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText id = dialog.findViewById(R.id.game_id_input);
        // Ids contain letters, so the input must be a text field and not a number field.
        assertEquals(InputType.TYPE_CLASS_TEXT, id.getInputType() & InputType.TYPE_MASK_CLASS);
        id.setText("zz99");
        dialog.findViewById(R.id.join).performClick();
        settle();
        assertEquals(activity.getString(R.string.wrong_id), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // The lowercase entry is matched as AB12, and the IME done action joins just as the button
        // does, then dismisses the dialog.
        id.setText("ab12");
        id.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        Intent intent = nextStarted();
        assertEquals(WaitingForEverybodyToJoin.class.getName(), started(intent));
        assertEquals("AB12", intent.getStringExtra("game_id"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dailyCoinsCountTheStreak() {
        // With yesterday collected, the dialog shows 3 days and the second pays "20" coins.
        collected(1);
        open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView days = dialog.findViewById(R.id.days);
        assertEquals(3, days.getAdapter().getCount());
        assertEquals("20", ((Map<?, ?>) days.getAdapter().getItem(1)).get("COINS"));
        dialog.findViewById(R.id.close).performClick();
        // Closing pays those 20 coins (100 to 120) and stores today's key next to yesterday's,
        // giving 2 entries.
        waitUntil(() -> firestoreUser(me.uid).coins == 120);
        assertEquals(2, prefs("DAILY_TOKENS").getAll().size());
    }

    @Test
    public void drawerOpensTheScreens() {
        collected(0);
        open();
        drawer(R.id.topic_decks);
        Intent shop = nextStarted();
        assertEquals(Shop.class.getName(), started(shop));
        assertEquals(11, shop.getIntExtra("DECKS_SEEN", 0));
        int[] items = {R.id.most_wins, R.id.update_profile, R.id.about, R.id.earn_coins};
        Class<?>[] screens = {HallOfFame.class, Account.class, About.class, EarnCoins.class};
        // Each drawer item must start its matching screen, paired by index.
        for (int i = 0; i < items.length; i++) {
            drawer(items[i]);
            assertEquals(screens[i].getName(), started(nextStarted()));
        }
    }

    @Test
    public void logsOut() {
        collected(0);
        open();
        drawer(R.id.logout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After logout the stored id reads as " " and the screen finishes.
        assertEquals(" ", Utills.getMyId(activity));
        assertTrue(activity.isFinishing());
    }
}
