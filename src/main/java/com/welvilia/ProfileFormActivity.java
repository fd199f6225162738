/*
 * Holds the profile form that the sign-up and account screens share: gender toggles, a birthday
 * picker, a picture chooser and validation. The chosen values are kept in profilePicture, gender
 * and birthday_long, which subclasses read on submit. Picking a picture goes through
 * checkPermission, the runtime permission prompt when needed, and then the cropper, whose result
 * arrives in onActivityResult and is uploaded to Firebase Storage while progress text is shown. A
 * subclass must set its layout and the seven view fields before it calls initProfileForm.
 */
package com.welvilia;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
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

import butterknife.BindView;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.welvilia.customviews.BirthdayDialogView;

import io.reactivex.Observable;

import java.util.Random;

import org.joda.time.DateTime;

/**
 * The profile form that SignUp and Account share, built as SignUpFromGoogle builds its own: name,
 * gender buttons, a birthday dialog and an optional profile picture (permission, cropper, then a
 * Storage upload). A subclass sets its layout and the seven view fields, then calls
 * initProfileForm.
 */
abstract class ProfileFormActivity extends AppCompatActivity {
    /**
     * These seven fields are bound by ButterKnife when a subclass calls bind; otherwise the
     * subclass assigns them by hand before initProfileForm.
     */
    @BindView(R.id.set_profile_picture)
    Button setProfilePicture;
    @BindView(R.id.birthday)
    EditText birthday;
    @BindView(R.id.male)
    Button male;
    @BindView(R.id.female)
    Button female;
    @BindView(R.id.progress_login)
    ProgressBar progressBar;
    @BindView(R.id.progress_text)
    TextView progress_text;
    @BindView(R.id.submit)
    Button submit;
    /**
     * Looked up in initProfileForm, not bound.
     */
    EditText name;
    private ImageView currentProfile;
    /**
     * "Empty" means no picture; a finished upload replaces it with the download URL.
     */
    String profilePicture = "Empty";
    /**
     * Holds "male", "female" or null; null means not chosen yet, and checkProfileFields then
     * rejects the form.
     */
    String gender;
    /**
     * Boxed so that null can mean no birthday chosen. setTargetPreferences unboxes it, so it must
     * be set first, which checkProfileFields ensures.
     */
    Long birthday_long;
    /**
     * Created lazily on the first tap on the birthday field and reused after that.
     */
    private Dialog birthday_dialog;

    void initProfileForm() {
        name = findViewById(R.id.name);
        currentProfile = findViewById(R.id.currentProfile);
        // The picture button only starts the permission check; the cropper opens from there.
        setProfilePicture.setOnClickListener(view -> checkPermission());
        male.setOnClickListener(view -> setGender("male"));
        female.setOnClickListener(view -> setGender("female"));
        birthday.setOnClickListener(v -> {
            // Built on the first tap and reused, so the subscriptions are attached only once.
            if (birthday_dialog == null) {
                birthday_dialog = new Dialog(this);
                BirthdayDialogView dialog_view = new BirthdayDialogView(this);
                birthday_dialog.setContentView(dialog_view);
                if (birthday_dialog.getWindow() != null) {
                    birthday_dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                }
                // The dialog's submit stores the chosen date as epoch milliseconds and closes the
                // dialog.
                dialog_view.observeClickSubmit().subscribe(selectedTimeStamp -> {
                    setBirthday(selectedTimeStamp.getMillis());
                    birthday_dialog.dismiss();
                });
                dialog_view.observeClickX().subscribe(o -> birthday_dialog.dismiss());
            }
            birthday_dialog.show();
        });
        // Shows the "Empty" placeholder until a subclass or a finished upload supplies a real
        // picture.
        showProfilePicture(profilePicture);
    }

    void setGender(String gender) {
        this.gender = gender;
        // Both buttons follow the single value, so choosing one deselects the other, and any other
        // value deselects both.
        male.setSelected("male".equals(gender));
        female.setSelected("female".equals(gender));
    }

    void setBirthday(long millis) {
        birthday_long = millis;
        // Formats with Joda in the device locale; for example, 5 March 1990 shows as "05 Mar,
        // 1990" in English.
        birthday.setText(new DateTime(millis).toString("dd MMM, yyyy"));
    }

    void showProfilePicture(String picture) {
        // Also records the value, so a loaded profile's picture is the one saved again on submit
        // if nothing new is uploaded.
        profilePicture = picture;
        Utills.displayUserProfile(picture, this, currentProfile);
    }

