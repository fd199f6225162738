/*
 * Covers MainActivity's dialogs and menu shortcuts, reusing MainActivityTest's static helpers for
 * preferences, the started-activity queue and database reads. setUp signs in Bob with 100 coins
 * and marks today's daily coins as collected. It also stores 11 under DECK_NUMBER, which most shop
 * intents return as DECKS_SEEN. click() taps a view in the given dialog, or in the activity when
 * the dialog is null, settles, and returns the latest dialog, so nested menus can be walked by
 * chaining calls.
 */
package com.welvilia;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;
import com.welvilia.activities.SettingsActivity;
import com.welvilia.activities.shop.Shop;
import com.welvilia.app.App;
import com.welvilia.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.branch.referral.TestCredits;
import server.FcmSendServer;

import static com.welvilia.MainActivityTest.collected;
import static com.welvilia.MainActivityTest.nextStarted;
import static com.welvilia.MainActivityTest.prefs;
import static com.welvilia.MainActivityTest.rtdb;
import static com.welvilia.MainActivityTest.started;
import static com.welvilia.TestSupport.firestoreUser;
import static com.welvilia.TestSupport.settle;
import static com.welvilia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The home screen's dialogs: new decks, rate us, forms, coins menu, invites, referral coins, suggestions. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDialogsTest {
    private User me;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        me = TestSupport.signIn("Bob", 100);
        collected(0);
        // 11 matches the DECKS_SEEN that the shop intents below are expected to carry.
        prefs("DECK_NUMBER").edit().putInt("DECK_NUMBER", 11).commit();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activity = controller.get();
        settle();
    }

    private Dialog click(Dialog dialog, int id) {
        (dialog == null ? activity.findViewById(id) : dialog.findViewById(id)).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newDecksLeadToTheShop() {
        // With the stored count at 3, the new-decks dialog appears on open, and the shop still
        // receives 11 as DECKS_SEEN.
        prefs("DECK_NUMBER").edit().putInt("DECK_NUMBER", 3).commit();
        prefs("RATE_US").edit().putInt("RATE_US", 1).commit();
        open();
        click(ShadowDialog.getLatestDialog(), R.id.open_shop);
        Intent shop = nextStarted();
        assertEquals(Shop.class.getName(), started(shop));
        assertEquals(11, shop.getIntExtra("DECKS_SEEN", 0));
    }

    @Test
    public void ratingPaysAndOpensTheStore() {
        // A RATE_US count of 6 brings up the rating dialog on open.
        prefs("RATE_US").edit().putInt("RATE_US", 6).commit();
        open();
        click(ShadowDialog.getLatestDialog(), R.id.rate_us);
        // Rating pays 500 coins, taking Bob from 100 to 600, opens the app's store page and stops
        // the dialog from showing again.
        waitUntil(() -> firestoreUser(me.uid).coins == 600);
        assertTrue(nextStarted().getDataString().contains("details?id=com.welvilia"));
        assertFalse(prefs("RATE_US").getBoolean("SHOW", true));
    }

    @Test
    public void bugReportGoesToAMailChooser() {
        open();
        Dialog form = click(null, R.id.report_bug);
        // Submitting an empty report starts nothing.
        click(form, R.id.submit);
        assertNull(nextStarted());
        ((EditText) form.findViewById(R.id.text)).setText("Cards repeat");
        click(form, R.id.submit);
        // The filled report is sent as a chooser whose wrapped ACTION_SENDTO intent holds the
        // subject and the typed text.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(activity.getString(R.string.report_a_bug), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Cards repeat", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackFormOpensByItselfOnce() {
        // With a count of 16 and SHOW false, the feedback form opens by itself and records
        // FEEDBACK_SHOWN once submitted.
        prefs("RATE_US").edit().putInt("RATE_US", 16).putBoolean("SHOW", false).commit();
        open();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.text)).setText("Fun");
        click(form, R.id.submit);
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(prefs("RATE_US").getBoolean("FEEDBACK_SHOWN", false));
    }

    @Test
    public void shortcutsOpenSettingsAndShop() {
        open();
        click(null, R.id.settings);
        assertEquals(SettingsActivity.class.getName(), started(nextStarted()));
        click(null, R.id.buy_premium);
        assertEquals(11, nextStarted().getIntExtra("DECKS_SEEN", 0));
        click(null, R.id.remove_ads);
        assertEquals(Shop.class.getName(), started(nextStarted()));
        click(null, R.id.more_cards);
        Intent shop = nextStarted();
        assertEquals(11, shop.getIntExtra("DECKS_SEEN", 0));
        assertTrue(shop.getBooleanExtra("MORE_CARDS", false));
    }

    @Test
    public void coinsMenuLeadsToShopAndAds() {
        open();
        click(click(null, R.id.coins_plus), R.id.buy_coins);
        Intent shop = nextStarted();
        assertEquals(Shop.class.getName(), started(shop));
        assertEquals(11, shop.getIntExtra("DECKS_SEEN", 0));
        click(click(null, R.id.coins_plus), R.id.watch_ad);
        assertEquals(EarnCoins.class.getName(), started(nextStarted()));
    }

    @Test
    public void invitesFriendsWithABranchLink() {
        open();
        // The path goes coins menu, then invite, then share; the shared text carries Bob's uid and
        // a token query.
        click(click(click(null, R.id.coins_plus), R.id.invite_people), R.id.share_link);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(activity.getString(R.string.check_out_this_app)));
        assertTrue(text.contains("/user/" + me.uid + "?token="));
    }

    @Test
    public void redeemsReferralCredits() throws Exception {
        // 40 referral credits plus a first session with a referrer token make the screen push a
        // notification to that token on open.
        TestCredits.set(40);
        App.isFirstSessionFromBranch = true;
        App.token = "referrer-token";
        open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitUntil(() -> !FcmSendServer.received().isEmpty());
        JSONObject sent = FcmSendServer.received().get(0);
        assertEquals("referrer-token", sent.getString("to"));
        assertEquals(activity.getString(R.string.you_received_100), sent.getJSONObject("notification").getString("body"));
        click(dialog, R.id.redeem);
        // Redeeming adds the 40 credits, taking Bob from 100 to 140.
        waitUntil(() -> firestoreUser(me.uid).coins == 140);
    }

    @Test
    public void suggestsACardForADeck() {
        open();
        Dialog form = click(click(null, R.id.coins_plus), R.id.suggest_cards);
        ((Spinner) form.findViewById(R.id.suggested_for_deck)).setSelection(1);
        settle();
        click(form, R.id.submit);
        // Submitting without card text is refused with a toast and stores nothing.
        assertEquals(activity.getString(R.string.please_fill_in), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.card_text)).setText("A ___ in a hat");
        click(form, R.id.submit);
        assertEquals(activity.getString(R.string.card_submitted), ShadowToast.getTextOfLatestToast());
        DataSnapshot card = rtdb("suggested_cards_Dinosaurs").getChildren().iterator().next();
        assertEquals("A ___ in a hat", card.child("card_text").getValue(String.class));
        assertEquals(me.uid, card.child("users_id").getValue(String.class));
    }
}
