/*
 * Signs a user in with email and password, then copies their Firestore profile into local state
 * and opens the main screen. The submit handler chains two tasks: first the auth call, then, if it
 * succeeds, a read of that user's document in users. Each failure path hides the progress bar and
 * shows a toast. From the profile it saves the id and picture through Utills, seeds the INVENTORY
 * counts that the power-up shop reads, sets the Branch identity and passes the name to
 * Utills.setUsername. The screen also offers a password-reset email and a checkbox that shows or
 * hides the password.
 */
package com.welvilia;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.model.User;

import io.branch.referral.Branch;

public class SignIn extends AppCompatActivity {
    FirebaseAuth mAuth;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        final EditText email = findViewById(R.id.email);
        final EditText password = findViewById(R.id.password);
        CheckBox visiblePassword = findViewById(R.id.visible_password);
        Button submit = findViewById(R.id.submit);
        final TextView forgetPassword = findViewById(R.id.forgot_password);

        mAuth = FirebaseAuth.getInstance();

        // Kept as a named reference so the lambdas and anonymous listeners below can use this
        // activity as their Context.
        final SignIn activity = this;

        forgetPassword.setOnClickListener(v -> {
            // When an email is entered, a confirmation dialog sends the reset email, and the toast
            // appears when that task completes, whether it succeeded or not.
            if(email.getText().length() > 0){
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.pass_reset);
                builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> FirebaseAuth.getInstance().sendPasswordResetEmail(email.getText().toString()).addOnCompleteListener(activity, task -> Toast.makeText(activity, R.string.email_requested, Toast.LENGTH_LONG).show()));
                builder.setNeutralButton(R.string.no, null);
                builder.show();
            }else {
                Toast.makeText(activity, R.string.please_fill_in_the_email_field, Toast.LENGTH_SHORT).show();
                // When no email is entered, the password field is hidden and the link is restyled
                // as a padded button with the request-password text; nothing in this screen shows
                // the field again.
                password.setVisibility(View.INVISIBLE);
                forgetPassword.setBackgroundResource(R.drawable.button);
                forgetPassword.setPadding(10, 10, 10, 10);
                forgetPassword.setText(R.string.request_password);
            }
        });

        visiblePassword.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(isChecked){
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                // Moves the cursor back to the end of the text after the input type changes; both
                // branches do this.
                password.setSelection(password.getText().length());
            }else {
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                password.setSelection(password.getText().length());
            }
        });

        final ProgressBar progressBar = findViewById(R.id.progress_bar);

        submit.setOnClickListener(v -> {
            // The only check is that both fields are non-empty; the format isn't checked before
            // the request is sent.
            if (email.getText().length() > 0 && password.getText().length() > 0) {
                progressBar.setVisibility(View.VISIBLE);
                activity.mAuth.signInWithEmailAndPassword(email.getText().toString(), password.getText().toString()).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().getUser() != null) {
                                FirebaseUser profile = task.getResult().getUser();
                                String uid = profile.getUid();
                                FirebaseFirestore.getInstance().collection("users").document(uid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                                        // A failed read is detected through its exception; its
                                        // message is shown and the spinner is hidden.
                                        if(task.getException() != null) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            Toast.makeText(activity, task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // A read with no result, or one whose document doesn't
                                        // exist, means the account has no profile in users, so
                                        // sign-in stops here.
                                        if(task.getResult() == null || !task.getResult().exists()) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            Toast.makeText(activity, R.string.no_user_found, Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        User user = task.getResult().toObject(User.class);
                                        Utills.setMyId(activity, user.uid);
                                        Utills.setProfilePicture(activity, user.profile_picture);
                                        // Replaces the local inventory counts with the profile's
                                        // values; PowerUps reads this same INVENTORY file, keyed
                                        // by power-up name.
                                        activity.getSharedPreferences("INVENTORY", MODE_PRIVATE).edit().putInt("-1", user.power1).apply();
                                        activity.getSharedPreferences("INVENTORY", MODE_PRIVATE).edit().putInt(activity.getString(R.string.refresher), user.powerRefresher).apply();
                                        Branch.getInstance().setIdentity(user.uid);
                                        Utills.setUsername(activity.mAuth, user.name);

                                        progressBar.setVisibility(View.INVISIBLE);
                                        Intent intent = new Intent(activity, MainActivity.class);
                                        intent.putExtra("FACEBOOK", false);
                                        // Together these three flags clear the back stack, so
                                        // pressing back in MainActivity doesn't return to sign-in.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                });
                            }else {
                                progressBar.setVisibility(View.INVISIBLE);
                                Toast.makeText(activity, task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            progressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(activity, task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Runs in addition to the completion listener when sign-in fails, so a
                        // failure also shows this second toast.
                        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }else Toast.makeText(activity, R.string.please_fill_in_all_the_fields, Toast.LENGTH_SHORT).show();
        });
    }
}
