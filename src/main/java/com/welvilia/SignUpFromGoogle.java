/*
 * Collects gender and birthday from a user arriving from Google sign-in and writes a User document
 * to the Firestore users collection, keyed by the USER_ID extra. Choosing a picture runs
 * checkPermission, then startCropImage, then onActivityResult, which subscribes to uploadImage. A
 * finished upload replaces profilePicture, so a new picture is saved only if its upload finishes
 * before Submit is pressed. Submit checks the fields, stores gender and birthday in preferences,
 * writes the document and, on success, clears notSubmitted and opens MainActivity in a fresh task.
 * onStart opens a Branch session on the current intent's data, and onNewIntent keeps that intent
 * current.
 */
package com.welvilia;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.welvilia.customviews.BirthdayDialogView;
import com.welvilia.model.User;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.Random;

import org.json.JSONObject;

/**
 * Finishes a Google sign-in. The user supplies gender and birthday and can optionally crop a new
 * profile picture. The user document is then written and MainActivity is opened. If the activity
 * is destroyed before a successful write, other than for a configuration change such as a
 * rotation, the Firebase session is signed out.
 */
public class SignUpFromGoogle extends AppCompatActivity {
    /**
     * Filled from the USER_ID, NAME and EMAIL extras in onCreate. After a successful write, ID is
     * also the identity handed to Branch and to Utills.setMyId.
     */
    String ID, NAME, EMAIL;
    private Button setProfilePicture;
    private EditText birthday;
    private Dialog birthday_dialog;
    private Button male, female;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * The initializer is replaced in onCreate by the PROFILE_PICTURE extra, which is null if that
     * extra is absent. After an upload it holds the download URL, and whatever it holds when
     * Submit is pressed goes into the User document.
     */
    private String profilePicture = "Empty";
    /**
     * Set again from the default Firebase Storage root on every uploadImage subscription.
     */
    private StorageReference mStorageRef;
    private ImageView currentProfile;
    /**
     * Stays null until a gender button is pressed, and Submit refuses to save while it is null.
     */
    private String gender = null;
    /**
     * Boxed so that null means no birthday has been picked yet. The dialog's submit callback sets
     * it in milliseconds, and Submit checks it before setTargetPreferences unboxes it.
     */
    private Long birthday_long;
    /**
     * Cleared only after the Firestore write succeeds; onDestroy reads it to decide whether to
     * sign out.
     */
    private boolean notSubmitted = true;
    private BirthdayDialogView dialog_view;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_from_google);
        ID = getIntent().getStringExtra("USER_ID");
        NAME = getIntent().getStringExtra("NAME");
        EMAIL = getIntent().getStringExtra("EMAIL");
        profilePicture = getIntent().getStringExtra("PROFILE_PICTURE");
        progressBar = findViewById(R.id.progress_login);
        progressText = findViewById(R.id.progress_text);
        setProfilePicture = findViewById(R.id.set_profile_picture);
        setProfilePicture.setOnClickListener(view -> checkPermission());
        birthday = findViewById(R.id.birthday);
        male = findViewById(R.id.male);
        female = findViewById(R.id.female);
        // The two buttons work as a pair: selecting one deselects the other and sets the string
        // that is later written to the user and to preferences.
        male.setOnClickListener(view -> {
            male.setSelected(true);
            female.setSelected(false);
            gender = "male";
        });
        female.setOnClickListener(view -> {
            male.setSelected(false);
            female.setSelected(true);
            gender = "female";
        });
        birthday.setOnClickListener(v -> {
            // The dialog and its two subscriptions are built once and then reused, so repeated
            // taps on the field show the same dialog instead of adding more subscribers.
            if(dialog_view == null || birthday_dialog == null) {
                birthday_dialog = new Dialog(SignUpFromGoogle.this);
                dialog_view = new BirthdayDialogView(SignUpFromGoogle.this);
                birthday_dialog.setContentView(dialog_view);
                if(birthday_dialog.getWindow() != null) {
                    birthday_dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                }
                dialog_view.observeClickSubmit().subscribe(selectedTimeStamp -> {
                    birthday_long = selectedTimeStamp.getMillis();
                    // The field shows only day, short month name and year, while birthday_long
                    // keeps the exact millisecond value that gets saved.
                    birthday.setText(selectedTimeStamp.toString("dd MMM, yyyy"));
                    birthday_dialog.dismiss();
                });
                dialog_view.observeClickX().subscribe(o -> birthday_dialog.dismiss());
            }
            birthday_dialog.show();
        });
        EditText email = findViewById(R.id.email);
        email.setText(EMAIL);
        EditText name = findViewById(R.id.name);
        name.setText(NAME);
        Button submit = findViewById(R.id.submit);
        currentProfile = findViewById(R.id.currentProfile);
        // Shows the picture passed in the PROFILE_PICTURE extra until an upload replaces it.
        Utills.displayUserProfile(profilePicture, this, currentProfile);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in this order and stop at the first failure: empty email or name
                // field, no gender, no birthday. The email text is only tested for emptiness and
                // is not passed to User.
                if(email.getText().length() == 0 || name.getText().length() == 0) {
                    Toast.makeText(SignUpFromGoogle.this, R.string.please_fill_in_all_the_fields, Toast.LENGTH_SHORT).show();
                } else if(gender == null) {
                    showMessage(getString(R.string.please_pick_gender));
                } else if(birthday_long == null) {
                    showMessage(getString(R.string.please_set_birthday));
                } else {
                    // Runs only after both null checks above, so the unboxing of birthday_long in
                    // setTargetPreferences cannot meet null.
                    setTargetPreferences();
                    progressBar.setVisibility(View.VISIBLE);
                    final String displayName = Utills.removeSpecialChars(name.getText().toString());
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                .setDisplayName(displayName).build();
                        // The display-name update is started but not awaited, and its outcome does
                        // not affect the Firestore write below.
                        FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates);
                    }
                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    User thisUser = new User(ID, FirebaseInstanceId.getInstance().getToken(), 0,
                            displayName, profilePicture, 100, "0,1,2,3", "",
                            gender, birthday_long, 0, 0, "", "", true, false, false);
                    // set() without merge options replaces any existing users document with this
                    // ID rather than merging fields into it.
                    db.collection("users").document(ID)
                            .set(thisUser)
                            .addOnCompleteListener(SignUpFromGoogle.this, new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        // Cleared before startActivity because the task-clearing
                                        // flags below destroy this activity, and its onDestroy
                                        // must then skip the sign-out.
                                        notSubmitted = false;
                                        Branch.getInstance().setIdentity(ID);
                                        Utills.setMyId(SignUpFromGoogle.this, ID);
                                        progressBar.setVisibility(View.INVISIBLE);
                                        Intent intent = new Intent(SignUpFromGoogle.this, MainActivity.class);
                                        // CLEAR_TASK together with NEW_TASK makes MainActivity the
                                        // only activity in a fresh task, so Back cannot return to
                                        // this form.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // IS_FIRST and TOKEN are forwarded only when this
                                        // activity's own current intent has IS_FIRST set to true.
                                        if(getIntent().getBooleanExtra("IS_FIRST", false)) {
                                            intent.putExtra("IS_FIRST", true);
                                            intent.putExtra("TOKEN", getIntent().getStringExtra("TOKEN"));
                                        }
                                        startActivity(intent);
                                    } else {
                                        // A failed write leaves the progress bar visible and
                                        // notSubmitted true; pressing Submit again repeats the
                                        // whole write.
                                        Toast.makeText(SignUpFromGoogle.this,
                                                R.string.user_not_saved_try_again,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Stores gender and birthday in the TARGET preferences. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private void setTargetPreferences() {
        SharedPreferences prefs = getSharedPreferences("TARGET", MODE_PRIVATE);
        prefs.edit()
                .putString("GENDER", gender)
                .putLong("BIRTHDAY", birthday_long)
                .apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the cropper's request code is handled, and only a RESULT_OK result starts an
        // upload; any other result changes nothing.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                uploadImage(result.getUri())
                        .subscribe(s -> {
                            // uploadImage emits percentages such as "37%" while uploading, then
                            // the literal "Done!" once the download URL is known. Anything other
                            // than that marker is shown as progress text.
                            if(!s.equals("Done!")) {
                                setProgressText(s);
                            } else {
                                setProgressVisible(false);
                            }
                        }, throwable -> showMessage(throwable.getLocalizedMessage()));
            }
        }
    }

    /**
     * Hiding hides both the bar and the text, but showing affects only the bar; setProgressText is
     * what makes the text visible.
     */
    public void setProgressVisible(boolean visible) {
        if(visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
        }
    }

    public void setProgressText(String text) {
        progressText.setText(text);
        progressText.setVisibility(View.VISIBLE);
    }

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // requestCode and the result arrays are ignored. All three permissions are checked again,
        // and the cropper opens only if every one is granted; if any is denied, nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                startCropImage();
            }
        } else {
            startCropImage();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void checkPermission() {
        // Runtime permission checks exist from API 23. Below that, permissions are granted at
        // install, so the cropper opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                startCropImage();
            } else {
                // The answer returns through onRequestPermissionsResult, which repeats the check
                // rather than reading the 1234 request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1234);
            }
        } else {
            startCropImage();
        }
    }


    private void startCropImage() {
        // Opens the cropper with a 1:1 oval crop and output scaled to fit within 500 by 500
        // pixels. The result returns to onActivityResult under
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.OFF)
                .setRequestedSize(500, 500, CropImageView.RequestSizeOptions.RESIZE_FIT)
                .setAspectRatio(1, 1)
                .setCropShape(CropImageView.CropShape.OVAL)
                .start(this);
    }

    Observable<String> uploadImage(Uri imageUri) {
        // Observable.create is cold: nothing uploads until subscribe, and each subscription starts
        // a separate upload. The emitter never completes; it only emits progress, "Done!" or an
        // error.
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                mStorageRef = FirebaseStorage.getInstance().getReference();
                Random random = new Random();
                // The object name is "images/" followed by a random number from 0 to 999 and the
                // stored user id; for example, 42 and "abc" give "images/42abc".
                final StorageReference ref = mStorageRef.child("images/"+random.nextInt(1000)+Utills.getMyId(SignUpFromGoogle.this));
                ref.putFile(imageUri)
                        .addOnProgressListener(taskSnapshot -> {
                            Long done = taskSnapshot.getBytesTransferred();
                            Long total = taskSnapshot.getTotalByteCount();
                            // The percentage is truncated: 512 of 2048 bytes gives 25.0, emitted
                            // as "25%". If the total is still 0, 0/0 is NaN in float and the cast
                            // gives "0%".
                            emitter.onNext(((int) ((done * 100.0f) / total))+"%");
                        })
                        .continueWithTask(task -> {
                            if(!task.isSuccessful()) {
                                // Rethrowing makes the continuation fail with the upload's
                                // exception, so the failure listener below covers a failed upload
                                // as well as a failed URL lookup.
                                throw task.getException();
                            }
                            return ref.getDownloadUrl();
                        })
                        .addOnCompleteListener(task -> {
                            // A failure is reported once, by the failure listener below.
                            if(!task.isSuccessful()) return;
                            String downloadUrl = task.getResult().toString();
                            profilePicture = downloadUrl;
                            // Only the image display is skipped once the activity is finishing;
                            // the URL is still stored and "Done!" is still emitted.
                            if(!isFinishing()) {
                                Utills.displayUserProfile(downloadUrl, SignUpFromGoogle.this, currentProfile);
                            }
                            Utills.setProfilePicture(SignUpFromGoogle.this, downloadUrl);
                            emitter.onNext("Done!");
                        })
                        .addOnFailureListener(exception -> {
                            Log.e("ERROR", exception.getMessage());
                            // onError ends the stream, so any later emission from this upload is
                            // not delivered to the subscriber.
                            emitter.onError(exception);
                            Toast.makeText(SignUpFromGoogle.this, R.string.an_error_occured,
                                    Toast.LENGTH_SHORT).show();
                        });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving without a saved profile signs the user out, so the Google account does not stay
        // signed in half-registered. A rotation only recreates the screen.
        if(notSubmitted && !isChangingConfigurations()) {
            FirebaseAuth.getInstance().signOut();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The session uses the data URI of the current intent, which onNewIntent keeps up to date;
        // the callback only logs the referring parameters or the error.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    Log.v("PARAMS", referringParams.toString());
                } else {
                    Log.i("MyApp", error.getMessage());
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the intent makes later getIntent() calls use the newest intent. This includes
        // onStart's Branch session and the IS_FIRST and TOKEN reads after a save.
        this.setIntent(intent);
    }
}
