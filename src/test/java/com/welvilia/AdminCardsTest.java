/*
 * Drives the sentence and answer admin screens under Robolectric. Each test seeds or reads
 * database paths through the shared helpers, taps rows, buttons and dialog buttons, and then
 * checks the Intent the screen started, the toast it showed, the values it wrote, and the coins
 * and push a player received. Rules.deny and Rules.allowAll refuse and restore reads or writes, to
 * show that a refused screen stays open, shows the error toast and rewards nobody, and that a
 * retry on the same screen still works. The inherited setUp resets the data before every test.
 */
package com.welvilia;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.firebase.database.Rules;
import com.welvilia.activities.admin.AddAnswers;
import com.welvilia.activities.admin.AddToCards;
import com.welvilia.activities.admin.ChangeWords;
import com.welvilia.activities.admin.Decks;
import com.welvilia.activities.admin.EditCards;
import com.welvilia.activities.admin.FindWords;
import com.welvilia.activities.admin.FindWords1;
import com.welvilia.activities.admin.FindWordsPrepDecks;
import com.welvilia.model.SuggestedCard;
import com.welvilia.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sentence and answer admin screens (J91, J96-J101), opened as their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class AdminCardsTest extends AdminScreens {

    /**
     * Seeds four suggestions: a and b carry the same sentence text, while c and d carry
     * answer-like texts. It then opens AddAnswers and returns its list, which starts on the
     * sentence view and switches to the answers view when the showing toggle is checked.
     */
    private ListView suggestions() {
        set("suggested_cards/a", new SuggestedCard("a", "I lost * at the zoo.", " ", "u1"));
        set("suggested_cards/b", new SuggestedCard("b", "I lost * at the zoo.", " ", "u2"));
        set("suggested_cards/c", new SuggestedCard("c", "a sneaky llama", " ", "u3"));
        set("suggested_cards/d", new SuggestedCard("d", "a grumpy llama", " ", "u4"));
        return open(AddAnswers.class).findViewById(R.id.suggested_cards);
    }

    @Test
    public void addAnswersRoutesASentenceToFindWordsOrAsSimilarToEditCards() {
        ListView list = suggestions();
        // Suggestion b repeats a's text, so opening the screen deletes b and leaves one sentence
        // row.
        assertNull(value("suggested_cards/b"));
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the row opens a dialog; the negative button sends the sentence to FindWords as a
        // new sentence numbered 6, which is the next number after the five sentences EditCards
        // lists.
        row(list, 0).findViewById(R.id.open_shop).performClick();
        press(Dialog.BUTTON_NEGATIVE);
        Intent next = next(FindWords.class);
        assertEquals("6", next.getStringExtra("ID"));
        assertEquals("I lost * at the zoo.", next.getStringExtra("TEXT"));
        assertEquals("u1", next.getStringExtra("USERS_ID"));
        assertTrue(next.getBooleanExtra("FROM_SUGGESTIONS", false));

        // The row survives the negative path, so a is deleted only when the positive button sends
        // it to EditCards in add_similar mode.
        row(list, 0).findViewById(R.id.open_shop).performClick();
        press(Dialog.BUTTON_POSITIVE);
        next = next(EditCards.class);
        assertTrue(next.getBooleanExtra("add_similar", false));
        assertEquals("u1", next.getStringExtra("USERS_ID"));
        assertEquals("I lost * at the zoo.", next.getStringExtra("TEXT"));
        assertNull(value("suggested_cards/a"));
    }

    @Test
    public void addAnswersDismissesOrEditsAndAcceptsAnAnswer() {
        ListView list = suggestions();
        ((ToggleButton) list.getRootView().findViewById(R.id.showing)).setChecked(true);
        TestSupport.settle();
        assertEquals(2, list.getAdapter().getCount());
        // Dismissing row 1 deletes suggestion d and toasts, without starting any screen.
        row(list, 1).findViewById(R.id.dismiss).performClick();
        TestSupport.settle();
        assertEquals("Dismissed", ShadowToast.getTextOfLatestToast());
        assertNull(value("suggested_cards/d"));

        // Editing row 0 before accepting it makes Decks receive the edited text rather than the
        // stored one, and suggestion c is removed once it is accepted.
        row(list, 0).findViewById(R.id.edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.updated)).setText("a very sneaky llama");
        edit.findViewById(R.id.submit).performClick();
        row(list, 0).findViewById(R.id.open_shop).performClick();
        TestSupport.settle();
        Intent next = next(Decks.class);
        assertTrue(next.getBooleanExtra("add_to_deck", false));
        assertEquals("u3", next.getStringExtra("user_id"));
        assertEquals("a very sneaky llama", next.getStringExtra("card"));
        assertNull(value("suggested_cards/c"));
    }

    /**
     * With only a sentence suggestion stored, switching to answers leaves the list with no adapter
     * at all rather than an empty one, which is why the check is for null.
     */
    @Test
    public void addAnswersEmptiesTheListWhenNoSuggestionMatches() {
        set("suggested_cards/a", new SuggestedCard("a", "I lost * at the zoo.", " ", "u1"));
        ListView list = open(AddAnswers.class).findViewById(R.id.suggested_cards);
        assertEquals(1, list.getAdapter().getCount());
        ((ToggleButton) list.getRootView().findViewById(R.id.showing)).setChecked(true);
        TestSupport.settle();
        assertNull(list.getAdapter());
    }

    /**
     * An empty answer field only toasts and starts nothing; a typed answer goes to Decks with
     * "NONE" as the user, so no player is rewarded later.
     */
    @Test
    public void addAnswersSendsATypedAnswerToDecksWithoutAPlayer() {
        AddAnswers screen = open(AddAnswers.class);
        screen.findViewById(R.id.submit).performClick();
        assertEquals("You have to fill the text field first!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        ((EditText) screen.findViewById(R.id.answer)).setText("a polite shark");
        screen.findViewById(R.id.submit).performClick();
        Intent next = next(Decks.class);
        assertEquals("NONE", next.getStringExtra("user_id"));
        assertEquals("a polite shark", next.getStringExtra("card"));
    }

    /**
     * Row 0's add_similar copies sentence 1's suggestion list to a new sentence 6, a row tap opens
     * ChangeWords with that row's id and list, and plus needs a "*" blank in the typed sentence.
     */
    @Test
    public void editCardsAddsASimilarSentenceAndOpensTheOtherScreens() {
        EditCards screen = open(EditCards.class);
        ListView cards = screen.findViewById(R.id.cards);
        assertEquals(5, cards.getAdapter().getCount());
        row(cards, 0).findViewById(R.id.add_similar).performClick();
        submitEdit("My hidden talent is * .");
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        assertEquals("My hidden talent is * .", value("cards1/6/text"));
        assertEquals("1,4,7,10,13", value("cards1/6/suggested_cards"));

        // Row 1 is sentence 2, and its list arrives unchanged as SUGGESTED.
        row(cards, 1).performClick();
        Intent next = next(ChangeWords.class);
        assertEquals("2", next.getStringExtra("ID"));
        assertEquals("2,5,8,11,14", next.getStringExtra("SUGGESTED"));

        EditText sentence = screen.findViewById(R.id.cardSentence);
        sentence.setText("No blank here.");
        screen.findViewById(R.id.plus).performClick();
        // A sentence without the "*" blank starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        sentence.setText("I sold * online.");
        screen.findViewById(R.id.plus).performClick();
        next = next(FindWords.class);
        // The new sentence takes number 7 because sentence 6 was added above.
        assertEquals("7", next.getStringExtra("ID"));
        assertEquals("I sold * online.", next.getStringExtra("TEXT"));
    }

    /**
     * EditCards is opened as AddAnswers' positive path opens it, so the stored text comes from the
     * TEXT extra instead of a dialog, and the player starts with 10 coins.
     */
    @Test
    public void editCardsAddsASuggestionAsSimilarAndRewardsThePlayer() {
        User player = TestSupport.signIn("Di", 10);
        EditCards screen = open(EditCards.class, "add_similar", true, "USERS_ID", player.uid, "TEXT", "My odd talent is * .");
        row(screen.findViewById(R.id.cards), 0).findViewById(R.id.add_similar).performClick();
        // 10 starting coins plus a reward of 150 gives 160.
        assertRewarded(player, 160);
        assertEquals("My odd talent is * .", value("cards1/6/text"));
        assertEquals("1,4,7,10,13", value("cards1/6/suggested_cards"));
        TestSupport.waitUntil(screen::isFinishing);
    }

    /**
     * ChangeWords pre-ticks the answers listed in SUGGESTED, and saving writes the ticked set
     * back.
     */
    @Test
    public void changeWordsSavesTheTickedAnswers() {
        ChangeWords screen = open(ChangeWords.class, "ID", "1", "TEXT", "My secret talent is * .", "SUGGESTED", "1,4");
        ListView list = screen.findViewById(R.id.answers_submitted);
        // There are 362 rows, and each row's answer id is its position plus one: with "1,4", row 3
        // (answer 4) starts ticked.
        assertEquals(350 + 12, list.getAdapter().getCount());
        assertTrue(((CheckBox) row(list, 3).findViewById(R.id.approved)).isChecked());
        // Unticking row 3 drops 4 and ticking row 350 adds 351, so the saved list is "1,351".
        tick(list, 3);
        tick(list, 350);
        screen.findViewById(R.id.submit).performClick();
        TestSupport.settle();
        assertEquals("Edited!", ShadowToast.getTextOfLatestToast());
        assertEquals("1,351", value("cards1/1/suggested_cards"));
        assertTrue(screen.isFinishing());
    }

    /**
     * First, with decks refused, the list never loads, so submitting writes nothing and sentence 1
     * keeps its list.
     */
    @Test
    public void changeWordsOpensASentenceWithoutAnswersAndStaysOnAFailedWrite() {
        Rules.deny("decks");
        open(ChangeWords.class, "ID", "1", "TEXT", "My secret talent is * .", "SUGGESTED", "")
                .findViewById(R.id.submit).performClick();
        assertEquals("1,4,7,10,13", value("cards1/1/suggested_cards"));

        Rules.allowAll();
        // Next, only the write to sentence 1 is refused; after allowAll the same screen resubmits
        // with its tick kept. Because SUGGESTED was empty, the saved list is just "1" and not a
        // merge with the old one.
        Rules.deny("cards1/1");
        ChangeWords screen = open(ChangeWords.class, "ID", "1", "TEXT", "My secret talent is * .", "SUGGESTED", "");
        tick(screen.findViewById(R.id.answers_submitted), 0);
        submitRefused(screen);
        Rules.allowAll();
        screen.findViewById(R.id.submit).performClick();
        TestSupport.settle();
        assertEquals("1", value("cards1/1/suggested_cards"));
        assertTrue(screen.isFinishing());
    }

    /**
     * Coming from suggestions, ticking rows 0 and 357 stores answers 1 and 358 for sentence 6. The
     * player goes from 0 to 150 coins, and FindWordsPrepDecks receives the same id, user and flag.
     */
    @Test
    public void findWordsCreatesASuggestedSentenceRewardsAndMovesOn() {
        User player = TestSupport.signIn("Ed", 0);
        FindWords screen = open(FindWords.class, "ID", "6", "TEXT", "I lost * at the zoo.", "USERS_ID", player.uid,
                "FROM_SUGGESTIONS", true);
        ListView list = screen.findViewById(R.id.answers_submitted);
        tick(list, 0);
        tick(list, 357);
        screen.findViewById(R.id.submit).performClick();
        assertRewarded(player, 150);
        Intent next = next(FindWordsPrepDecks.class);
        assertEquals("6", next.getStringExtra("ID"));
        assertEquals(player.uid, next.getStringExtra("USERS_ID"));
        assertTrue(next.getBooleanExtra("FROM_SUGGESTIONS", false));
        assertEquals("1,358", value("cards1/6/suggested_cards"));
        // Each of the three language-suffixed suggested_cards nodes holds one pushed entry, so the
        // first entry's card_text is the sentence.
        for (String language : new String[]{"es", "de", "iw"}) {
            Map<?, ?> offered = (Map<?, ?>) value("suggested_cards_" + language);
            assertEquals("I lost * at the zoo.", ((Map<?, ?>) offered.values().iterator().next()).get("card_text"));
        }
        TestSupport.waitUntil(screen::isFinishing);
    }

    /**
     * Without user extras and with decks refused, the list never loads and submit does nothing. A
     * refused write to sentence 6 then starts no screen and pays nothing; after allowAll the same
     * ticks are stored.
     */
    @Test
    public void findWordsWaitsForItsListAndRewardsOnlyAStoredSentence() {
        User player = TestSupport.signIn("Hal", 0);
        Rules.deny("decks");
        open(FindWords.class, "ID", "6", "TEXT", "I lost * at the zoo.").findViewById(R.id.submit).performClick();
        Rules.allowAll();
        Rules.deny("cards1/6");
        FindWords screen = open(FindWords.class, "ID", "6", "TEXT", "I lost * at the zoo.", "USERS_ID", player.uid,
                "FROM_SUGGESTIONS", true);
        ListView list = screen.findViewById(R.id.answers_submitted);
        tick(list, 0);
        tick(list, 357);
        submitRefused(screen);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, TestSupport.firestoreUser(player.uid).coins);
        Rules.allowAll();
        screen.findViewById(R.id.submit).performClick();
        TestSupport.settle();
        assertEquals("1,358", value("cards1/6/suggested_cards"));
    }

    /**
     * The prep deck lists its three cards. Ticking row 1 appends 6 to that card's suggestion list,
     * giving "3,6", while row 2's "2,4" is left alone; the player goes from 5 to 105 coins.
     */
    @Test
    public void findWordsPrepDecksLinksTheSentenceToTickedPrepCards() {
        User player = TestSupport.signIn("Fa", 5);
        FindWordsPrepDecks screen = open(FindWordsPrepDecks.class, "ID", "6", "TEXT", "I lost * at the zoo.",
                "USERS_ID", player.uid, "FROM_SUGGESTIONS", true);
        ListView list = screen.findViewById(R.id.answers_submitted);
        assertEquals(3, list.getAdapter().getCount());
        tick(list, 1);
        screen.findViewById(R.id.submit).performClick();
        TestSupport.waitUntil(screen::isFinishing);
        assertEquals("3,6", value(PREP + "/suggested_cards/1"));
        assertEquals("2,4", value(PREP + "/suggested_cards/2"));
        assertEquals(105, TestSupport.firestoreUser(player.uid).coins);
    }

    /**
     * A prep card with no suggestion list yet gets just "6", with no leading comma.
     */
    @Test
    public void findWordsPrepDecksLinksAPrepCardWithoutSuggestionsYet() {
        set(PREP + "/suggested_cards/2", null);
        FindWordsPrepDecks screen = open(FindWordsPrepDecks.class, "ID", "6", "TEXT", "I lost * at the zoo.");
        tick(screen.findViewById(R.id.answers_submitted), 2);
        screen.findViewById(R.id.submit).performClick();
        TestSupport.waitUntil(screen::isFinishing);
        assertEquals("6", value(PREP + "/suggested_cards/2"));
    }

    /**
     * FindWords1 gets only TEXT; it does nothing while its list is unread and stays open on a
     * refused write to the next sentence number.
     */
    @Test
    public void findWords1WaitsForItsListAndStaysOnAFailedWrite() {
        Rules.deny("decks");
        open(FindWords1.class, "TEXT", "Never trust * .").findViewById(R.id.submit).performClick();
        Rules.allowAll();
        Rules.deny("cards1/6");
        submitRefused(open(FindWords1.class, "TEXT", "Never trust * ."));
    }

    /**
     * The sentence is stored as number 6 with answer 2 from row 1. The three language nodes share
     * one pushed key, read from the es node and used for the de and iw nodes.
     */
    @Test
    public void findWords1StoresTheSentenceUnderTheNextNumber() {
        FindWords1 screen = open(FindWords1.class, "TEXT", "Never trust * .");
        tick(screen.findViewById(R.id.answers_submitted), 1);
        screen.findViewById(R.id.submit).performClick();
        TestSupport.waitUntil(screen::isFinishing);
        assertEquals("Never trust * .", value("cards1/6/text"));
        assertEquals("2", value("cards1/6/suggested_cards"));
        String key = (String) ((Map<?, ?>) value("suggested_cards_es")).keySet().iterator().next();
        assertEquals("Never trust * .", value("suggested_cards_de/" + key + "/card_text"));
        assertEquals("Never trust * .", value("suggested_cards_iw/" + key + "/card_text"));
    }

    /**
     * AddToCards lists five sentences; ticking row 0 appends answer 351 to sentence 1 only, stores
     * the text under answers and answers_de, records id 351 in the language suggestion entries,
     * and pays 100 coins.
     */
    @Test
    public void addToCardsLinksAnAnswerStoresItAndRewards() {
        User player = TestSupport.signIn("Gus", 0);
        AddToCards screen = open(AddToCards.class, "USER_ID", player.uid, "CARD", "a sneaky llama", "CARD_ID", "351");
        ListView list = screen.findViewById(R.id.answers_submitted);
        assertEquals(5, list.getAdapter().getCount());
        tick(list, 0);
        screen.findViewById(R.id.submit).performClick();
        assertRewarded(player, 100);
        assertEquals("1,4,7,10,13,351", value("cards/1/suggested_cards"));
        assertEquals("2,5,8,11,14", value("cards/2/suggested_cards"));
        assertEquals("a sneaky llama", value("answers/351"));
        assertEquals("a sneaky llama", value("answers_de/351"));
        String key = (String) ((Map<?, ?>) value("suggested_cards_es")).keySet().iterator().next();
        assertEquals("351", value("suggested_cards_iw/" + key + "/id"));
        TestSupport.waitUntil(screen::isFinishing);
    }

    /**
     * Refusing the answers/351 write gives the error toast and leaves the player at 0 coins.
     */
    @Test
    public void addToCardsRewardsNothingWhenTheAnswerIsNotStored() {
        User player = TestSupport.signIn("Ida", 0);
        Rules.deny("answers/351");
        AddToCards screen = open(AddToCards.class, "USER_ID", player.uid, "CARD", "a sneaky llama", "CARD_ID", "351");
        tick(screen.findViewById(R.id.answers_submitted), 0);
        submitRefused(screen);
        assertEquals(0, TestSupport.firestoreUser(player.uid).coins);
    }
}
