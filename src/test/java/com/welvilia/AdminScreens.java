package com.welvilia;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;
import com.welvilia.model.User;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import server.FcmSendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** What the admin screen tests share: opening a screen as its caller does, taps, and the database. */
abstract class AdminScreens {
    static final String PREP = "prep_decks/-NseedPrepDeck00001";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** Opens the screen with extras given as name, value pairs (String or boolean values). */
    <T extends Activity> T open(Class<T> type, Object... extras) {
        Intent intent = new Intent(app, type);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) intent.putExtra((String) extras[i], (boolean) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.settle();
        return screen;
    }

    Intent next(Class<?> expected) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the row's checkbox. */
    static void tick(ListView list, int position) {
        row(list, position).findViewById(R.id.approved).performClick();
    }

    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        TestSupport.settle();
    }

    /** Types into the open edit-then-submit dialog and submits it. */
    static void submitEdit(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.card)).setText(text);
        dialog.findViewById(R.id.submit_editted).performClick();
        TestSupport.settle();
    }

    /** Taps submit while the rules refuse the write: the screen says so and stays. */
    static void submitRefused(Activity screen) {
        screen.findViewById(R.id.submit).performClick();
        TestSupport.settle();
        assertEquals("An error occured!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    static void set(String path, Object value) {
        TestSupport.await(FirebaseDatabase.getInstance().getReference(path).setValue(value));
    }

    static Object value(String path) {
        return TestSupport.read(path).getValue();
    }

    /** The player got the coins and one push to their device saying why. */
    static void assertRewarded(User player, int coins) {
        TestSupport.waitUntil(() -> !FcmSendServer.received().isEmpty() && TestSupport.firestoreUser(player.uid).coins == coins);
        JSONObject push = FcmSendServer.received().get(0);
        assertEquals(player.token, push.optString("to"));
        assertFalse(push.optJSONObject("notification").optString("body").isEmpty());
    }
}
