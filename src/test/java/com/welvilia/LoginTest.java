/*
 * Exercises LoginActivity under Robolectric: the first-launch disclaimer, routing to sign-up,
 * sign-in or home, capture of a referral token from a view intent, and Google sign-in. Google
 * sign-in is driven by answering the account chooser with a hand-built result intent. open() sets
 * up the activity and settles. started() then polls the application's started-activity queue for
 * the next screen with a component. Failure cases are forced first with Network.dropNextRequest()
 * and then with Rules.deny("users"), each checked by its toast and by the hidden progress
 * indicator.
 */
package com.welvilia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.lifecycle.LifecycleRegistry;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.Network;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Rules;
import com.welvilia.app.App;
import com.welvilia.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.welvilia.TestSupport.await;
import static com.welvilia.TestSupport.settle;
import static com.welvilia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Shared preferences and the started-activity queue are read from the application, so screens
     * started from any context are seen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<LoginActivity> login;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        // tearDown runs the full teardown only for the controller left open last; tests that
        // reopen destroy the earlier one themselves.
        if (login != null) login.pause().stop().destroy();
    }

    private LoginActivity open(Intent intent) {
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        settle();
        return login.get();
    }

    /** The next screen the app opens (the account chooser, which has no component, is skipped). */
    private Intent started() {
        Intent[] next = new Intent[1];
        // Intents without a component are taken off the queue and dropped, so the loop keeps going
        // until a real screen appears.
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    /** Taps the Google button and answers from the account chooser with the given account. */
    private void chooseGoogleAccount(LoginActivity activity, String email, String name, String token) {
        activity.findViewById(R.id.google_sign_in).performClick();
        // The Google button starts an activity for result; its intent is needed to deliver the
        // answer back to the same request.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent account = new Intent();
        // With a null email the result carries no account extras, which the screen treats as a
        // failed sign-in. The photo URL is built from the token so each account can be matched
        // later.
        if (email != null) account.putExtra(GoogleSignInAccount.EXTRA_EMAIL, email)
                .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, name)
                .putExtra(GoogleSignInAccount.EXTRA_PHOTO_URL, "https://photos.example.com/" + token + ".png")
                .putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, token);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, account);
    }

    @Test
    public void signedOutShowsDisclaimerOnceAndWiresTheButtons() {
        LoginActivity activity = open(new Intent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After the first signed-out launch the disclaimer is marked as shown and the first-launch
        // flag is cleared.
        assertTrue(app.getSharedPreferences("DISCLAIMER", Context.MODE_PRIVATE).getBoolean("SHOWED", false));
        assertFalse(app.getSharedPreferences("first_launch_date", Context.MODE_PRIVATE).getBoolean("launched", true));
        assertNull(shadowOf(app).getNextStartedActivity());

        activity.findViewById(R.id.sign_up).performClick();
        assertEquals(SignUp.class.getName(), started().getComponent().getClassName());
        activity.findViewById(R.id.sign_in).performClick();
        assertEquals(SignIn.class.getName(), started().getComponent().getClassName());

        // The dialog is dismissed first because getLatestDialog still returns it if the second
        // launch shows none. isShowing being false then means no new disclaimer appeared.
        ShadowDialog.getLatestDialog().dismiss();
        login.pause().stop().destroy();
        open(new Intent());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signedInGoesStraightHome() {
        TestSupport.signIn("Mia", 100);
        open(new Intent(Intent.ACTION_MAIN));
        Intent main = started();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Home is opened with CLEAR_TASK, so back does not return to login.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void referralLinkKeepsTheReferrersToken() {
        open(new Intent());
        // A plain launch leaves the referral token unset and the first-session flag false; the
        // view intent's token query sets both.
        assertNull(App.token);
        assertFalse(App.isFirstSessionFromBranch);
        login.pause().stop().destroy();
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://welvilia.app.link/invite?token=referrer-token")));
        assertEquals("referrer-token", App.token);
        assertTrue(App.isFirstSessionFromBranch);
    }

    @Test
    public void googleSignInOfAnExistingUserGoesHome() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The auth account is created first so its uid can key the Firestore profile, then signed
        // out so login starts signed out. The 2 and 1 in the profile are what the INVENTORY checks
        // expect under "-1" and "Refresher".
        String uid = await(auth.signInWithCredential(GoogleAuthProvider.getCredential("google-old", null))).getUser().getUid();
        User old = new User(uid, "t", 3, "Olga", "Empty", 250, "0,1,2,3", "", "female", 0L, 2, 1, "", "", true, false, false);
        await(FirebaseFirestore.getInstance().collection("users").document(uid).set(old));
        auth.signOut();

        chooseGoogleAccount(open(new Intent()), "olga@gmail.com", "Olga", "google-old");
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(uid, Utills.getMyId(app));
        assertEquals("https://photos.example.com/google-old.png", Utills.getMyProfilePicture(app));
        assertEquals(2, app.getSharedPreferences("INVENTORY", Context.MODE_PRIVATE).getInt("-1", 0));
        assertEquals(1, app.getSharedPreferences("INVENTORY", Context.MODE_PRIVATE).getInt("Refresher", 0));
    }

    @Test
    public void googleSignInOfANewUserOpensTheGoogleSignUp() {
        LoginActivity activity = open(new Intent());
        // The first answer has no account and only produces the connection toast; the second, on
        // the same activity, reaches sign-up.
        chooseGoogleAccount(activity, null, null, null);
        waitUntil(() -> "Please check your Internet connection!".equals(ShadowToast.getTextOfLatestToast()));

        chooseGoogleAccount(activity, "nina@gmail.com", "Nina O'Neil", "google-new");
        Intent signUp = started();
        assertEquals(SignUpFromGoogle.class.getName(), signUp.getComponent().getClassName());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, signUp.getStringExtra("USER_ID"));
        // The apostrophe is stripped: "Nina O'Neil" becomes "Nina ONeil", both in the extra and in
        // the auth display name.
        assertEquals("Nina ONeil", signUp.getStringExtra("NAME"));
        assertEquals("nina@gmail.com", signUp.getStringExtra("EMAIL"));
        assertEquals("https://photos.example.com/google-new.png", signUp.getStringExtra("PROFILE_PICTURE"));
        assertEquals("Nina ONeil", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
    }

    @Test
    public void googleSignInFailuresShowAMessage() {
        LoginActivity activity = open(new Intent());
        // The dropped request makes this attempt fail with a network error, and the indicator is
        // hidden again afterwards.
        Network.dropNextRequest();
        chooseGoogleAccount(activity, "nina@gmail.com", "Nina", "google-new");
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("network error"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.signing_in).getVisibility());

        // With the users collection refused, auth succeeds but the profile lookup fails, which
        // shows the connection toast.
        Rules.deny("users");
        chooseGoogleAccount(activity, "nina@gmail.com", "Nina", "google-new");
        waitUntil(() -> "Please check your Internet connection!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.signing_in).getVisibility());
    }

    @Test
    public void theStoreLinkSetsUpOnceOverRestarts() {
        LoginActivity activity = open(new Intent().putExtra("notification", true));
        login.pause().stop().restart().start().resume();
        settle();
        // The count taken after the first restart is the baseline, so any observer added on each
        // further restart would change it.
        int observers = ((LifecycleRegistry) activity.getLifecycle()).getObserverCount();
        // A second auto-managed Google client on the same activity throws on a device.
        login.pause().stop().restart().start().resume();
        settle();
        assertEquals(observers, ((LifecycleRegistry) activity.getLifecycle()).getObserverCount());
    }
}
