/*
 * Exercises the PowerUps screen for a player signed in with 250 coins. Watching the reward video
 * adds 50 coins in Firestore. Buying a power-up is a grid tap and then a confirm dialog; it takes
 * coins, raises a count in the INVENTORY preferences and updates the grid label. setUp waits for
 * the coins view to show 250, so each test starts after the player's data has loaded.
 */
package com.welvilia;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The old power-ups screen (J104): an AdMob video for coins, and power-ups bought with coins. */
@RunWith(RobolectricTestRunner.class)
public class PowerUpsTest {
    private User me;
    private ActivityController<PowerUps> controller;
    private PowerUps screen;

    @Before
    public void setUp() {
        TestSupport.reset();
        // The 250 coins are the basis of every price checked below.
        me = TestSupport.signIn("Ann", 250);
        controller = Robolectric.buildActivity(PowerUps.class).setup();
        screen = controller.get();
        TextView coins = screen.findViewById(R.id.coins_amount);
        // Waits for the screen to show the stored balance before any tap.
        TestSupport.waitUntil(() -> "250".contentEquals(coins.getText()));
    }

    @Test
    public void videoPaysThenRefresherAndMinusOneAreBought() {
        screen.findViewById(R.id.reward_video).performClick();
        // 250 plus the 50 reward gives 300.
        TestSupport.waitUntil(() -> TestSupport.firestoreUser(me.uid).coins == 300);
        TestSupport.waitUntil(() -> "You got +50 coins!".equals(ShadowToast.getTextOfLatestToast()));

        // Position 0 costs 50 and position 1 costs 250 (see the next test), so the 300 coins are
        // spent exactly and the balance reaches 0.
        buy(0);
        buy(1);
        TestSupport.waitUntil(() -> "0".contentEquals(((TextView) screen.findViewById(R.id.coins_amount)).getText()));
        User stored = TestSupport.firestoreUser(me.uid);
        // The purchases are counted in the INVENTORY preferences, while the Firestore power1 and
        // powerRefresher fields stay 0.
        assertEquals(0, stored.coins);
        assertEquals(0, stored.power1);
        assertEquals(0, stored.powerRefresher);
        assertEquals(1, screen.getSharedPreferences("INVENTORY", Context.MODE_PRIVATE).getInt("Refresher", 0));
        assertEquals(1, screen.getSharedPreferences("INVENTORY", Context.MODE_PRIVATE).getInt("-1", 0));
        GridView grid = screen.findViewById(R.id.topic_decks);
        TextView inventory = grid.getAdapter().getView(1, null, grid).findViewById(R.id.inInventory);
        assertEquals("In Inventory: 1", inventory.getText().toString());

        // Coins earned elsewhere since the screen read them are kept.
        TestSupport.await(FirebaseFirestore.getInstance().collection("users").document(me.uid).update("coins", 400));
        // After another device sets the balance to 400, the video gives 450 rather than 50, so the
        // reward is added to the current stored value.
        screen.findViewById(R.id.reward_video).performClick();
        TestSupport.waitUntil(() -> TestSupport.firestoreUser(me.uid).coins == 450);
        // No tearDown exists here, so each test destroys its own activity.
        controller.pause().stop().destroy();
    }

    @Test
    public void tooFewCoinsForMinusOne() {
        buy(0);
        // Position 0 costs 50, so 250 drops to 200.
        TestSupport.waitUntil(() -> TestSupport.firestoreUser(me.uid).coins == 200);
        GridView grid = screen.findViewById(R.id.topic_decks);
        // Position 1 costs 250, more than the 200 left, so it is refused with a toast and the
        // inventory count stays 0.
        grid.performItemClick(null, 1, 1);
        assertEquals("You don't have enough coins!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.getSharedPreferences("INVENTORY", Context.MODE_PRIVATE).getInt("-1", 0));
        controller.pause().stop().destroy();
    }

    /** Taps a power-up and confirms the purchase. */
    private void buy(int position) {
        GridView grid = screen.findViewById(R.id.topic_decks);
        grid.performItemClick(null, position, position);
        // Relies on the tap having just opened a confirm dialog, which is the latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the purchase's writes finish before the caller checks them.
        TestSupport.settle();
    }
}
