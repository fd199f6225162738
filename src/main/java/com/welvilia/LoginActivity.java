/*
 * Runs the entry screen: launched with a "notification" extra it opens the app's store page and
 * defers setup, otherwise it records the first launch date, shows a one-time disclaimer, builds
 * the Google Sign-In client and registers a Firebase auth listener. That listener sends an already
 * signed-in user to MainActivity and otherwise wires the sign-up, sign-in and Google buttons. A
 * Google tap launches the account picker; onActivityResult turns the chosen account into a
 * Firebase credential, signs in, then reads users/{uid} in Firestore to choose between restoring
 * an existing account and opening SignUpFromGoogle. Branch deep-link parameters are copied into
 * static fields of App on every start.
 */
package com.welvilia;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.app.App;
import com.welvilia.model.User;

import io.branch.referral.Branch;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;

public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Ties the intent launched by signIn() to the branch of onActivityResult that handles it; any
     * other request code only reaches the superclass.
     */
    private static final int RC_SIGN_IN_REGULAR = 2016;

    // static initializer for drawable resource
    static {
        // Lets AppCompat load vector drawables from resources on older platform versions; it runs
        // once when the class loads, before any layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Holds the sign-in subscriptions made in onActivityResult and handleSignInResult; it is
     * created in onCreate, so it exists before any result arrives.
     */
    CompositeDisposable disposables;

    @BindView(R.id.signing_in)
    ProgressBar signingIn;

    @BindView(R.id.sign_up)
    Button signUp;

    @BindView(R.id.sign_in)
    TextView signIn;

    @BindView(R.id.google_sign_in)
    Button googleSignInButton;

    /**
     * Set when onCreate opened the store page instead of running init; onRestart reads it to run
     * init once when the user comes back.
     */
    private boolean fromPlayStore = false;

    /**
     * Stays true until a Google sign-in result succeeds; while false the auth listener does not
     * start MainActivity, leaving navigation to the Firestore lookup, which picks MainActivity or
     * SignUpFromGoogle.
     */
    private boolean notLoggingIn = true;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);

        disposables = new CompositeDisposable();

        // With a "notification" extra init is skipped, so mAuth, mGoogleApiClient and
        // mAuthListener stay null until onRestart; the null checks in onStart and onStop cover
        // that state.
        if (getIntent().hasExtra("notification")) {
            fromPlayStore = true;
            openPlayStoreLink();
        } else
            init();
    }

    private void openPlayStoreLink() {
        // The activity is not finished here, so returning from the store page comes back through
        // onRestart.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.welvilia"));
        startActivity(i);
    }

    private void init() {
        // firstLaunch() reads true until this write sets "launched" to false, so the first launch
        // date is stored once and later launches never overwrite it.
        if (firstLaunch()) getSharedPreferences("first_launch_date", Context.MODE_PRIVATE)
                .edit().putLong("date", System.currentTimeMillis()).putBoolean("launched", false).apply();

        checkDisclaimer();

        mAuth = FirebaseAuth.getInstance();
        mGoogleApiClient = createGoogleClient();

        final LoginActivity activity = this;
        // Firebase calls this when the listener is added and on each sign-in state change: a
        // signed-in user goes straight to MainActivity unless a Google sign-in is in progress, and
        // a signed-out user gets the buttons wired.
        mAuthListener = firebaseAuth -> {
            if (firebaseAuth.getCurrentUser() != null) {
                if (notLoggingIn) {
                    activity.startMainActivity();
                }
            } else activity.configureSignUpMethods();
        };
        // The listener is added only here and removed in onStop, so after a stop it is added again
        // only when onRestart runs init.
        mAuth.addAuthStateListener(mAuthListener);
    }

    private boolean firstLaunch() {
        // Defaults to true when the key has never been written, which is what marks the first
        // launch.
        return getSharedPreferences("first_launch_date", Context.MODE_PRIVATE).getBoolean("launched", true);
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void configureSignUpMethods() {
        final LoginActivity activity = this;
        signUp.setOnClickListener(view -> {
            Intent intent = new Intent(activity, SignUp.class);
            activity.startActivity(intent);
        });

        signIn.setOnClickListener(view -> {
            Intent intent = new Intent(activity, SignIn.class);
            activity.startActivity(intent);
        });

        // Shows the progress bar before launching the account picker; the result comes back in
        // onActivityResult.
        googleSignInButton.setOnClickListener(view -> activity.googleSignIn());

        // The font is read from assets each time the auth listener reports a signed-out user.
        final Typeface font = Typeface.createFromAsset(getAssets(), "Roboto.ttf");
        googleSignInButton.setTypeface(font);
    }

    private void checkDisclaimer() {
        // SHOW APP DISCLAIMER/WARNING
        if (!getSharedPreferences("DISCLAIMER", Context.MODE_PRIVATE)
                .getBoolean("SHOWED", false)) {
            final Dialog dialog = new Dialog(this,
                    android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            dialog.setContentView(R.layout.disclaimer);
            final Button ok = dialog.findViewById(R.id.ok);
            ok.setOnClickListener(view -> dialog.dismiss());

            dialog.show();

            // The flag is written as soon as the dialog is shown, not when OK is pressed, so the
            // disclaimer appears at most once even if it is closed another way.
            getSharedPreferences("DISCLAIMER", Context.MODE_PRIVATE)
                    .edit().putBoolean("SHOWED", true).apply();
        }
    }

    private void showProgressBar() {
        signingIn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Null when init was skipped for the store link; with enableAutoManage the client is also
        // connected along with the activity's lifecycle.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        initializeBranch();
    }

    private void initializeBranch() {
        // Branch init
        final LoginActivity activity = this;
        // Copies deep-link parameters into static fields of App; errors reported by Branch are
        // only logged.
        final Branch.BranchReferralInitListener branchReferralInitListener = (referringParams, error) -> {
            if (error == null) {
                // params are the deep linked params associated with the link that the user clicked
                // before showing up
                try {
                    // getString throws JSONException when "token" is absent, which also skips the
                    // click check below; isFirstSessionFromBranch is only ever set to true here,
                    // never reset.
                    App.token = referringParams.getString("token");
                    if (referringParams.getBoolean("+clicked_branch_link")) {
                        App.isFirstSessionFromBranch = true;
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", e.getLocalizedMessage());
                }
            } else {
                Log.i("MyApp", error.getMessage());
            }
        };

        Branch branch = Branch.getInstance();
        // Branch init
        branch.initSession(branchReferralInitListener, this.getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the next initSession in onStart see the data of a newly
        // delivered link instead of the launch intent's.
        this.setIntent(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // mAuthListener is non-null only after init, which sets mAuth first, so this one check
        // covers both.
        if (mAuthListener != null) mAuth.removeAuthStateListener(mAuthListener);
        if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
            mGoogleApiClient.disconnect();
        }
    }

    private void googleSignIn() {
        showProgressBar();
        signIn();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN_REGULAR) {
            // [START get_google_sign_in_result]
            final GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // [END get_google_sign_in_result]

            final LoginActivity activity = this;
            // The observable's body, including the start of the Firebase sign-in, is subscribed on
            // an io thread, while emitted messages and errors are handled on the main thread,
            // where toasts and view changes are allowed.
            disposables.add(handleSignInResult(result)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(s -> {
                        // Any message other than exactly "Signed In" hides the progress bar and is
                        // shown; "Signed In" is only shown, leaving the bar visible. An error,
                        // such as a failed credential sign-in, shows its localized message and
                        // hides the bar.
                        if (!s.equals("Signed In")) {
                            activity.hideProgressBar();
                            activity.showMessage(s);
                        } else {
                            activity.showMessage(s);
                        }
                    }, t -> {
                        activity.showMessage(t.getLocalizedMessage());
                        activity.hideProgressBar();
                    }));
        }
    }

    final void hideProgressBar() {
        signingIn.setVisibility(View.INVISIBLE);
    }

    private void showMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Emits a message, or an error, only when Google sign-in, the Firebase sign-in or the account
     * lookup failed. On success it navigates by itself through the nested Firebase and Firestore
     * calls and emits nothing.
     */
    public Observable<String> handleSignInResult(GoogleSignInResult result) {
        final LoginActivity activity = this;
        return Observable.create(emitter -> {
            if (result.isSuccess()) {
                // Set before the Firebase sign-in starts so the auth listener, which fires once
                // Firebase reports the user, does not jump to MainActivity before the account
                // lookup decides the destination.
                notLoggingIn = false;
                // Google Sign In was successful, authenticate with Firebase
                // get user data to display on the next screen
                GoogleSignInAccount acct = result.getSignInAccount();
                // Returns without emitting anything, so onActivityResult neither hides the
                // progress bar nor shows a message of its own; only this toast appears.
                if (acct == null) {
                    Toast.makeText(activity, R.string.google_sign_up_failed, Toast.LENGTH_SHORT).show();
                    return;
                }

                final String name = acct.getDisplayName();
                final Uri photoUrl = acct.getPhotoUrl();

                // The ID token is present because createGoogleClient asked for it with
                // requestIdToken; no access token is passed.
                AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
                // A sign-in result with a null user is filtered out, and the resulting Maybe
                // completes without a value, so nothing is emitted and the progress bar stays
                // visible; a failed sign-in is forwarded to the outer emitter as an error.
                disposables.add(activity.getAuthResultTask(credential)
                        .filter(authResult -> authResult.getUser() != null)
                        .map(AuthResult::getUser)
                        .subscribe(firebaseUser -> FirebaseFirestore.getInstance().collection("users")
                                .document(firebaseUser.getUid()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            // Task listeners added without an executor run on the main thread, so
                            // the view and activity calls below run there.
                            @Override
                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                // A failed Firestore read emits the same message as a failed
                                // Google sign-in.
                                if (!task.isSuccessful()) {
                                    emitter.onNext("Please check your Internet connection!");
                                    return;
                                }
                                final DocumentSnapshot document = task.getResult();
                                // accounts without a profile photo have no photo URL
                                final String picture = photoUrl != null ? photoUrl.toString() : null;
                                // An existing document means a returning user: its uid, Branch
                                // identity and stored items are restored and MainActivity opens; a
                                // missing document sends the user to SignUpFromGoogle with the
                                // Google name, photo and email. Neither path emits a value.
                                if (document != null && document.exists()) {
                                    final User user = document.toObject(User.class);
                                    Utills.setMyId(activity, user.uid);
                                    Branch.getInstance().setIdentity(user.name);
                                    activity.hideProgressBar();
                                    activity.alreadyHaveAnAccount(picture, user);
                                } else {
                                    // send user name gmail and profile picture
                                    final String email = acct.getEmail();
                                    activity.createNewAccountGoogle(firebaseUser.getUid(), name,
                                            picture, email);
                                }
                            }
                        }), emitter::onError));
            } else emitter.onNext("Please check your Internet connection!");
        });
    }

    @NonNull
    private Single<AuthResult> getAuthResultTask(AuthCredential credential) {
        // Bridges the Firebase task to RxJava: success emits the AuthResult and failure emits the
        // exception; the sign-in starts only when the Single is subscribed.
        return Single.create(emitter -> mAuth.signInWithCredential(credential)
                .addOnSuccessListener(emitter::onSuccess).addOnFailureListener(emitter::onError));
    }

    final void createNewAccountGoogle(String userId, String name, String picture, String email) {
        // A null photo URL becomes the "Empty" marker, the same value alreadyHaveAnAccount treats
        // as having no picture.
        if (picture == null) picture = "Empty";
        Utills.setProfilePicture(this, picture);
        Utills.setMyId(this, userId);
        // The cleaned name is both saved as the username and passed to SignUpFromGoogle, so the
        // two stay equal.
        name = Utills.removeSpecialChars(name);
        Utills.setUsername(mAuth, name);
        // SignUpFromGoogle receives the values under the keys NAME, EMAIL, PROFILE_PICTURE and
        // USER_ID.
        final Intent intent = new Intent(this, SignUpFromGoogle.class);
        intent.putExtra("NAME", name);
        intent.putExtra("EMAIL", email);
        intent.putExtra("PROFILE_PICTURE", picture);
        intent.putExtra("USER_ID", userId );
        startActivity(intent);
    }

    final void alreadyHaveAnAccount(String picture, User user) {
        // A stored photo wins over the Google one; only a missing or "Empty" stored photo is
        // replaced. For example, a stored null becomes "Empty" and is then replaced by the Google
        // photo URL if the account has one, or stays "Empty" if not.
        if (user.profile_picture == null) user.profile_picture = "Empty";
        if (user.profile_picture.equals("Empty") && picture != null)
            user.profile_picture = picture;
        Utills.setProfilePicture(this, user.profile_picture);
        // Copies the account's item counts from Firestore into the local INVENTORY preferences:
        // power1 under the key "-1" and powerRefresher under the key from the refresher string
        // resource, each with its own apply.
        getSharedPreferences("INVENTORY", MODE_PRIVATE).
                edit().putInt("-1", user.power1).apply();
        getSharedPreferences("INVENTORY", MODE_PRIVATE).
                edit().putInt(getString(R.string.refresher), user.powerRefresher).apply();
        startMainActivity();
    }

    /**
     * requestIdToken supplies the token for the Firebase credential in handleSignInResult and
     * requestEmail the email passed to SignUpFromGoogle; enableAutoManage ties the connection to
     * this activity's lifecycle and reports failures to onConnectionFailed.
     */
    public GoogleApiClient createGoogleClient() {
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to GoogleSignIn.API and the options above.
        return new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only disconnects a client that is already connected; nothing is retried or shown to the
        // user.
        if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected()))
            mGoogleApiClient.disconnect();
    }

    public void signIn() {
        // The chosen account returns to onActivityResult under RC_SIGN_IN_REGULAR.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN_REGULAR);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Completes, once, the setup that onCreate skipped when it opened the Play Store link.
        if (fromPlayStore) {
            fromPlayStore = false;
            init();
        }
    }

}
