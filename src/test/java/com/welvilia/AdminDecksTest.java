/*
 * Drives the deck admin screens. Decks lists prep or live decks according to a switch; it opens
 * DeckManage, or in pick mode offers AnswersList or LinkCardsToSentence. DeckManage renames and
 * edits a deck and launches a prep deck into the live decks. AnswersList and LinkCardsToSentence
 * append a card with its sentence links and may reward a player. Screens whose database listeners
 * must stop are built through an ActivityController, so a test can destroy them, change the data,
 * and check that the list kept the same adapter object.
 */
package com.welvilia;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.database.Rules;
import com.welvilia.activities.admin.AnswersList;
import com.welvilia.activities.admin.DeckManage;
import com.welvilia.activities.admin.Decks;
import com.welvilia.activities.admin.LinkCardsToSentence;
import com.welvilia.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import server.FcmSendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The deck admin screens (J92-J95), opened by an explicit Intent with their callers' extras. */
@RunWith(RobolectricTestRunner.class)
public class AdminDecksTest extends AdminScreens {
    /**
     * The switch starts on prep decks. Plus with an empty field adds nothing, and with a name it
     * adds a deck whose cards_number is 0.
     */
    @Test
    public void decksListsPrepDecksAddsOneAndOpensIt() {
        Decks screen = open(Decks.class);
        ListView list = screen.findViewById(R.id.decks);
        assertEquals("Dinosaurs", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
        screen.findViewById(R.id.plus).performClick();
        TestSupport.settle();
        assertEquals(1, list.getAdapter().getCount());

        ((EditText) screen.findViewById(R.id.cardSentence)).setText("Pirates");
        screen.findViewById(R.id.plus).performClick();
        TestSupport.settle();
        assertEquals("Submitted deck", ShadowToast.getTextOfLatestToast());
        Map<?, ?> added = (Map<?, ?>) list.getAdapter().getItem(1);
        assertEquals("Pirates", added.get("name"));
        // The new deck's key comes from the list item's id, and the number reads back as a Long.
        assertEquals(0L, value("prep_decks/" + added.get("id") + "/cards_number"));

        // An item click opens DeckManage with the shown type and the deck's key.
        shadowOf(list).performItemClick(0);
        Intent next = next(DeckManage.class);
        assertEquals("prep_decks", next.getStringExtra("type"));
        assertEquals("-NseedPrepDeck00001", next.getStringExtra("id"));

        ((Switch) screen.findViewById(R.id.type)).setChecked(false);
        TestSupport.settle();
        assertEquals("Kitchen", ((Map<?, ?>) list.getAdapter().getItem(1)).get("name"));
    }

    /**
     * After switching to live decks, a change to a prep deck leaves Space in row 0. After destroy,
     * a live deck change keeps the very same adapter, so no listener is still replacing it.
     */
    @Test
    public void decksFollowsOnlyTheShownTypeUntilClosed() {
        ActivityController<Decks> controller = Robolectric.buildActivity(Decks.class, new Intent(app, Decks.class)).setup();
        ListView list = controller.get().findViewById(R.id.decks);
        ((Switch) controller.get().findViewById(R.id.type)).setChecked(false);
        TestSupport.settle();
        set(PREP + "/name", "Big dinosaurs");
        TestSupport.settle();
        assertEquals("Space", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
        ListAdapter shown = list.getAdapter();
        controller.pause().stop().destroy();
        set("decks/1/name", "Outer space");
        TestSupport.settle();
        assertSame(shown, list.getAdapter());
    }

    /**
     * In pick mode an item click opens a dialog whose positive button goes to AnswersList and
     * negative button to LinkCardsToSentence. Both carry the player as give_coins_to, the text,
     * the deck type and id, and the deck's card count as the string "3".
     */
    @Test
    public void decksPickModeOffersAnswersListOrLinking() {
        Decks screen = open(Decks.class, "add_to_deck", true, "user_id", "u1", "card", "a sneaky llama");
        ListView list = screen.findViewById(R.id.decks);
        for (int which : new int[]{Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE}) {
            shadowOf(list).performItemClick(0);
            TestSupport.settle();
            press(which);
            Intent next = next(which == Dialog.BUTTON_POSITIVE ? AnswersList.class : LinkCardsToSentence.class);
            assertEquals("u1", next.getStringExtra("give_coins_to"));
            assertEquals("a sneaky llama", next.getStringExtra("text"));
            assertEquals("prep_decks", next.getStringExtra("type"));
            assertEquals("-NseedPrepDeck00001", next.getStringExtra("id"));
            assertEquals("3", next.getStringExtra("cards_size"));
        }
    }

    /**
     * Renaming updates the header, and editing row 1 replaces that entry in the deck's card list
     * in place, keeping the other two.
     */
    @Test
    public void deckManageRenamesEditsAndAddsACard() {
        DeckManage screen = open(DeckManage.class, "type", "prep_decks", "id", "-NseedPrepDeck00001");
        assertEquals("Dinosaurs", ((TextView) screen.findViewById(R.id.deck_name)).getText().toString());
        screen.findViewById(R.id.editName).performClick();
        submitEdit("Big dinosaurs");
        assertEquals("Big dinosaurs", ((TextView) screen.findViewById(R.id.deck_name)).getText().toString());

        ListView cards = screen.findViewById(R.id.cards);
        shadowOf(cards).performItemClick(1);
        submitEdit("a dinosaur omelette");
        assertEquals("Submitted!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("a nervous dinosaur", "a dinosaur omelette", "a fossil selfie"), value(PREP + "/cards"));

        ((EditText) screen.findViewById(R.id.card_text)).setText("a tiny volcano");
        screen.findViewById(R.id.plus).performClick();
        press(Dialog.BUTTON_NEGATIVE);
        Intent next = next(LinkCardsToSentence.class);
        assertEquals("a tiny volcano", next.getStringExtra("text"));
        assertEquals("prep_decks", next.getStringExtra("type"));
        assertEquals("3", next.getStringExtra("cards_size"));
    }

    @Test
    public void deckManageOffersNoCardBeforeItsDeckIsReadAndStopsListeningWhenClosed() {
        // While the prep deck cannot be read, plus opens no dialog at all.
        Rules.deny(PREP);
        DeckManage unread = open(DeckManage.class, "type", "prep_decks", "id", "-NseedPrepDeck00001");
        ((EditText) unread.findViewById(R.id.card_text)).setText("a tiny volcano");
        unread.findViewById(R.id.plus).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        Rules.allowAll();
        // The second half builds the screen through a controller so it can be destroyed, then
        // shows that a later card change leaves its adapter untouched.
        ActivityController<DeckManage> controller = Robolectric.buildActivity(DeckManage.class, new Intent(app, DeckManage.class)
                .putExtra("type", "prep_decks").putExtra("id", "-NseedPrepDeck00001")).setup();
        ListView cards = controller.get().findViewById(R.id.cards);
        TestSupport.settle();
        ListAdapter shown = cards.getAdapter();
        controller.pause().stop().destroy();
        set(PREP + "/cards/0", "a calm dinosaur");
        TestSupport.settle();
        assertSame(shown, cards.getAdapter());
    }

    @Test
    public void deckManageLaunchesAPrepDeckOnceItHasAPicture() {
        set("cards1/6/text", "Dinosaurs love * .");
        // Sentence 7 and the second prep card have empty suggestion lists.
        set("cards1/7/text", "Volcanoes hide * .");
        set("cards1/7/suggested_cards", "");
        set(PREP + "/suggested_cards/1", "");
        set(PREP + "/suggested_cards/2", "2,6,7");
        set(PREP + "/picture", null);
        // Launching asks for confirmation; with no picture the positive button only shows the
        // notify-administrator toast and the screen stays.
        DeckManage screen = open(DeckManage.class, "type", "prep_decks", "id", "-NseedPrepDeck00001");
        screen.findViewById(R.id.launch).performClick();
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please notify the administrator"));
        assertFalse(screen.isFinishing());

        set(PREP + "/picture", "deck3");
        screen.findViewById(R.id.launch).performClick();
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("Launched!", ShadowToast.getTextOfLatestToast());
        // With a picture, the prep deck is copied to decks/3, its three cards are numbered 363,
        // 364 and 365 by position, and each sentence named in a card's suggestion list gains that
        // number.
        assertTrue(screen.isFinishing());
        Map<?, ?> deck = (Map<?, ?>) value("decks/3");
        assertEquals("Dinosaurs", deck.get("name"));
        assertEquals("deck3", deck.get("picture"));
        assertEquals(3L, deck.get("cards_number"));
        assertEquals(Arrays.asList("a nervous dinosaur", "a dinosaur egg", "a fossil selfie"), deck.get("cards"));
        // The live decks hold 12 cards, so the new cards are numbered 363, 364 and 365.
        assertEquals("1,4,7,10,13,363", value("cards1/1/suggested_cards"));
        // Sentence 2 gains both 363 and 365 because cards 0 and 2 name it, while 364 from card 1's
        // empty list is added to no sentence.
        assertEquals("2,5,8,11,14,363,365", value("cards1/2/suggested_cards"));
        // Sentence 6 had no list and sentence 7 an empty one; both end as just "365", so an empty
        // list gains no leading comma.
        assertEquals("365", value("cards1/6/suggested_cards"));
        assertEquals("365", value("cards1/7/suggested_cards"));
        assertEquals("3,6,9,12,15", value("cards1/3/suggested_cards"));
        // The launched prep deck is deleted.
        assertNull(value(PREP));
    }

    @Test
    public void answersListBrowsesAndSearches() {
        AnswersList screen = open(AnswersList.class);
        ListView result = screen.findViewById(R.id.result);
        // The rows are 350 answers, 12 live deck cards and 3 prep cards, and the search matches
        // case-insensitively, so "DINO" finds two of them.
        assertEquals(350 + 12 + 3, result.getAdapter().getCount());
        ((EditText) screen.findViewById(R.id.searchName)).setText("DINO");
        assertEquals(2, result.getAdapter().getCount());
        assertEquals("a nervous dinosaur", result.getAdapter().getItem(0));
    }

    /**
     * add_similar on row 0 appends the text as card 3 (cards_size), copies answer 1's sentence
     * list "1,5", and raises cards_number to 4. The player goes from 200 to 300 coins and the
     * screen finishes.
     */
    @Test
    public void answersListAddsAsSimilarAndRewardsThePlayer() {
        User player = TestSupport.signIn("Ana", 200);
        AnswersList screen = open(AnswersList.class, "give_coins_to", player.uid, "text", "a sneaky llama",
                "type", "prep_decks", "id", "-NseedPrepDeck00001", "cards_size", "3");
        ListView result = screen.findViewById(R.id.result);
        TestSupport.waitUntil(() -> result.getAdapter() != null);
        // Row 0 is answer 1, suggested for sentences 1 and 5.
        row(result, 0).findViewById(R.id.add_similar).performClick();
        assertRewarded(player, 300);
        assertTrue(screen.isFinishing());
        assertEquals("a sneaky llama", value(PREP + "/cards/3"));
        assertEquals("1,5", value(PREP + "/suggested_cards/3"));
        assertEquals(4L, value(PREP + "/cards_number"));
    }

    /**
     * With "NONE" the card is still added even though the last card has no list, but no push is
     * sent.
     */
    @Test
    public void answersListWithoutAPlayerJustFinishes() {
        // The prep deck's last card has no suggestion list yet.
        set(PREP + "/suggested_cards/2", null);
        AnswersList screen = open(AnswersList.class, "give_coins_to", "NONE", "text", "a sneaky llama",
                "type", "prep_decks", "id", "-NseedPrepDeck00001", "cards_size", "3");
        ListView result = screen.findViewById(R.id.result);
        TestSupport.waitUntil(() -> result.getAdapter() != null);
        row(result, 0).findViewById(R.id.add_similar).performClick();
        TestSupport.waitUntil(screen::isFinishing);
        assertEquals(4L, value(PREP + "/cards_number"));
        // Settling first lets any late push arrive before checking that none was sent.
        TestSupport.settle();
        assertTrue(FcmSendServer.received().isEmpty());
    }

    /**
     * Tapping rows 0 and 2 ticks sentences 1 and 3, which become the new card's list "1,3"; the
     * player goes from 50 to 150 coins.
     */
    @Test
    public void linkCardsToSentenceLinksTheTickedSentencesAndRewards() {
        User player = TestSupport.signIn("Bo", 50);
        LinkCardsToSentence screen = open(LinkCardsToSentence.class, "give_coins_to", player.uid,
                "text", "a sneaky llama", "type", "prep_decks", "id", "-NseedPrepDeck00001", "cards_size", "3");
        ListView list = screen.findViewById(R.id.list_cards);
        assertEquals(5, list.getAdapter().getCount());
        row(list, 0).performClick();
        row(list, 2).performClick();
        screen.findViewById(R.id.submit).performClick();
        assertRewarded(player, 150);
        assertEquals("Submitted", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals("a sneaky llama", value(PREP + "/cards/3"));
        assertEquals("1,3", value(PREP + "/suggested_cards/3"));
        assertEquals(4L, value(PREP + "/cards_number"));
    }
}
