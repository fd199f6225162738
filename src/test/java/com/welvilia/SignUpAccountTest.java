/*
 * Exercises three account screens under Robolectric: e-mail sign-up through SignUp, profile
 * editing through Account, and About. Each test starts from a reset backend. The sign-up and edit
 * tests fill fields, pick a birthday through the shared dialog helper and submit. They then wait
 * for the resulting activity start or finish, and read the stored Firestore user back to compare
 * it field by field with what was entered.
 */
package com.welvilia;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.welvilia.model.User;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13 e-mail sign-up with its birthday dialog, J38 profile editing, J39 About. */
@RunWith(RobolectricTestRunner.class)
public class SignUpAccountTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * The cast lets one helper fill any EditText by id on any of the screens under test.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps the birthday field, picks 17 May 1990 in the dialog and submits it. */
    private static void pickBirthday(Activity screen) {
        screen.findViewById(R.id.birthday).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(1990, 4, 17);
        dialog.findViewById(R.id.submit).performClick();
        // Submitting closes the dialog and writes the formatted date into the birthday field.
        assertFalse(dialog.isShowing());
        assertEquals("17 May, 1990", ((TextView) screen.findViewById(R.id.birthday)).getText().toString());
    }

    @Test
    public void signUpByEmailMakesTheAccountAndOpensMain() {
        ActivityController<SignUp> controller = Robolectric.buildActivity(SignUp.class,
                new Intent(app, SignUp.class)).setup();
        SignUp screen = controller.get();
        type(screen, R.id.name, "Dora");
        type(screen, R.id.email, "dora@example.com");
        type(screen, R.id.password, "secret123");
        screen.findViewById(R.id.female).performClick();
        pickBirthday(screen);
        screen.findViewById(R.id.submit).performClick();

        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // below still finds it.
        TestSupport.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The uid comes from the signed-in auth user and must match both the locally stored id and
        // the Firestore document key.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Dora", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals(uid, Utills.getMyId(app));
        User user = TestSupport.firestoreUser(uid);
        assertEquals("Dora", user.name);
        // A new e-mail account is stored with 100 coins, although the form never sets coins.
        assertEquals(100, user.coins);
        assertEquals("female", user.gender);
        // New accounts get this fixed deck list string.
        assertEquals("0,1,2,3", user.decks);
        // The expected value is the millis the screen computed from the picked date, so the check
        // does not depend on how that conversion handles time zones.
        assertEquals(screen.birthday_long.longValue(), user.birthday);
        controller.pause().stop().destroy();
    }

    @Test
    public void signUpWithAnEmptyFieldOnlyWarns() {
        // The email field is left empty on purpose. Every other field is filled, so the warning
        // can only come from the missing email.
        SignUp screen = Robolectric.buildActivity(SignUp.class, new Intent(app, SignUp.class)).setup().get();
        type(screen, R.id.name, "Dora");
        type(screen, R.id.password, "secret123");
        screen.findViewById(R.id.female).performClick();
        pickBirthday(screen);
        screen.findViewById(R.id.submit).performClick();
        // Queued work gets a chance to run first, so the null checks below are not passing merely
        // because they run too early.
        TestSupport.settle();

        assertEquals(app.getString(R.string.please_fill_in_all_the_fields), ShadowToast.getTextOfLatestToast());
        // No auth user was created and no screen was opened, so the form only warns.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void accountSavesTheChangedProfile() {
        // The second argument becomes the stored coin count, as the check that coins stay 50 below
        // shows.
        User me = TestSupport.signIn("Ann", 50);
        Account screen = Robolectric.buildActivity(Account.class, new Intent(app, Account.class)).setup().get();
        EditText name = screen.findViewById(R.id.name);
        // The profile loads asynchronously. Editing before "Ann" appears could race with that load
        // overwriting the fields.
        TestSupport.waitUntil(() -> name.getText().toString().equals("Ann"));
        // The male button is preselected from the stored profile.
        assertTrue(screen.findViewById(R.id.male).isSelected());

        name.setText("Annie");
        screen.findViewById(R.id.female).performClick();
        pickBirthday(screen);
        screen.findViewById(R.id.submit).performClick();

        // The screen finishing marks that the save has completed, so the stored profile can be
        // read next.
        TestSupport.waitUntil(screen::isFinishing);
        assertEquals(app.getString(R.string.account_saved), ShadowToast.getTextOfLatestToast());
        User saved = TestSupport.firestoreUser(me.uid);
        assertEquals("Annie", saved.name);
        assertEquals("female", saved.gender);
        assertEquals(screen.birthday_long.longValue(), saved.birthday);
        // Saving the profile leaves coins untouched at their earlier value of 50.
        assertEquals(50, saved.coins);
        // The save also updates the auth display name, not only the Firestore document.
        assertEquals("Annie", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
    }

    @Test
    public void aboutShowsNameAndVersionAndCloses() {
        About screen = Robolectric.buildActivity(About.class, new Intent(app, About.class)).setup().get();
        // The version label is read as plain text from the About layout.
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.version)).getText().toString());
        // innerText gathers all visible text in the window, so the app name may appear in any
        // view.
        assertTrue(shadowOf(screen.getWindow().getDecorView()).innerText().contains("Welvilia"));
        // The x view closes the screen.
        screen.findViewById(R.id.x).performClick();
        assertTrue(screen.isFinishing());
    }
}
