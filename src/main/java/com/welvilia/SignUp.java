/*
 * Runs e-mail sign-up on top of the shared profile form. Submit validates, saves the target
 * preferences, and creates the Firebase Auth account or reuses one that is already signed in, then
 * writes the full user document in saveUser. Only a successful document write clears notSubmitted,
 * stores the id and picture, and opens MainActivity as the only task. While notSubmitted is still
 * true, onDestroy signs the user out, so an account left without a user document does not stay
 * signed in.
 */
package com.welvilia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welvilia.model.User;

import io.branch.referral.Branch;

/**
 * The e-mail sign-up, the twin of SignUpFromGoogle: name, e-mail, password, gender, birthday and
 * an optional picture. Submit creates the Auth account, writes the user document and opens
 * MainActivity. Leaving without a saved profile signs the new account out.
 */
public class SignUp extends ProfileFormActivity {
    /**
     * Cleared only after the user document is written. onDestroy reads it to decide whether to
     * sign out.
     */
    private boolean notSubmitted = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // Binds the seven form views, which initProfileForm needs to be set before it runs.
        ButterKnife.bind(this);
        initProfileForm();
        EditText email = findViewById(R.id.email);
        EditText password = findViewById(R.id.password);
        submit.setOnClickListener(view -> {
            // E-mail, password and name must all be non-empty, on top of the gender and birthday
            // that the form checks.
            if (checkProfileFields(email.getText().length() > 0 && password.getText().length() > 0
                    && name.getText().length() > 0)) {
                // Written before any network call, so the preferences are kept even if sign-up
                // fails later.
                setTargetPreferences();
                progressBar.setVisibility(View.VISIBLE);
                String displayName = Utills.removeSpecialChars(name.getText().toString());
                FirebaseAuth auth = FirebaseAuth.getInstance();
                // An account made by an earlier submit whose user document was not saved is
                // reused.
                if (auth.getCurrentUser() != null) {
                    // Reached after an earlier submit created the account but its document write
                    // failed.
                    saveUser(auth.getCurrentUser(), displayName);
                } else {
                    auth.createUserWithEmailAndPassword(email.getText().toString(), password.getText().toString())
                            .addOnCompleteListener(this, task -> {
                                // A successful task that carries no user is handled as a failure.
                                if (task.isSuccessful() && task.getResult().getUser() != null) {
                                    saveUser(task.getResult().getUser(), displayName);
                                } else {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    // Auth's localized error message is preferred over the generic
                                    // text when there is one.
                                    showMessage(task.getException() != null
                                            ? task.getException().getLocalizedMessage()
                                            : getString(R.string.user_not_saved_try_again));
                                }
                            });
                }
            }
        });
    }

    /**
     * Writes users/<uid> with SignUpFromGoogle's starting values (100 coins, decks "0,1,2,3",
     * ads on), then saves the id and picture and opens MainActivity in a fresh task.
     */
    private void saveUser(FirebaseUser firebaseUser, String displayName) {
        String id = firebaseUser.getUid();
        Utills.setUsername(displayName);
        // The values are passed by position in the order of User's constructor, so a change to
        // that constructor means reordering them here.
        User thisUser = new User(id, FirebaseInstanceId.getInstance().getToken(), 0,
                displayName, profilePicture, 100, "0,1,2,3", "",
                gender, birthday_long, 0, 0, "", "", true, false, false);
        // The document is written with set, so it replaces whatever is at users/<uid>.
        FirebaseFirestore.getInstance().collection("users").document(id)
                .set(thisUser)
                .addOnCompleteListener(this, task -> {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (task.isSuccessful()) {
                        // Cleared before MainActivity opens, so the destroy that follows does not
                        // sign the new user out.
                        notSubmitted = false;
                        Branch.getInstance().setIdentity(id);
                        Utills.setMyId(this, id);
                        Utills.setProfilePicture(this, profilePicture);
                        Intent intent = new Intent(this, MainActivity.class);
                        // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing
                        // back in MainActivity does not return to sign-up.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        // The Auth account stays signed in, so the next submit goes straight to
                        // saveUser.
                        showMessage(getString(R.string.user_not_saved_try_again));
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An account created here whose document was never saved is signed out when the screen
        // goes away.
        if (notSubmitted) {
            FirebaseAuth.getInstance().signOut();
        }
    }
}
