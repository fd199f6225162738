/*
 * Runs the Shop activity with its Shop, Decks and Power-ups tabs and the two deck detail screens
 * against Firestore, for a player signed in with 600 coins. It covers switching tabs, the reward
 * video, store purchases made paid or unpaid through BillingSwitch, pausing and buying numbered
 * and themed decks, and power-ups bought with coins. Several tests read the number of registered
 * Firestore snapshot listeners through reflection before a screen is built and after it is
 * destroyed, to check that screens remove the listeners they add. Direct Firestore updates play
 * changes made on another device. Helpers open the shop, wait for a grid to reach an expected row
 * count and lay out the product list so its rows exist. tearDown resets billing and destroys any
 * controller still held.
 */
package com.welvilia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingSwitch;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Rules;
import com.welvilia.activities.shop.DeckDetail;
import com.welvilia.activities.shop.DeckDetailTheme;
import com.welvilia.activities.shop.DecksFragment;
import com.welvilia.activities.shop.PowerUpsFragment;
import com.welvilia.activities.shop.Shop;
import com.welvilia.activities.shop.ShopFragment;
import com.welvilia.app.App;
import com.welvilia.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shop and its tabs Shop, Decks and Power-ups, and the deck detail screens (J48-J56). */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private User me;
    private ActivityController<Shop> controller;
    /**
     * Replaced whenever a test opens the shop again or recreates it.
     */
    private Shop shop;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Every test starts with purchases unpaid; only the paid test turns them on.
        BillingSwitch.setPaid(false);
        me = TestSupport.signIn("Ann", 600);
    }

    @After
    public void tearDown() {
        BillingSwitch.setPaid(false);
        // Tests that destroyed the shop themselves set controller to null, so it is not destroyed
        // twice.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void opensOnDecksWithLiveCoinsAndSwitchesTabs() {
        // Counted before the shop exists, so a listener left behind after destroy shows up as a
        // difference.
        int listeners = listeners();
        open(true);
        ViewPager pager = shop.findViewById(R.id.container);
        // With MORE_CARDS set, the shop opens on page 1, the Decks tab, and stores the DECKS_SEEN
        // value of 4 under DECK_NUMBER.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(4, shop.getSharedPreferences("DECK_NUMBER", Context.MODE_PRIVATE).getInt("DECK_NUMBER", 0));

        // A coin change made elsewhere must reach the coins view while the shop is open.
        setCoins(700);
        TestSupport.waitUntil(() -> "700".contentEquals(coinsText()));
        shop.findViewById(R.id.powerups).performClick();
        assertEquals(2, pager.getCurrentItem());
        shop.findViewById(R.id.more_cards).performClick();
        assertEquals(0, pager.getCurrentItem());
        shop.findViewById(R.id.home).performClick();
        assertTrue(shop.isFinishing());
        controller.pause().stop().destroy();
        // Nulled so tearDown does not destroy the shop a second time.
        controller = null;
        assertEquals(listeners, listeners());
    }

    @Test
    public void rewardVideoPays50() {
        open(false);
        shop.findViewById(R.id.reward_video).performClick();
        // 600 plus the 50 reward gives 650, which the coins view also shows.
        TestSupport.waitUntil(() -> TestSupport.firestoreUser(me.uid).coins == 650);
        TestSupport.waitUntil(() -> shop.getString(R.string.you_got_50).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("650", coinsText().toString());
    }

    @Test
    public void unpaidPurchaseGrantsNothing() {
        open(false);
        // With billing unpaid, neither product grants anything: coins stay 600, allDecks stays
        // false and ads stay on.
        buy("500 coins");
        buy("premium");
        TestSupport.settle();
        User stored = TestSupport.firestoreUser(me.uid);
        assertEquals(600, stored.coins);
        assertFalse(stored.allDecks);
        assertTrue(stored.ads);
    }

    @Test
    public void paidCoinPackAndPremiumAreGranted() {
        BillingSwitch.setPaid(true);
        open(false);
        buy("500 coins");
        // The coin pack adds 500, so 600 becomes 1100.
        TestSupport.waitUntil(() -> TestSupport.firestoreUser(me.uid).coins == 1100);
        TestSupport.waitUntil(() -> shop.getString(R.string.coins_added).equals(ShadowToast.getTextOfLatestToast()));
        // BillingSwitch must report no owned purchases once the coin pack has been granted.
        assertEquals(0, BillingSwitch.owned());

        // Premium sets allDecks, turns ads off, sets freeGames both in Firestore and in App,
        // clears the SHOW_PREMIUM preference and shows the product's bought mark.
        buy("premium");
        TestSupport.waitUntil(() -> TestSupport.firestoreUser(me.uid).allDecks);
        User stored = TestSupport.firestoreUser(me.uid);
        assertFalse(stored.ads);
        assertTrue(stored.freeGames);
        assertTrue(App.freeGames);
        assertFalse(shop.getSharedPreferences("RATE_US", Context.MODE_PRIVATE).getBoolean("SHOW_PREMIUM", true));
        assertEquals(View.VISIBLE, product("premium").findViewById(R.id.bought).getVisibility());
    }

    @Test
    public void numberedDecksPauseAndResume() {
        // Six numbered rows are shown, with deck 6 at position 0 and a visible price because it is
        // not bought.
        GridView grid = decksGrid(R.id.power_ups, 6);
        View deck6 = grid.getAdapter().getView(0, null, grid);
        assertEquals("6" + shop.getString(R.string.th_exp), text(deck6, R.id.answer));
        assertEquals(View.VISIBLE, deck6.findViewById(R.id.price).getVisibility());

        // Decks 1-3 are bought; position 3 is deck 3.
        Switch onOff = grid.getAdapter().getView(3, null, grid).findViewById(R.id.on_off);
        assertTrue(onOff.isChecked());
        onOff.performClick();
        // Switching deck 3 off stores "3" in paused_decks, and switching it back on stores an
        // empty string.
        TestSupport.waitUntil(() -> "3".equals(TestSupport.firestoreUser(me.uid).paused_decks));
        onOff.performClick();
        TestSupport.waitUntil(() -> "".equals(TestSupport.firestoreUser(me.uid).paused_decks));
    }

    @Test
    public void themedDecksPauseAndResume() {
        // The player owns the themed decks Space and Kitchen, stored without a space after the
        // comma.
        TestSupport.await(FirebaseFirestore.getInstance().collection("users").document(me.uid)
                .update("decks_themed", "Space,Kitchen"));
        GridView grid = decksGrid(R.id.topic_decks, 6);
        // Highest id first: Monsters (6) on top, Space (1) last.
        assertEquals("Monsters", text(grid.getAdapter().getView(0, null, grid), R.id.answer));
        Switch space = grid.getAdapter().getView(5, null, grid).findViewById(R.id.on_off);
        Switch kitchen = grid.getAdapter().getView(4, null, grid).findViewById(R.id.on_off);
        space.performClick();
        kitchen.performClick();
        // Paused themed decks are stored in tap order, joined by a comma and a space; turning
        // Space back on leaves only Kitchen.
        TestSupport.waitUntil(() -> "Space, Kitchen".equals(TestSupport.firestoreUser(me.uid).paused_decks_themed));
        space.performClick();
        TestSupport.waitUntil(() -> "Kitchen".equals(TestSupport.firestoreUser(me.uid).paused_decks_themed));
    }

    @Test
    public void buyNumberedDeck() {
        GridView grid = decksGrid(R.id.power_ups, 6);
        // Tapping unbought deck 6 opens the detail screen with its number and the price "500".
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent intent = shadowOf(shop).getNextStartedActivity();
        assertEquals(6, intent.getIntExtra("DECK", 0));
        assertEquals("500", intent.getStringExtra("PRICE"));

        int listeners = listeners();
        // The listener count is taken after the shop has settled, so only listeners the detail
        // screen adds are compared.
        ActivityController<DeckDetail> detailController = Robolectric.buildActivity(DeckDetail.class, intent).setup();
        DeckDetail detail = detailController.get();
        GridView samples = detail.findViewById(R.id.cards);
        TestSupport.waitUntil(() -> samples.getAdapter() != null);
        // The deck detail shows nine sample cards.
        assertEquals(9, samples.getAdapter().getCount());
        confirm(detail.findViewById(R.id.buy_deck));
        TestSupport.waitUntil(detail::isFinishing);
        User stored = TestSupport.firestoreUser(me.uid);
        // 600 minus the 500 price leaves 100, and deck 6 is appended to the owned list "0,1,2,3".
        assertEquals(100, stored.coins);
        assertEquals("0,1,2,3,6", stored.decks);
        assertEquals(detail.getString(R.string.deck_purchased), ShadowToast.getTextOfLatestToast());
        detailController.pause().stop().destroy();
        assertEquals(listeners, listeners());
    }

    @Test
    public void buyThemedDeckNeedsEnoughCoins() {
        GridView grid = decksGrid(R.id.topic_decks, 6);
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent intent = shadowOf(shop).getNextStartedActivity();
        // Themed decks are passed to the detail screen by their id as a string; Monsters is id 6.
        assertEquals("6", intent.getStringExtra("ID"));
        // 499 is one coin under the 500 price implied by the final balance of 100.
        setCoins(499);

        int listeners = listeners();
        ActivityController<DeckDetailTheme> detailController = Robolectric.buildActivity(DeckDetailTheme.class, intent).setup();
        DeckDetailTheme detail = detailController.get();
        GridView samples = detail.findViewById(R.id.cards);
        TestSupport.waitUntil(() -> samples.getAdapter() != null);
        ImageView picture = detail.findViewById(R.id.icon);
        // Waiting for the picture means the screen has finished loading before the buy is tried.
        TestSupport.waitUntil(() -> picture.getDrawable() != null);
        detail.findViewById(R.id.buy_deck).performClick();
        assertEquals(detail.getString(R.string.you_dont_have_enough), ShadowToast.getTextOfLatestToast());

        setCoins(600);
        // Settling lets the detail screen see the 600 coins before the purchase is confirmed.
        TestSupport.settle();
        confirm(detail.findViewById(R.id.buy_deck));
        TestSupport.waitUntil(detail::isFinishing);
        User stored = TestSupport.firestoreUser(me.uid);
        assertEquals(100, stored.coins);
        // The themed list starts empty, so the bought name is appended after a leading comma.
        assertEquals(",Monsters", stored.decks_themed);
        detailController.pause().stop().destroy();
        assertEquals(listeners, listeners());
    }

    @Test
    public void numberedDecksFollowTheAnswerCount() {
        // With 300 answers, the numbered grid has five rows, deck 5 on top; with 400 it has six.
        setAnswers(300);
        GridView grid = decksGrid(R.id.power_ups, 5);
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals(5, shadowOf(shop).getNextStartedActivity().getIntExtra("DECK", 0));
        // The first shop is destroyed here because decksGrid opens a new one and replaces
        // controller.
        controller.pause().stop().destroy();

        setAnswers(400);
        decksGrid(R.id.power_ups, 6);
    }

    @Test
    public void recycledDeckRowsKeepOnlyTheirOwnListeners() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // Deck 3 is paused and Space is a paused themed deck, so rows of each state exist to
        // rebind.
        TestSupport.await(firestore.collection("users").document(me.uid).update("paused_decks", "3"));
        TestSupport.await(firestore.collection("users").document(me.uid).update("decks_themed", "Space,Kitchen"));
        TestSupport.await(firestore.collection("users").document(me.uid).update("paused_decks_themed", "Space"));
        GridView grid = decksGrid(R.id.power_ups, 6);
        // Deck 6 (not bought), then deck 2 (on), then deck 3 (paused) in one recycled row.
        View row = grid.getAdapter().getView(0, null, grid);
        // Clicking the row rebound to bought deck 2 must not open the detail screen that deck 6's
        // row opens.
        grid.getAdapter().getView(4, row, grid).performClick();
        assertNull(shadowOf(shop).getNextStartedActivity());
        // Rebinding the same row to paused deck 3 changes its switch; the checks at the end
        // require that this writes nothing.
        grid.getAdapter().getView(3, row, grid);

        GridView topics = fragment(DecksFragment.class).getView().findViewById(R.id.topic_decks);
        // Monsters (not bought), then Kitchen (on), then Space (paused).
        View topic = topics.getAdapter().getView(0, null, topics);
        // The themed grid is checked in the same way: a bought deck's row opens nothing, and
        // rebinding to paused Space must not write.
        topics.getAdapter().getView(4, topic, topics).performClick();
        assertNull(shadowOf(shop).getNextStartedActivity());
        topics.getAdapter().getView(5, topic, topics);
        // Settling lets any write the rebinding caused land before the stored values are read.
        TestSupport.settle();
        User stored = TestSupport.firestoreUser(me.uid);
        assertEquals("3", stored.paused_decks);
        assertEquals("Space", stored.paused_decks_themed);
    }

    @Test
    public void smallThemedDeckWithoutPictureOpens() {
        // A themed deck with id 7, five cards and no picture field is written straight to
        // Firestore.
        Map<String, Object> deck = new HashMap<>();
        deck.put("name", "Tiny");
        deck.put("cards", Arrays.asList("a", "b", "c", "d", "e"));
        deck.put("cards_number", 5);
        TestSupport.await(FirebaseFirestore.getInstance().collection("en").document("decks")
                .collection("list").document("7").set(deck));
        // The new deck makes seven themed rows, and being the highest id it comes first.
        GridView grid = decksGrid(R.id.topic_decks, 7);
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent intent = shadowOf(shop).getNextStartedActivity();
        assertEquals("7", intent.getStringExtra("ID"));

        DeckDetailTheme detail = Robolectric.buildActivity(DeckDetailTheme.class, intent).setup().get();
        GridView samples = detail.findViewById(R.id.cards);
        TestSupport.waitUntil(() -> samples.getAdapter() != null);
        // The five cards plus a trailing "…and 0 more" item make six entries.
        assertEquals(6, samples.getAdapter().getCount());
        assertEquals("…and 0 more", samples.getAdapter().getItem(5));
    }

    @Test
    public void deckBuyThatFailsIsNotShownAsDone() {
        Intent intent = new Intent().putExtra("DECK", 6).putExtra("DECK_NAME", "6th")
                .putExtra("CARDS", "50").putExtra("PRICE", "500");
        DeckDetail detail = Robolectric.buildActivity(DeckDetail.class, intent).setup().get();
        // Settling first lets the screen load before the user document is refused.
        TestSupport.settle();
        Rules.deny("users/" + me.uid);
        confirm(detail.findViewById(R.id.buy_deck));
        // The screen still closes, but with the error toast instead of the purchased one.
        TestSupport.waitUntil(detail::isFinishing);
        assertEquals(detail.getString(R.string.something_is_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedShopStillListsDecksAndPowerUps() {
        open(false);
        shop.findViewById(R.id.powerups).performClick();
        TestSupport.settle();
        // Recreating after switching to the Power-ups tab checks that the fragments rebuilt by the
        // fragment manager still fill their grids.
        controller.recreate();
        // recreate creates a new activity instance, so the field is refreshed from the controller.
        shop = controller.get();
        TestSupport.settle();
        GridView powerUps = fragment(PowerUpsFragment.class).getView().findViewById(R.id.topic_decks);
        assertEquals(2, powerUps.getAdapter().getCount());
        GridView decks = fragment(DecksFragment.class).getView().findViewById(R.id.power_ups);
        TestSupport.waitUntil(() -> decks.getAdapter() != null && decks.getAdapter().getCount() == 6);
    }

    @Test
    public void suggestTopicOpensSuggestTopics() {
        open(true);
        DecksFragment decks = fragment(DecksFragment.class);
        decks.getView().findViewById(R.id.suggest_topic).performClick();
        assertEquals(SuggestTopics.class.getName(),
                shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyPowerUpWithCoins() {
        open(false);
        shop.findViewById(R.id.powerups).performClick();
        TestSupport.settle();
        GridView grid = fragment(PowerUpsFragment.class).getView().findViewById(R.id.topic_decks);
        grid.performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Here power1 in Firestore becomes 1, and 600 minus the 250 price leaves 350.
        TestSupport.waitUntil(() -> TestSupport.firestoreUser(me.uid).power1 == 1);
        assertEquals(350, TestSupport.firestoreUser(me.uid).coins);
        assertEquals(1, shop.getSharedPreferences("INVENTORY", Context.MODE_PRIVATE).getInt("-1", 0));
        assertEquals(shop.getString(R.string.in_inventory) + "1",
                text(grid.getAdapter().getView(1, null, grid), R.id.inInventory));

        // 200 coins is less than the 250 price, so the next tap is refused with a toast.
        setCoins(200);
        TestSupport.waitUntil(() -> "200".contentEquals(coinsText()));
        grid.performItemClick(null, 1, 1);
        assertEquals(shop.getString(R.string.you_dont_have_enough), ShadowToast.getTextOfLatestToast());
    }

    private void open(boolean moreCards) {
        // DECKS_SEEN is always passed as 4; MORE_CARDS is added only when asked for and makes the
        // shop open on the Decks tab.
        Intent intent = new Intent().putExtra("DECKS_SEEN", 4);
        if (moreCards) intent.putExtra("MORE_CARDS", true);
        controller = Robolectric.buildActivity(Shop.class, intent).setup();
        shop = controller.get();
        // Waiting for 600 means the player's Firestore data has reached the screen.
        TestSupport.waitUntil(() -> "600".contentEquals(coinsText()));
    }

    /** Replaces the answer list that the numbered decks are cut from, 50 answers a deck. */
    private static void setAnswers(int count) {
        List<String> answers = new ArrayList<>();
        for (int i = 0; i < count; i++) answers.add("answer " + i);
        TestSupport.await(FirebaseFirestore.getInstance().collection("en").document("answers")
                .set(Collections.singletonMap("answers", answers)));
    }

    /** The Firestore snapshot listeners still registered. */
    private static int listeners() {
        try {
            Field registrations = FirebaseFirestore.class.getDeclaredField("registrations");
            registrations.setAccessible(true);
            return ((List<?>) registrations.get(FirebaseFirestore.getInstance())).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private CharSequence coinsText() {
        return ((TextView) shop.findViewById(R.id.coins_amount)).getText();
    }

    /** Another device changes the player's coins. */
    private void setCoins(int coins) {
        TestSupport.await(FirebaseFirestore.getInstance().collection("users").document(me.uid).update("coins", coins));
    }

    /**
     * Returns the first fragment of the given type among those the shop's fragment manager holds,
     * or fails the test when there is none.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : shop.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Opens a fresh shop on the Decks tab and waits for the given grid's adapter to hold exactly
     * rows items before returning it.
     */
    private GridView decksGrid(int id, int rows) {
        open(true);
        GridView grid = fragment(DecksFragment.class).getView().findViewById(id);
        TestSupport.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == rows);
        return grid;
    }

    /** The laid-out row of the product whose name starts with the given text. */
    private View product(String name) {
        RecyclerView list = fragment(ShopFragment.class).getView().findViewById(R.id.productList);
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 9);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.name).startsWith(name)) return row;
        }
        throw new AssertionError("no product " + name);
    }

    private void buy(String name) {
        // Settling afterwards lets the purchase flow finish before the caller checks the outcome.
        product(name).findViewById(R.id.buy).performClick();
        TestSupport.settle();
    }

    /**
     * Settles before tapping so the screen has loaded, then accepts the confirm dialog the tap
     * opened.
     */
    private static void confirm(View button) {
        TestSupport.settle();
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
