/*
 * Tests SignUpFromGoogle, the screen that completes a profile for an account that has just signed
 * in with a Google credential. setUp signs in, records the uid through Utills and opens the screen
 * with name, e-mail, picture and id extras. The tests then drive the gender buttons, the birthday
 * dialog, the permission-gated picture upload, the save path, and the sign-out that happens when
 * the screen is destroyed unsaved. The controller and screen fields are shared by setUp, the tests
 * and tearDown, so tearDown skips a screen that is already destroyed.
 */
package com.welvilia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.welvilia.model.User;

import org.joda.time.DateTime;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static com.welvilia.TestSupport.await;
import static com.welvilia.TestSupport.firestoreUser;
import static com.welvilia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpFromGoogleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SignUpFromGoogle> controller;
    private SignUpFromGoogle screen;
    private String uid;

    /** Opens the screen as LoginActivity does after a first Google sign-in. */
    @Before
    public void setUp() {
        TestSupport.reset();
        // await yields the sign-in result. Its user's uid keys the Firestore profile the screen
        // saves and the stored picture file.
        uid = await(FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("google-nina", null)))
                .getUser().getUid();
        // The id is stored up front, as after a real sign-in, so the final check that it is
        // unchanged means the save kept the same account.
        Utills.setMyId(app, uid);
        // The picture extra is the value that the failed-upload test expects to remain stored.
        Intent intent = new Intent(app, SignUpFromGoogle.class).putExtra("NAME", "Nina Google")
                .putExtra("EMAIL", "nina@gmail.com").putExtra("PROFILE_PICTURE", "Empty").putExtra("USER_ID", uid);
        // setup() takes the activity through create, start and resume before any test step runs.
        controller = Robolectric.buildActivity(SignUpFromGoogle.class, intent).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // A test may destroy the screen itself; destroying it twice would fail. After recreate,
        // the field still holds the instance recreate destroyed, so teardown is skipped there too.
        if (!screen.isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * The dialog is returned so callers can check that it closed. It must be showing before the
     * date is set, or the tap did not open it.
     */
    private Dialog pickBirthday(int year, int month, int day) {
        screen.findViewById(R.id.birthday).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(year, month, day);
        dialog.findViewById(R.id.submit).performClick();
        return dialog;
    }

    @Test
    public void genderButtonsSelectOne() {
        screen.findViewById(R.id.female).performClick();
        assertTrue(screen.findViewById(R.id.female).isSelected());
        assertFalse(screen.findViewById(R.id.male).isSelected());
        screen.findViewById(R.id.male).performClick();
        assertTrue(screen.findViewById(R.id.male).isSelected());
        assertFalse(screen.findViewById(R.id.female).isSelected());
    }

    @Test
    public void birthdayDialogFillsTheField() {
        // 17 May 1990 is picked, with May given as month index 4.
        Dialog dialog = pickBirthday(1990, 4, 17);
        assertFalse(dialog.isShowing());
        // The field shows day, month name and year in this format.
        assertEquals("17 May, 1990", ((EditText) screen.findViewById(R.id.birthday)).getText().toString());
    }

    @Test
    public void profilePictureIsUploadedAfterPermission() throws Exception {
        // No permissions are granted yet, so the tap asks for them instead of opening the cropper.
        screen.findViewById(R.id.set_profile_picture).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The screen must use this same code when it handles the permission result below.
        assertEquals(1234, request.requestCode);
        List<String> declared = Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Every permission the screen requests must be declared in the manifest, or the grant
        // below would not reflect a real install.
        assertTrue(declared.containsAll(Arrays.asList(request.requestedPermissions)));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The result is delivered by hand with three grants, the same three permissions the
        // failed-upload test grants directly.
        screen.onRequestPermissionsResult(1234, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once permissions are granted, the screen starts the image cropper for a result with this
        // request code.
        ShadowActivity.IntentForResult cropper = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(203, cropper.requestCode);

        // A small file in the cache stands in for the cropped image. receiveResult feeds its URI
        // back as the cropper's output.
        File picked = new File(app.getCacheDir(), "face.png");
        Files.write(picked.toPath(), "picture bytes".getBytes(StandardCharsets.UTF_8));
        shadowOf(screen).receiveResult(cropper.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The stored picture changes from "Empty" to a file URI only after the upload finishes.
        waitUntil(() -> Utills.getMyProfilePicture(app).startsWith("file:"));
        File stored = new File(Uri.parse(Utills.getMyProfilePicture(app)).getPath());
        // The uploaded copy sits in a firebase-storage/images directory under a name ending in the
        // uid.
        assertTrue(stored.getName().endsWith(uid) && stored.getParent().endsWith("firebase-storage/images"));
        // The bytes arrive unchanged.
        assertEquals("picture bytes", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFailedUploadShowsAnErrorAndKeepsThePicture() {
        // Granting up front makes the tap go straight to the cropper, with no permission request
        // round trip.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.set_profile_picture).performClick();
        ShadowActivity.IntentForResult cropper = shadowOf(screen).getNextStartedActivityForResult();
        // This file is never written, so reading it during the upload fails.
        Uri unreadable = Uri.fromFile(new File(app.getCacheDir(), "gone.png"));
        shadowOf(screen).receiveResult(cropper.intent, Activity.RESULT_OK, new Intent().setData(unreadable));
        waitUntil(() -> app.getString(R.string.an_error_occured).equals(ShadowToast.getTextOfLatestToast()));
        // The stored picture is checked after queued work has run, and it is still the "Empty"
        // value passed in the intent.
        TestSupport.settle();
        assertEquals("Empty", Utills.getMyProfilePicture(app));
    }

    @Test
    public void savingStoresTheEditedProfileAndGoesHome() {
        ((EditText) screen.findViewById(R.id.name)).setText("Nina Edited");
        screen.findViewById(R.id.female).performClick();
        screen.findViewById(R.id.submit).performClick();
        // A missing birthday is rejected at once with a toast, before any backend call, so no wait
        // is needed.
        assertEquals(app.getString(R.string.please_set_birthday), ShadowToast.getTextOfLatestToast());

        pickBirthday(1990, 4, 17);
        screen.findViewById(R.id.submit).performClick();
        // A one-element array lets the lambda keep the intent that getNextStartedActivity removes
        // from the queue.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        User saved = firestoreUser(uid);
        assertEquals("Nina Edited", saved.name);
        // A completed Google profile gets the same 100 coins and deck list as an e-mail sign-up.
        assertEquals(100, saved.coins);
        assertEquals("0,1,2,3", saved.decks);
        assertEquals("female", saved.gender);
        // Joda months are one-based, so 5 here is the picker's month index 4. The expected value
        // is midnight of that day in the default zone.
        assertEquals(new DateTime(1990, 5, 17, 0, 0).getMillis(), saved.birthday);
        // The chosen gender is also written to the TARGET preferences under GENDER.
        assertEquals("female", app.getSharedPreferences("TARGET", Context.MODE_PRIVATE).getString("GENDER", null));
        assertEquals("Nina Edited", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        // The locally stored id is still the Google account's uid.
        assertEquals(uid, Utills.getMyId(app));
    }

    @Test
    public void leavingWithoutSavingSignsOut() {
        // recreate destroys the activity and builds a new instance, yet the user stays signed in.
        // Only the final destroy below signs out.
        controller.recreate();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        controller.pause().stop().destroy();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
