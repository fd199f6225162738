/*
 * Covers four small screens under Robolectric: EarnCoins, HallOfFame, SuggestTopics and
 * SettingsActivity. Each test resets the backend and signs in Ann with 100 coins, opens one screen
 * and drives it through clicks and field edits. It then checks the visible views and the values
 * stored in Firestore, the Realtime Database or shared preferences. The list screens are read by
 * asking their adapters for fresh row views through the static helpers at the end. Two tests
 * change data after destroying the screen to check that the shown adapter stays the same one.
 */
package com.welvilia;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.activities.SettingsActivity;
import com.welvilia.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** EarnCoins, HallOfFame, SuggestTopics and SettingsActivity (J40-J47). */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    /**
     * The uid is used to read stored coins and to match the submitting user on suggested cards.
     */
    private User me;

    @Before
    public void setUp() {
        TestSupport.reset();
        // The 100 coins set here are the first value EarnCoins shows.
        me = TestSupport.signIn("Ann", 100);
    }

    @Test
    public void earnCoinsVideoPays50AndShowsCoins() {
        ActivityController<EarnCoins> controller = Robolectric.buildActivity(EarnCoins.class).setup();
        EarnCoins screen = controller.get();
        TextView coins = screen.findViewById(R.id.coins_amount);
        // getText returns a CharSequence, so contentEquals compares it without converting it to a
        // String first.
        TestSupport.waitUntil(() -> "100".contentEquals(coins.getText()));

        screen.findViewById(R.id.reward_video).performClick();
        // One reward adds 50: 100 + 50 = 150.
        TestSupport.waitUntil(() -> TestSupport.firestoreUser(me.uid).coins == 150);
        TestSupport.waitUntil(() -> "You got +50 coins!".equals(ShadowToast.getTextOfLatestToast()));

        // Coins earned elsewhere since the screen read them are kept.
        TestSupport.await(FirebaseFirestore.getInstance().collection("users").document(me.uid).update("coins", 400));
        screen.findViewById(R.id.reward_video).performClick();
        // Had the screen written its first reading plus 50, the result would be 200. Getting 400 +
        // 50 = 450 shows the reward adds to the current stored value.
        TestSupport.waitUntil(() -> TestSupport.firestoreUser(me.uid).coins == 450);

        screen.findViewById(R.id.x).performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void earnCoinsSuggestsACardForADeckInTheMaking() {
        ActivityController<EarnCoins> controller = Robolectric.buildActivity(EarnCoins.class).setup();
        EarnCoins screen = controller.get();
        Button submit = screen.findViewById(R.id.suggest_cards);
        submit.performClick();
        // Submitting with no deck picked and no text only shows the please_fill_in toast.
        assertEquals(screen.getString(R.string.please_fill_in), ShadowToast.getTextOfLatestToast());

        Spinner deck = screen.findViewById(R.id.suggested_for_deck);
        // The deck list fills asynchronously with two entries. Index 1 is the deck whose
        // suggestions are stored under suggested_cards_Dinosaurs.
        TestSupport.waitUntil(() -> deck.getCount() == 2);
        deck.setSelection(1);
        // Queued work runs first, so the screen's handling of the new selection has happened
        // before the card is submitted.
        TestSupport.settle();
        ((EditText) screen.findViewById(R.id.card_text)).setText("My cat plays *");
        submit.performClick();

        assertEquals(screen.getString(R.string.card_submitted), ShadowToast.getTextOfLatestToast());
        DataSnapshot cards = read("suggested_cards_Dinosaurs");
        // Exactly one card was written by the single accepted submit.
        assertEquals(1, cards.getChildrenCount());
        DataSnapshot card = cards.getChildren().iterator().next();
        assertEquals("My cat plays *", card.child("card_text").getValue(String.class));
        assertEquals(me.uid, card.child("users_id").getValue(String.class));
        controller.pause().stop().destroy();
    }

    @Test
    public void hallOfFameRanksTop15ByWins() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // Sixteen players p1 to p16 get 1 to 16 wins, so each win count is unique and the expected
        // order is fixed.
        for (int wins = 1; wins <= 16; wins++) {
            User player = new User("p" + wins, "", wins, "Player" + wins, "Empty", 0, "", "", "male",
                    0L, 0, 0, "", "", true, false, false);
            TestSupport.await(firestore.collection("users").document(player.uid).set(player));
        }
        ActivityController<HallOfFame> controller = Robolectric.buildActivity(HallOfFame.class).setup();
        HallOfFame screen = controller.get();
        ListView list = screen.findViewById(R.id.highscores_list);
        TestSupport.waitUntil(() -> list.getAdapter() != null);

        // Only the top 15 are listed, so Player1, with 1 win, is dropped.
        assertEquals(15, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row for position 0.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Player16", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("16", ((TextView) first.findViewById(R.id.points)).getText().toString());
        // The numb view shows the rank, counted from 1.
        assertEquals("1", ((TextView) first.findViewById(R.id.numb)).getText().toString());
        View last = list.getAdapter().getView(14, null, list);
        // Position 14 is the 15th row: Player2 with 2 wins.
        assertEquals("Player2", ((TextView) last.findViewById(R.id.title)).getText().toString());

        ListAdapter shown = list.getAdapter();
        controller.pause().stop().destroy();
        // After the screen is destroyed, p1 gets 20 wins, which would put it at the top if the
        // list were rebuilt.
        TestSupport.await(firestore.collection("users").document("p1").update("wins", 20));
        TestSupport.settle();
        // The same adapter instance shows that the list was not replaced after destroy.
        assertSame(shown, list.getAdapter());
    }

    @Test
    public void suggestTopicsListsSuggestsAndVotesOnce() {
        ActivityController<SuggestTopics> controller = Robolectric.buildActivity(SuggestTopics.class).setup();
        SuggestTopics screen = controller.get();
        ListView list = screen.findViewById(R.id.previously_suggested);
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        View top = list.getAdapter().getView(0, null, list);
        // The first row is Dinosaurs, marked as being worked on.
        assertEquals("Dinosaurs", text(top, R.id.theme));
        assertEquals(screen.getString(R.string.we_are_working_on_it), text(top, R.id.working_on_it));

        screen.findViewById(R.id.submit).performClick();
        // An empty topic is refused with this toast, and nothing is written.
        assertEquals("Please input the topic", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.topic_suggested)).setText("Robots");
        screen.findViewById(R.id.submit).performClick();
        // The two existing topics plus Robots give 3 rows.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);
        TestSupport.waitUntil(() -> "Submitted".equals(ShadowToast.getTextOfLatestToast()));
        // A newly suggested topic starts with one vote.
        assertEquals("1", text(row(list, "Robots"), R.id.votes));

        // A tap on Weather (1 vote) votes; a second tap is refused.
        list.performItemClick(null, position(list, "Weather"), 0);
        // The vote is stored asynchronously, so the test waits until the rebuilt row shows 2.
        TestSupport.waitUntil(() -> "2".equals(text(row(list, "Weather"), R.id.votes)));
        list.performItemClick(null, position(list, "Weather"), 0);
        // The second tap is refused at once with a toast.
        assertEquals(screen.getString(R.string.you_have_already_voted), ShadowToast.getTextOfLatestToast());
        // The stored count under this entry is still 2, so the refused tap wrote nothing.
        assertEquals(2, (int) read("suggested_decks/-NseedDeckIdea00002/votes").getValue(Integer.class));

        ListAdapter shown = list.getAdapter();
        controller.pause().stop().destroy();
        // The vote count changes only after the screen is destroyed; an unchanged adapter means
        // the list no longer follows updates.
        TestSupport.await(FirebaseDatabase.getInstance().getReference("suggested_decks/-NseedDeckIdea00002/votes").setValue(3));
        TestSupport.settle();
        assertSame(shown, list.getAdapter());
    }

    @Test
    public void settingsStorePointsAndSeconds() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Before any choice, 10 points and normal speed are selected.
        assertTrue(screen.findViewById(R.id.points_10).isSelected());
        assertTrue(screen.findViewById(R.id.speed_normal).isSelected());

        screen.findViewById(R.id.points_15).performClick();
        screen.findViewById(R.id.speed_fast).performClick();
        // Choosing 15 points deselects the 10-point button, so only one points option is selected
        // at a time.
        assertFalse(screen.findViewById(R.id.points_10).isSelected());
        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals(15, settings.getInt(SettingsActivity.POINTS, 0));
        // The fast speed is stored as 30 seconds.
        assertEquals(30, settings.getInt(SettingsActivity.SECONDS, 0));

        // A fresh instance reads the stored settings back and selects fast speed in place of
        // normal.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(again.findViewById(R.id.points_15).isSelected());
        assertTrue(again.findViewById(R.id.speed_fast).isSelected());
        assertFalse(again.findViewById(R.id.speed_normal).isSelected());
    }

    /**
     * This is a linear scan that builds each row to read its theme. An absent theme throws
     * AssertionError, so the failure names the missing row.
     */
    private static int position(ListView list, String theme) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (theme.equals(text(list.getAdapter().getView(i, null, list), R.id.theme))) return i;
        }
        throw new AssertionError("no row " + theme);
    }

    /**
     * A new view is built on every call, so its text reflects the adapter's current data, which
     * lets waitUntil conditions see updated votes.
     */
    private static View row(ListView list, String theme) {
        return list.getAdapter().getView(position(list, theme), null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Gives the tests a short local name for reading a database path through TestSupport.
     */
    private static DataSnapshot read(String path) {
        return TestSupport.read(path);
    }
}
