/*
 * Drives the SignIn activity under Robolectric from a signed-out state. Each test starts from a
 * reset backend that holds one profile, Ella, whose e-mail is captured before signing out. Tests
 * type into the screen's fields and tap its views. Sign-in, profile reads and reset requests
 * finish asynchronously, so the tests then wait for a toast, a started activity or a stored id.
 * The cases are a failed then successful e-mail sign-in, an unreadable and a missing profile, the
 * password-reset flow and the show-password toggle.
 */
package com.welvilia;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.Rules;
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
import org.robolectric.shadows.ShadowToast;

import static com.welvilia.TestSupport.await;
import static com.welvilia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The application context serves string resources, shared preferences and the shadow that
     * records started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SignIn> controller;
    private SignIn screen;
    private User me;
    private String email;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Only the returned user's uid and the account's e-mail are used afterwards.
        me = TestSupport.signIn("Ella", 120);
        email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        // Signing out and clearing USER_ID means any id later read through Utills.getMyId can only
        // come from the sign-in this test performs.
        FirebaseAuth.getInstance().signOut();
        app.getSharedPreferences("USER_ID", Context.MODE_PRIVATE).edit().clear().commit();
        // setup() takes the activity through create, start and resume, so its views exist and its
        // listeners are attached before the first test step.
        controller = Robolectric.buildActivity(SignIn.class, new Intent(app, SignIn.class)).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private EditText field(int id) {
        return screen.findViewById(id);
    }

    /**
     * Fills both fields and taps submit in one step, always using the current value of the email
     * field.
     */
    private void signIn(String password) {
        field(R.id.email).setText(email);
        field(R.id.password).setText(password);
        screen.findViewById(R.id.submit).performClick();
    }

    @Test
    public void emailSignInOpensHomeAfterAWrongPassword() {
        signIn("wrong-password");
        // String.valueOf turns a null latest toast into "null", so the condition is simply false
        // until a toast appears, instead of throwing.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("password is invalid"));
        // The progress bar is hidden again after the failure, which the second attempt on the same
        // screen relies on.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());

        signIn("secret123");
        // A one-element array lets the lambda store the intent it finds. getNextStartedActivity
        // removes that intent from the queue, so it has to be kept when the wait succeeds.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(me.uid, Utills.getMyId(app));
        assertEquals("Ella", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
    }

    @Test
    public void anUnreadableOrMissingProfileStopsWithAMessage() {
        // Access to this user's profile document is denied, so the correct password succeeds but
        // the profile read fails.
        Rules.deny("users/" + me.uid);
        signIn("secret123");
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("PERMISSION_DENIED"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());

        // This creates an auth account with no profile document. email is reassigned inside the
        // call so that signIn types the new address.
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email = "noprofile@example.com", "secret123"));
        signIn("secret123");
        waitUntil(() -> app.getString(R.string.no_user_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());
        // No earlier call consumed the started-activity queue, so this proves that neither failed
        // attempt opened a screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void passwordResetAsksForTheEmailFirst() {
        TextView forgot = screen.findViewById(R.id.forgot_password);
        forgot.performClick();
        // With an empty email field the first tap only warns, hides the password field and
        // relabels the link to request_password.
        assertEquals(app.getString(R.string.please_fill_in_the_email_field), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, field(R.id.password).getVisibility());
        assertEquals(app.getString(R.string.request_password), forgot.getText().toString());

        field(R.id.email).setText(email);
        forgot.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> app.getString(R.string.email_requested).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void passwordCanBeShownAndHidden() {
        EditText password = field(R.id.password);
        screen.findViewById(R.id.visible_password).performClick();
        // The first tap must set the visible-password variation bits.
        assertTrue((password.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) != 0);
        screen.findViewById(R.id.visible_password).performClick();
        // The second tap restores exactly text class plus password variation, 1 | 128 = 129.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }
}
