/*
 * Exercises the Translate and TranslateOffline screens against the Realtime Database that
 * TestSupport.reset prepares. A test writes or denies a path and opens the screen with or without
 * a LANGUAGE extra. It waits for the list to fill, then taps a row, types into the edit dialog and
 * checks the toast, the dialog's state, the stored value and the row's text. Rules.deny makes a
 * chosen write fail so the error path shows. The SCROLL_TO preferences hold the category the
 * screen reports when it is left.
 */
package com.welvilia;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.Connection;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Rules;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J102 Translate and J103 TranslateOffline: source and German columns, editing a translation. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Reads the value once through TestSupport.read; a path with no data gives null.
     */
    private static Object rtdb(String path) {
        return TestSupport.read(path).getValue();
    }

    private static void set(String path, Object value) {
        // Writes and waits for the write to finish, failing the test if it is refused.
        TestSupport.await(FirebaseDatabase.getInstance().getReference(path).setValue(value));
    }

    private static String translation(ListView list, int row) {
        // Builds the row from the adapter instead of the list's children, so rows off screen, such
        // as 350, can be read too.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.r)).getText().toString();
    }

    /** Waits for the list, checks row 0's two columns and returns the list. */
    private static ListView rows(Activity screen, String source, String translation) {
        ListView list = screen.findViewById(R.id.l);
        // More than one child means at least rows 0 and 1 are laid out, which the first check and
        // the taps on row 1 need.
        TestSupport.waitUntil(() -> list.getChildCount() > 1);
        assertEquals(source, ((TextView) list.getChildAt(0).findViewById(R.id.l)).getText().toString());
        assertEquals(translation, ((TextView) list.getChildAt(0).findViewById(R.id.r)).getText().toString());
        return list;
    }

    /** Taps a row, types the translation into the edit dialog and submits it. */
    private static Dialog translate(ListView list, int row, String text) {
        list.getChildAt(row).performClick();
        // The dialog is taken as whichever was shown last, so the tap must have opened one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.card)).setText(text);
        dialog.findViewById(R.id.submit_editted).performClick();
        return dialog;
    }

    private SharedPreferences scrollPrefs() {
        return app.getSharedPreferences("SCROLL_TO", 0);
    }

    @Test
    public void translateEditsAnAnswerInGerman() {
        set("answers/351", "a brand new answer");
        // The screen is opened with fr, yet the header below shows de, so Translate uses German
        // whatever the extra says, unlike TranslateOffline.
        Intent intent = new Intent(app, Translate.class).putExtra("LANGUAGE", "fr");
        ActivityController<Translate> controller = Robolectric.buildActivity(Translate.class, intent).setup();
        Translate screen = controller.get();
        assertEquals("de", ((TextView) screen.findViewById(R.id.diff_lang)).getText().toString());
        ListView list = rows(screen, "a sleepy walrus", "ein müdes Walross");
        // Database keys are one-based and rows zero-based, so answers/351 set above is row 350,
        // just as row 1 is saved under answers_de/2; with no German text yet, its column is empty.
        assertEquals("", translation(list, 350));

        // An empty translation is refused on the screen: the dialog stays open and a toast asks
        // for text.
        Dialog empty = translate(list, 1, "");
        assertTrue(empty.isShowing());
        assertEquals("Please type in the translation first", ShadowToast.getTextOfLatestToast());
        empty.dismiss();

        Dialog dialog = translate(list, 1, "ein schläfriger Kater");
        // A valid entry closes the dialog at once, before the write completes; the success toast
        // only appears once it does.
        assertFalse(dialog.isShowing());
        TestSupport.waitUntil(() -> "Translated!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ein schläfriger Kater", rtdb("answers_de/2"));
        assertEquals("ein schläfriger Kater", ((TextView) list.getChildAt(1).findViewById(R.id.r)).getText().toString());

        // Row 2 is stored under answers_de/3; denying that path makes the write fail, and the row
        // keeps its old German text.
        Rules.deny("answers_de/3");
        translate(list, 2, "ein wacher Pirat");
        TestSupport.settle();
        assertEquals("An error occured!", ShadowToast.getTextOfLatestToast());
        assertEquals("ein müder Pirat", translation(list, 2));

        // Leaving stores Answers as the category to scroll back to.
        screen.onBackPressed();
        assertEquals("Answers", scrollPrefs().getString("SCROLL_CATEGORY", null));
        controller.pause().stop().destroy();
        // Dropping the connection after destroy leaves connected true, so the destroyed screen no
        // longer reacts to the connection state.
        Connection.set(false);
        TestSupport.settle();
        assertTrue(screen.connected);
    }

    @Test
    public void offlineTranslateUsesTheGivenLanguageAndKeepsARefusedEditOpen() {
        set("answers_es/1", "una morsa dormida");
        // TranslateOffline takes its language from the extra, here es, and fills the second column
        // from answers_es.
        ActivityController<TranslateOffline> controller = Robolectric.buildActivity(TranslateOffline.class,
                new Intent(app, TranslateOffline.class).putExtra("LANGUAGE", "es")).setup();
        TranslateOffline screen = controller.get();
        assertEquals("es", ((TextView) screen.findViewById(R.id.diff_lang)).getText().toString());
        ListView list = rows(screen, "a sleepy walrus", "una morsa dormida");

        // Unlike Translate, a refused write here keeps the dialog open with the typed text, and
        // the row stays empty.
        Rules.deny("answers_es/2");
        Dialog refused = translate(list, 1, "una tostadora dormida");
        TestSupport.settle();
        assertTrue(refused.isShowing());
        assertEquals("An error occured!", ShadowToast.getTextOfLatestToast());
        assertEquals("", translation(list, 1));
        controller.pause().stop().destroy();
    }

    @Test
    public void offlineTranslateReopensCardsAndClosesAfterTheWrite() {
        // A stored Cards category makes the offline screen list cards instead of answers, and the
        // same category is written back when leaving.
        scrollPrefs().edit().putString("SCROLL_CATEGORY", "Cards").commit();
        ActivityController<TranslateOffline> controller = Robolectric.buildActivity(TranslateOffline.class,
                new Intent(app, TranslateOffline.class)).setup();
        TranslateOffline screen = controller.get();
        ListView list = rows(screen, "My secret talent is * .", "Mein geheimes Talent ist * .");

        Dialog dialog = translate(list, 0, "Mein größtes Talent ist * .");
        // Here the dialog closes only after the write finishes, so the test waits for it to
        // disappear.
        TestSupport.waitUntil(() -> !dialog.isShowing());
        assertEquals("Translated!", ShadowToast.getTextOfLatestToast());
        // Cards keep their text under a text child, e.g. row 0 is cards_de/1/text.
        assertEquals("Mein größtes Talent ist * .", rtdb("cards_de/1/text"));

        screen.onBackPressed();
        assertEquals("Cards", scrollPrefs().getString("SCROLL_CATEGORY", null));
        controller.pause().stop().destroy();
    }
}
