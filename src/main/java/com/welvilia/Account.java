/*
 * Loads the signed-in user once through Utills.getYourUser into the shared profile form. On submit
 * it writes four fields of the user document in parallel, and only when all four succeed does it
 * update the cached username, the target preferences and the stored picture, then close. The view
 * fields must be assigned before initProfileForm, because it attaches listeners to them. The
 * loading subscription is disposed in onDestroy so that a late result does not reach a destroyed
 * screen.
 */
package com.welvilia;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirebaseFirestore;

import io.reactivex.disposables.Disposable;

/**
 * Shows the signed-in user's profile from users/<id> (name, picture, gender, birthday) and saves
 * changes there and to the Auth display name, with SignUpFromGoogle's checks.
 */
public class Account extends ProfileFormActivity {
    /**
     * The pending profile load, kept so onDestroy can dispose it.
     */
    private Disposable loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // Assigned by findViewById instead of ButterKnife. initProfileForm and checkProfileFields
        // read these fields, so every assignment has to come before the initProfileForm call.
        setProfilePicture = findViewById(R.id.set_profile_picture);
        birthday = findViewById(R.id.birthday);
        male = findViewById(R.id.male);
        female = findViewById(R.id.female);
        progressBar = findViewById(R.id.progress_login);
        progress_text = findViewById(R.id.progress_text);
        submit = findViewById(R.id.submit);
        initProfileForm();
        ImageButton x = findViewById(R.id.x);
        x.setOnClickListener(v -> finish());
        // The spinner stays up until the load either delivers a user or fails.
        progressBar.setVisibility(View.VISIBLE);
        loading = Utills.getYourUser(this).subscribe(user -> {
            progressBar.setVisibility(View.INVISIBLE);
            name.setText(user.name);
            // A missing picture becomes "Empty", the form's no-picture marker. A birthday of 0
            // counts as unset, which leaves birthday_long null so that checkProfileFields asks for
            // one.
            showProfilePicture(user.profile_picture == null ? "Empty" : user.profile_picture);
            if (user.gender != null) setGender(user.gender);
            if (user.birthday != 0) setBirthday(user.birthday);
        }, throwable -> {
            progressBar.setVisibility(View.INVISIBLE);
            showMessage(getString(R.string.no_user_found));
        });
        submit.setOnClickListener(view -> {
            // Only the name is a required text field here. Gender and birthday are checked by the
            // shared form.
            if (checkProfileFields(name.getText().length() > 0)) {
                progressBar.setVisibility(View.VISIBLE);
                String displayName = Utills.removeSpecialChars(name.getText().toString());
                FirebaseFirestore db = FirebaseFirestore.getInstance();
                String id = Utills.getMyId(this);
                // The four writes run in parallel and whenAll fails if any one of them fails, even
                // though others may already be saved. The listener is registered with this
                // activity, so it is dropped once the activity stops.
                Tasks.whenAll(Utills.updateUserField("name", displayName, db, id),
                        Utills.updateUserField("profile_picture", profilePicture, db, id),
                        Utills.updateUserField("gender", gender, db, id),
                        Utills.updateUserField("birthday", birthday_long, db, id))
                        .addOnCompleteListener(this, task -> {
                            progressBar.setVisibility(View.INVISIBLE);
                            if (task.isSuccessful()) {
                                // The local copies are updated only after the server has accepted
                                // every field.
                                Utills.setUsername(displayName);
                                setTargetPreferences();
                                Utills.setProfilePicture(this, profilePicture);
                                Toast.makeText(this, R.string.account_saved, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                // Nothing local changes on failure, so the user can submit again.
                                showMessage(getString(R.string.user_not_saved_try_again));
                            }
                        });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loading.dispose();
    }
}