    /**
     * SignUpFromGoogle's checks in its order (fields, gender, birthday); only the first failing
     * one is reported.
     */
    boolean checkProfileFields(boolean fieldsFilled) {
        // The caller decides which text fields are required and passes the combined result.
        if (!fieldsFilled) {
            showMessage(getString(R.string.please_fill_in_all_the_fields));
        } else if (gender == null) {
            showMessage(getString(R.string.please_pick_gender));
        } else if (birthday_long == null) {
            showMessage(getString(R.string.please_set_birthday));
        } else {
            return true;
        }
        return false;
    }

    void setTargetPreferences() {
        SharedPreferences prefs = getSharedPreferences("TARGET", MODE_PRIVATE);
        // apply writes asynchronously. putLong unboxes birthday_long, so callers run
        // checkProfileFields first.
        prefs.edit()
                .putString("GENDER", gender)
                .putLong("BIRTHDAY", birthday_long)
                .apply();
    }

    void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful crop is uploaded; a cancelled crop comes back with a different result
        // code and is ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            // Progress strings such as "42%" go into progress_text. The "Done!" marker hides the
            // progress views, and an error hides the text and shows a toast.
            uploadImage(CropImage.getActivityResult(data).getUri())
                    .subscribe(s -> {
                        if (!s.equals("Done!")) {
                            progress_text.setText(s);
                            progress_text.setVisibility(View.VISIBLE);
                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                            progress_text.setVisibility(View.INVISIBLE);
                        }
                    }, throwable -> {
                        progress_text.setVisibility(View.INVISIBLE);
                        showMessage(getString(R.string.an_error_occured));
                    });
        }
    }

    private boolean hasPermissions() {
        // Below Android 6.0 permissions are granted at install time. From 6.0 on, all three must
        // be granted; && binds tighter than ||, so the expression reads as the SDK check or all
        // three grants.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1234 is the request code that checkPermission sends. All three permissions are checked
        // again here instead of reading grantResults, so a partial grant does not open the
        // cropper.
        if (requestCode == 1234 && hasPermissions()) {
            startCropImage();
        }
    }

    private void checkPermission() {
        if (hasPermissions()) {
            startCropImage();
        } else {
            // Asks for all three permissions at once under request code 1234, and the answer
            // arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1234);
        }
    }

    /**
     * Square 1:1 crop with an oval overlay, resized to fit within 500x500; the result comes back
     * in onActivityResult.
     */
    private void startCropImage() {
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.OFF)
                .setRequestedSize(500, 500, CropImageView.RequestSizeOptions.RESIZE_FIT)
                .setAspectRatio(1, 1)
                .setCropShape(CropImageView.CropShape.OVAL)
                .start(this);
    }

    /**
     * Uploads to "images/" + a random number from 0 to 999 + the stored user id, as
     * SignUpFromGoogle does. Emits percentage strings and finally "Done!", once the picture is
     * shown and saved in the preferences.
     */
    private Observable<String> uploadImage(Uri imageUri) {
        return Observable.create(emitter -> {
            // The path is a random number from 0 to 999 followed directly by the stored id; for
            // example, 427 and id abc give images/427abc.
            final StorageReference ref = FirebaseStorage.getInstance().getReference()
                    .child("images/" + new Random().nextInt(1000) + Utills.getMyId(this));
            // Reports progress as a whole percentage: 250 of 1000 bytes gives "25%". The float
            // multiply keeps the integer division from truncating to 0 before the cast.
            ref.putFile(imageUri)
                    .addOnProgressListener(taskSnapshot -> emitter.onNext(
                            ((int) ((taskSnapshot.getBytesTransferred() * 100.0f) / taskSnapshot.getTotalByteCount())) + "%"))
                    .continueWithTask(task -> {
                        // Rethrowing makes the chained task fail, so the failure listener receives
                        // the upload error and no URL is requested.
                        if (!task.isSuccessful()) {
                            throw task.getException();
                        }
                        return ref.getDownloadUrl();
                    })
                    .addOnSuccessListener(uri -> {
                        String downloadUrl = uri.toString();
                        profilePicture = downloadUrl;
                        // The view is updated only while the screen is still alive. The field and
                        // the stored preference are set either way.
                        if (!isFinishing()) {
                            showProfilePicture(downloadUrl);
                        }
                        Utills.setProfilePicture(this, downloadUrl);
                        emitter.onNext("Done!");
                    })
                    .addOnFailureListener(exception -> {
                        Log.e("ERROR", String.valueOf(exception.getMessage()));
                        emitter.onError(exception);
                    });
        });
    }
}
