/*
 * Drives the home screen: a live Firestore listener on the user's document fills the coin, wins,
 * name and picture views, and its first snapshot wires the play buttons and starts the
 * daily-coins, new-decks, rate-us and referral-reward flows. Online play may first spend 50 coins,
 * shown by a two-step coin animation, and then opens GameInitiatorActivity. Friend play either
 * writes a new Realtime Database game under an unused four-character id or joins an existing one
 * by id, then opens WaitingForEverybodyToJoin. Prompts are gated by SharedPreferences counters and
 * flags. Rx subscriptions gathered in one CompositeDisposable are cleared in onDestroy.
 */
package com.welvilia;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welvilia.activities.SettingsActivity;
import com.welvilia.activities.game_initiator.view.GameInitiatorActivity;
import com.welvilia.activities.joinfriends.WaitingForEverybodyToJoin;
import com.welvilia.activities.shop.Shop;
import com.welvilia.app.App;
import com.welvilia.helpers.Constants;
import com.welvilia.model.Deck;
import com.welvilia.model.Game;
import com.welvilia.model.SuggestedCard;
import com.welvilia.model.User;
import com.welvilia.model.UserInRoom;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides its own screen logic, the activity handles drawer item clicks in
 * onNavigationItemSelected and failed Google API client connections in onConnectionFailed.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        GoogleApiClient.OnConnectionFailedListener {
    private FirebaseAuth auth;
    private FirebaseDatabase database;
    private FirebaseFirestore firestore;


    @BindView(R.id.play)
    Button playOnline;
    @BindView(R.id.play_with_friends)
    Button playWithFriends;
    @BindView(R.id.more_cards)
    Button moreCards;
    @BindView(R.id.buy_premium)
    Button buyPremium;
    @BindView(R.id.remove_ads)
    Button removeAds;
    /**
     * Coin balance mirrored from the user document. The value -1 means no snapshot has arrived
     * yet, and onCreate relies on this to wire the real click handlers only on the first snapshot.
     */
    private int coinsNumber = -1;

    /**
     * Cached result of the last checkInternetConnection call. isConnected returns this flag
     * instead of querying the system each time.
     */
    private boolean connected;
    @BindView(R.id.coins_plus)
    ImageButton coinsPlus;
    @BindView(R.id.coin_for_animation)
    ImageView coinAnim;

    @BindView(R.id.coins_number)
    TextView coinsAmount;
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.progress_text)
    TextView progressText;

    /**
     * Holds the subscriptions that onCreate and createGameAndStart(View) add, so that onDestroy
     * can drop them together.
     */
    private CompositeDisposable disposables;

    /**
     * The drawer-header views (name, wins, coins, profilePic) are not bound by ButterKnife.
     * initNavigationView looks them up, so it must run before displayUserData writes to them.
     */
    TextView name;
    TextView wins;
    @BindView(R.id.coins_50)
    TextView coins50;
    @BindView(R.id.coin_image)
    ImageView coinImage;
    TextView coins;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Starting position of the coin image, read in onCreate. After the spend animation has flown
     * the coin to a button, it is put back here.
     */
    private float prevX;
    private float prevY;
    /**
     * Path suffix picked in the suggest-cards deck spinner: empty for "All", otherwise "_" plus
     * the deck theme. It is appended to the suggested_cards node names.
     */
    String appendForDeck;
    /**
     * Language name picked in the suggest-cards language spinner. The submit handler maps it to a
     * node suffix.
     */
    private String language_suggest;
    /**
     * Branch credit balance read in checkBranchRewards. showCreditsDialog displays it, adds it to
     * the coins once and then zeroes it.
     */
    private int credits;
    /**
     * Deck count computed by displayGoToShopIfNewDecksAvailable (documents plus 5) and passed to
     * Shop as "DECKS_SEEN". It stays 0 until that listener has fired.
     */
    private int decksNumber;
    /**
     * Device language code from Locale. suggestCards uses it to decide which language is listed
     * first.
     */
    private String language;
    ImageView profilePic;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    @BindView(R.id.help)
    Button help;
    @BindView(R.id.report_bug)
    ImageButton reportBug;
    @BindView(R.id.settings)
    ImageButton settings;

    /**
     * Order matters here: views are bound and the drawer header is looked up before the user-data
     * subscription starts, because displayUserData writes to those views. Until the first user
     * snapshot arrives, the play buttons only show a toast when offline and otherwise do nothing.
     * The real handlers are installed on the subscription's first emission.
     */
    @Override
    @SuppressLint("CheckResult")

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Remote values replace the field defaults (takeCoins true, askFor false) only after a
        // successful fetch; if the fetch fails, the defaults stay. activateFetched must run before
        // the getBoolean reads, otherwise those reads would still return the previously active
        // values.
        mFirebaseRemoteConfig
                .fetch()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        mFirebaseRemoteConfig.activateFetched();
                        takeCoins = mFirebaseRemoteConfig.getBoolean("take_coins");
                        if (!takeCoins) {
                            coins50.setText(R.string.free);
                        }
                        askFor = mFirebaseRemoteConfig.getBoolean("ask_for");

                    }
                });
        // Overwritten by checkInternetConnection a couple of lines below.
        connected = true;
        myId = Utills.getMyId(this);
        checkInternetConnection();
        language = Locale.getDefault().getLanguage();
        App.enableLanguageIfAvailable(language);
        disposables = new CompositeDisposable();
        // Runs on every auth change. A signed-in user triggers two analytics checks, and a
        // signed-out user closes this screen. Logout therefore ends the activity both through this
        // listener and through its own finish call.
        auth.addAuthStateListener(auth -> {
            if (!(auth.getCurrentUser() == null)) {
                checkIfKeyAndUidAreEqual();
                checkIsIdEmpty();
            } else {
                finish();

            }
        });

        initNavigationView();

        reportBug.setOnClickListener(view -> showFormDialog(R.layout.report_bug_dialog, getString(R.string.report_a_bug)));
        help.setOnClickListener(view -> showFormDialog(R.layout.help_dialog, getString(R.string.support)));
        settings.setOnClickListener(view -> startActivity(new Intent(this, SettingsActivity.class)));


        // Shown at most once, because shouldShowFeedback sets its flag before it returns true.
        if (shouldShowFeedback()) {
            showFormDialog(R.layout.feedback_dialog, getString(R.string.feedback));
        }
        Log.v("@ID", myId);
        //-------Ads initializing--------//
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        initMoPub();

        buyPremium.setOnClickListener(view -> {
            startActivity(new Intent(this, Shop.class).putExtra("DECKS_SEEN", decksNumber));
            Utills.logToAnalytics("BuyPremiumHome", this);
        });
        removeAds.setOnClickListener(view -> {
            startActivity(new Intent(this, Shop.class).putExtra("DECKS_SEEN", decksNumber));
            Utills.logToAnalytics("RemoveAds", this);
        });

        coinsPlus.setOnClickListener(view -> coinsPlus());
        // Moves the plus button to the top of its parent's drawing order so that overlapping
        // siblings do not cover it.
        coinsPlus.bringToFront();

        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        // Captured here so the coin can be returned to this spot after each spend animation.
        prevX = coinAnim.getX();
        prevY = coinAnim.getY();

        // Placeholder handlers used until user data arrives. They only show an offline toast and
        // never start a game, because the coin balance is still unknown.
        playOnline.setOnClickListener(view -> {
            if (!isConnected())
                Toast.makeText(this, getString(R.string.an_error_occured), Toast.LENGTH_SHORT).show();
        });

        playWithFriends.setOnClickListener(view -> {
            if (!isConnected())
                Toast.makeText(this, getString(R.string.an_error_occured), Toast.LENGTH_SHORT).show();
        });

        // The Firestore listener re-emits on every document change, so displayUserData re-renders
        // each time. The setup block below runs only once.
        disposables.add(observeUserData().doOnError(e -> Toast.makeText(this, R.string.no_user_found, Toast.LENGTH_SHORT).show())
                .subscribe(snapshot -> {
                    // Captured before displayUserData overwrites coinsNumber, so it is true only
                    // for the first snapshot.
                    boolean initListeners = coinsNumber == -1;
                    displayUserData(snapshot);
                    if (initListeners) {
                        moreCards.setOnClickListener(view -> openShop());
                        // The BiConsumer runs on success or on error, so the new-decks check
                        // follows the daily step whether or not coins were granted today. The
                        // daily Single emits only after its dialog is dismissed, so the new-decks
                        // prompt cannot appear on top of it.
                        disposables.add(getDailyCoinsCheckDecks()
                                .subscribe((b, e) -> displayGoToShopIfNewDecksAvailable()));
                        disposables.add(checkIfShouldShowRateUs());
                        checkBranchRewards();

                        // The selection state decides the path taken in createGameAndStart().
                        // Exactly one of the two buttons is selected before the shared method
                        // runs, and the matching cost label ("50 coins" or "free") is raised.
                        playOnline.setOnClickListener(view -> {
                            playOnline.setSelected(true);
                            playWithFriends.setSelected(false);
                            coins50.bringToFront();
                            createGameAndStart(playOnline);
                        });
                        playWithFriends.setOnClickListener(view -> {
                            playOnline.setSelected(false);
                            playWithFriends.setSelected(true);
                            findViewById(R.id.free).bringToFront();
                            createGameAndStart(playWithFriends);
                        });
                    }
                }, e -> Toast.makeText(this, R.string.no_user_found, Toast.LENGTH_SHORT).show()));
    }

    /**
     * Charges 50 coins only for online play, and only when neither App.freeGames nor a remote
     * takeCoins of false waives the cost. With coinsNumber 30, the not-enough dialog appears. With
     * 80, the label shows 30 at once and the coin flies to the button before the game starts. This
     * method changes only the displayed value and writes nothing to Firestore.
     */
    private void createGameAndStart(View view) {
        // Refreshes the connection flag just before the decision instead of trusting the value set
        // in onCreate.
        checkInternetConnection();
        if (isConnected()) {

            // Friend games never cost coins.
            if (playWithFriends.isSelected()) {
                createGameAndStart();
            } else {

                if (App.freeGames || !takeCoins) {
                    createGameAndStart();

                } else {
                    if (coinsNumber < 50) {
                        mFirebaseAnalytics.logEvent("NotEnoughCoins", new Bundle());
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.you_dont_have_enough));
                        builder.setPositiveButton(getString(R.string.earn_coins),
                                (di, i) -> startActivity(new Intent(this, EarnCoins.class)));
                        builder.setNegativeButton(getString(R.string.i_dont_want_to_earn_coins), null);
                        builder.show();
                    } else {
                        coinsAmount.setText(String.valueOf(coinsNumber - 50));
                        coinAnim.setVisibility(View.VISIBLE);
                        coinAnim.bringToFront();

                        // Two spring animations run one after the other. The x spring's end
                        // listener completes the first Single, and flatMap starts the y spring
                        // only after that. The subscription is added to disposables so onDestroy
                        // can drop it.
                        disposables.add(Single.create(emitter -> {
                            // Target x is the button's centre minus 30 pixels. For example, a
                            // button at x=200 with width 300 gives 200+150-30=320, and the width
                            // is halved with integer division. In right-to-left layouts the sign
                            // is flipped.
                            float x = view.getX() + view.getMeasuredWidth() / 2 - 30;
                            if (getResources().getBoolean(R.bool.is_right_to_left)) {
                                x = -x;
                            }
                            SpringAnimation xAnim = new SpringAnimation(coinAnim, DynamicAnimation.TRANSLATION_X, x);
                            xAnim.getSpring().setStiffness(SpringForce.STIFFNESS_LOW);
                            xAnim.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                            xAnim.setStartVelocity(0.001f);
                            xAnim.addEndListener((animation, canceled, value, velocity) -> emitter.onSuccess(true));
                            xAnim.start();
                        }).flatMap(o -> Single.create(emitter -> {
                            // The coin lands 40 pixels below the button's top edge.
                            SpringAnimation yAnim = new SpringAnimation(coinAnim, DynamicAnimation.TRANSLATION_Y, view.getY() + 40);
                            yAnim.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);
                            yAnim.setStartVelocity(0.001f);
                            yAnim.getSpring().setStiffness(SpringForce.STIFFNESS_LOW);
                            yAnim.addEndListener((animation, canceled, value, velocity) -> emitter.onSuccess(true));
                            yAnim.start();
                        }))
                                .subscribe(o -> {
                                    // Resets the position and hides the coin, so the next spend
                                    // starts from the same place.
                                    coinAnim.setX(prevX);
                                    coinAnim.setY(prevY);
                                    coinAnim.setVisibility(View.INVISIBLE);
                                    createGameAndStart();
                                }));
                    }
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.an_error_occured), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when the RATE_US counter is above 15 and the feedback dialog has not yet
     * been shown. The flag is written before returning, so any later call returns false.
     */
    private boolean shouldShowFeedback() {
        if (getSharedPreferences("RATE_US", MODE_PRIVATE).getInt("RATE_US", 0) > 15
                && !getSharedPreferences("RATE_US", MODE_PRIVATE).getBoolean("FEEDBACK_SHOWN", false)) {
            getSharedPreferences("RATE_US", MODE_PRIVATE).edit().putBoolean("FEEDBACK_SHOWN", true).apply();
            return true;
        } else return false;
    }

    /**
     * Shared by the report-bug, help and feedback dialogs. Each layout must contain submit, x and
     * text views, because the findViewById results are used without null checks. Submitting empty
     * text does nothing; otherwise an email chooser opens with the title as subject, and the
     * dialog stays open.
     */
    private void showFormDialog(int layout, String title) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        }
        Button submit = dialog.findViewById(R.id.submit);
        ImageButton x = dialog.findViewById(R.id.x);
        x.setOnClickListener(view -> dialog.dismiss());
        EditText text = dialog.findViewById(R.id.text);
        submit.setOnClickListener(view -> {
            if (text.getText().length() > 0)
                sendMeEmail(text.getText().toString(), title);
        });

        dialog.show();
    }

    /**
     * Called for every snapshot. A null User shows a toast and leaves the previous values in
     * place. Ads are switched off only here, and only when the document's ads flag is explicitly
     * false or the accessibility setting is on. A null ads flag leaves App.ads unchanged.
     */
    private void displayUserData(DocumentSnapshot snapshot) {
        User user = snapshot.toObject(User.class);
        if (user == null) {
            Toast.makeText(this, R.string.no_user_found, Toast.LENGTH_SHORT).show();
            return;
        }
        if ((user.ads != null && !user.ads)
                || isAccessibilityEnabled())
            App.ads = false;
        coinsNumber = user.coins;

        // App.freeGames is updated only when the field exists. The label is switched to "free"
        // here but never switched back; onResume resets it instead.
        if (user.freeGames != null) {
            App.freeGames = user.freeGames;
            if (user.freeGames) {
                coins50.setText(R.string.free);
            }
        }
        coinImage.bringToFront();
        coinsAmount.setText(String.valueOf(coinsNumber));
        coinsAmount.bringToFront();
        coins.setText(getResources().getString(R.string.coins) + coinsNumber);
        name.setText(user.name);
        setTitle(getString(R.string.username) + ": " + user.name);
        Utills.setUsername(user.name);
        wins.setText(getResources().getString(R.string.wins) + user.wins);
        Utills.displayUserProfile(user.profile_picture, this, profilePic);
    }

    /**
     * Wraps a Firestore snapshot listener on users/<id> in an Observable. Listener errors and
     * missing documents produce a toast but are not passed to the emitter, so they neither end nor
     * fail the stream.
     */
    private Observable<DocumentSnapshot> observeUserData() {
        return Observable.create(emitter -> firestore.collection("users")
                .document(Utills.getMyId(this))
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            Toast.makeText(MainActivity.this, R.string.no_user_found, Toast.LENGTH_SHORT).show();
                        } else if (snapshot != null && snapshot.exists()) {
                            emitter.onNext(snapshot);
                        } else
                            Toast.makeText(MainActivity.this, R.string.no_user_found, Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * Reads the user's document once. If it has no "uid" field, an analytics event records the
     * document id and myId.
     */
    private void checkIfKeyAndUidAreEqual() {
        firestore.collection("users").document(myId).get().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                if (!task.getResult().contains("uid")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("previous_id", task.getResult().getId());
                    bundle.putString("current_id", myId);
                    FirebaseAnalytics.getInstance(this).logEvent("UserShit", bundle);
                }
            }
        });
    }


    /**
     * Looks up the drawer header views that displayUserData fills and attaches the drawer toggle
     * to the toolbar. syncState aligns the toggle icon with the drawer's current open or closed
     * state.
     */
    private void initNavigationView() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerLayout = navigationView.getHeaderView(navigationView.getHeaderCount() - 1); // 0-indexed
        profilePic = headerLayout.findViewById(R.id.profile_picture);

        name = headerLayout.findViewById(R.id.name);
        wins = headerLayout.findViewById(R.id.wins);
        coins = headerLayout.findViewById(R.id.coins_amount);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
    }


    /**
     * Id used for the users/<id> document paths. It is set from Utills.getMyId in onCreate.
     */
    private String myId;
    /**
     * Default round rules. Each time createGameAndStart() runs, they are overwritten from the
     * "settings" preferences and then copied into new games or into the GameInitiatorActivity
     * extras.
     */
    private int pointsToWin = 10;
    private int roundSeconds = 45;
    /**
     * Remote-config flag. When it is false, online play costs no coins.
     */
    private boolean takeCoins = true;
    /**
     * Remote-config flag that chooses between the two rate-us texts.
     */
    private boolean askFor = false;

    /**
     * Opens a chooser for a mailto intent carrying the subject and body. EXTRA_EMAIL repeats the
     * recipient for mail apps that read that extra instead of the URI.
     */
    private void sendMeEmail(String body, String subject) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@app.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
    }


    /**
     * Logs the SDK level when the stored id is a single space, which is the same value logout
     * writes into the USER_ID preferences.
     */
    private void checkIsIdEmpty() {
        if (Utills.getMyId(this).equals(" ")) {
            Bundle bundle = new Bundle();
            bundle.putInt("OS", Build.VERSION.SDK_INT);
            mFirebaseAnalytics.logEvent("No_ID", bundle);
        }
    }

    /**
     * clear disposes every subscription in the container and leaves it usable. Subscriptions that
     * were never added, such as the game-creation chain, are not affected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }


    /**
     * Shows the daily-coins dialog once per calendar day and grants the reward when the dialog is
     * dismissed. Emits true after the Firestore coin update completes, or false at once if today's
     * key is already stored. The reward is 10 × (1 + the number of consecutive earlier days
     * collected). Example: with yesterday and the day before collected, rows Day01..Day04 hold 10,
     * 20, 30, 40, today is Day03, and the grant is 40-10=30 coins.
     */
    private Single<Boolean> getDailyCoinsCheckDecks() {


        return Single.create(emitter -> {
            Calendar calendar = Calendar.getInstance();
            // The key is day-month-year using Calendar's zero-based month, so the 5th of March
            // gives "5-2-" followed by the year.
            String date = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "-" +
                    calendar.get(Calendar.MONTH) + "-" +
                    calendar.get(Calendar.YEAR);

            // A missing key returns the default " ", which means the coins have not been collected
            // today.
            if (getSharedPreferences("DAILY_TOKENS", MODE_PRIVATE).getString(date, " ").equals(" ")) {

                // A one-element array lets the dismiss-listener lambda read the final total, since
                // a plain local captured by a lambda would have to be effectively final.
                final int[] tokens = {10};

                ArrayList<HashMap<String, String>> dates_list_hash = new ArrayList<>();
                HashMap<String, String> dates = new HashMap<>();
                dates.put("DAY", getString(R.string.day) + "01");
                dates.put("COINS", String.valueOf(tokens[0]));
                dates_list_hash.add(dates);
                // Steps the calendar back one day; add handles month and year rollover.
                calendar.add(Calendar.DAY_OF_MONTH, -1);


                String day_yesterday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "-" +
                        calendar.get(Calendar.MONTH) + "-" +
                        calendar.get(Calendar.YEAR);


                // Walk back over the previous days on which the daily coins were collected
                while (!getSharedPreferences("DAILY_TOKENS", MODE_PRIVATE).getString(day_yesterday, " ").equals(" ")) {
                    // Each collected earlier day adds 10 coins and one row. The day label is
                    // tokens/10, zero-padded below 10 days: 30 gives "…03" and 120 gives "…12".
                    tokens[0] += 10;
                    HashMap<String, String> hashMap = new HashMap<>();
                    if (tokens[0] < 100) {
                        hashMap.put("DAY", getString(R.string.day) + "0" + Math.round(tokens[0] / 10));
                    } else {
                        hashMap.put("DAY", getString(R.string.day) + Math.round(tokens[0] / 10));
                    }
                    hashMap.put("COINS", String.valueOf(tokens[0]));
                    dates_list_hash.add(hashMap);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    day_yesterday = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + "-" +
                            calendar.get(Calendar.MONTH) + "-" +
                            calendar.get(Calendar.YEAR);
                }
                // Adds one more row past the streak. The adapter shows it as the "tomorrow"
                // preview, and its total minus 10 is today's grant.
                tokens[0] += 10;
                final HashMap<String, String> hashMap = new HashMap<>();
                if (tokens[0] < 100) {
                    hashMap.put("DAY", getString(R.string.day) + "0" + Math.round(tokens[0] / 10));
                } else {
                    hashMap.put("DAY", getString(R.string.day) + Math.round(tokens[0] / 10));
                }
                hashMap.put("COINS", String.valueOf(tokens[0]));
                dates_list_hash.add(hashMap);


                Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
                dialog.setTitle(R.string.you_got_the_daily_coins);
                dialog.setContentView(R.layout.daily_coins);
                GridView days = dialog.findViewById(R.id.days);

                // getView is overridden, so SimpleAdapter's own binding is not used and rows are
                // filled directly from dates_list_hash.
                SimpleAdapter simpleAdapter = new SimpleAdapter(this, dates_list_hash, R.layout.day, new String[]{"DAY", "COINS"},
                        new int[]{R.id.day, R.id.coins_amount}) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        if (convertView == null) {
                            LayoutInflater layoutInflater = getLayoutInflater();
                            convertView = layoutInflater.inflate(R.layout.day, parent, false);
                        }
                        TextView day = convertView.findViewById(R.id.day);

                        TextView coins_amount = convertView.findViewById(R.id.coins_amount);
                        coins_amount.setText(dates_list_hash.get(position).get("COINS"));


                        // The second-to-last row is today's reward, shown with a fading tick and a
                        // highlight. The last row is tomorrow's. All earlier rows are past days
                        // with a static tick.
                        if (position == dates_list_hash.size() - 2) {
                            ImageView ticker = convertView.findViewById(R.id.ticker);
                            AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                            anim.setDuration(1000);
                            ticker.setAnimation(anim);
                            anim.start();
                            day.setText(dates_list_hash.get(position).get("DAY"));
                            convertView.findViewById(R.id.play_to_collect).setVisibility(View.GONE);
                            convertView.setBackgroundResource(R.drawable.day_background_highlighted);

                        } else if (position == dates_list_hash.size() - 1) {
                            convertView.findViewById(R.id.ticker).setVisibility(View.GONE);
                            TextView play_to_collect = convertView.findViewById(R.id.play_to_collect);
                            play_to_collect.setText(R.string.tomorrow);
                            play_to_collect.setVisibility(View.VISIBLE);
                            day.setText(dates_list_hash.get(position).get("DAY"));
                        } else {
                            markTicker(position, convertView, day, dates_list_hash);
                        }
                        return convertView;
                    }
                };
                days.setAdapter(simpleAdapter);
                // Scrolls to the newest rows, which matters when a long streak makes the grid
                // taller than the dialog.
                days.smoothScrollToPosition(dates_list_hash.size() - 1);

                ImageButton close = dialog.findViewById(R.id.no);
                close.setOnClickListener(view -> dialog.dismiss());
                Button closeButton = dialog.findViewById(R.id.close);
                closeButton.setOnClickListener(view -> dialog.dismiss());

                if (!isFinishing())
                    dialog.show();

                // The day is marked collected and the coins are granted only on dismissal,
                // whichever close control or back press causes it. The preference is written
                // before the coin update starts.
                dialog.setOnDismissListener(di -> {

                    getSharedPreferences("DAILY_TOKENS", MODE_PRIVATE)
                            .edit()
                            .putString(date, "GOT THE DAILY").apply();


                    // Writes the current snapshot balance plus the grant. The Single completes
                    // once the update finishes, whether it succeeded or failed.
                    firestore.collection("users").document(myId)
                            .update("coins", coinsNumber + tokens[0] - 10)
                            .addOnCompleteListener(task -> emitter.onSuccess(true));
                });
            } else emitter.onSuccess(false);
        });
    }

    /**
     * Row appearance for a past day: the tick is visible and "play to collect" is hidden.
     */
    final void markTicker(int position, View convertView, TextView day, ArrayList<HashMap<String, String>> dates_list_hash) {
        convertView.findViewById(R.id.ticker).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.play_to_collect).setVisibility(View.GONE);
        day.setText(dates_list_hash.get(position).get("DAY"));
    }


    /**
     * Keeps a persistent listener on the deck list for App.getLanguage(). Each change recomputes
     * decksNumber and may show the prompt again.
     */
    private void displayGoToShopIfNewDecksAvailable() {
        FirebaseFirestore.getInstance().collection(App.getLanguage()).document("decks").collection("list")
                .addSnapshotListener((snapshot, e) -> {
                    if (e != null || snapshot == null) {
                        return;
                    }
                    // Five is added to the document count, so 7 documents give 12. That total is
                    // compared with the stored DECK_NUMBER value, which is 0 if absent.
                    decksNumber = snapshot.toObjects(Deck.class).size() + 5;
                    Log.v("MainActivity", "Decks: " + decksNumber + " / " + getHowManyDecksUsersSeen());
                    if (decksNumber > getHowManyDecksUsersSeen()) {
                        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
                        dialog.setContentView(R.layout.new_deck_available);
                        ImageButton x = dialog.findViewById(R.id.x);
                        Button btn = dialog.findViewById(R.id.open_shop);
                        btn.setOnClickListener(view -> {
                            Intent intent = new Intent(this, Shop.class);
                            intent.putExtra("DECKS_SEEN", decksNumber);
                            dialog.dismiss();
                            startActivity(intent);
                        });
                        x.setOnClickListener(view -> dialog.dismiss());
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                        // The prompt waits until the RATE_US counter is non-zero and is skipped
                        // while the activity is finishing.
                        if (getSharedPreferences("RATE_US", MODE_PRIVATE).getInt("RATE_US", 0) != 0 && !isFinishing()) {
                            dialog.show();
                        }
                    }
                });
    }

    /**
     * Returns the stored seen-deck count, or 0 if none was ever stored.
     */
    private int getHowManyDecksUsersSeen() {
        return getSharedPreferences("DECK_NUMBER", MODE_PRIVATE).getInt("DECK_NUMBER", 0);
    }


    /**
     * Re-syncs the title and coin labels after returning from other screens, where App.freeGames
     * may have changed. Unlike displayUserData, this sets the label back to "50 coins" when
     * nothing is free.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setTitle(getString(R.string.username) + ": " + Utills.getUserName(auth));
        if (coinsAmount != null)
            coinsAmount.setText(String.valueOf(coinsNumber));
        if (App.freeGames || !takeCoins) {
            coins50.setText(R.string.free);
        } else coins50.setText(R.string.coins_50);
    }


    /**
     * Only shows a toast; nothing is retried.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast.makeText(this, "Connection failed, please check your Internet connection", Toast.LENGTH_SHORT).show();
    }


    /**
     * A network that is still connecting counts as connected, and having no active network sets
     * the flag to false.
     */
    private void checkInternetConnection() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }


    /**
     * Same shop entry as buy-premium, plus a MORE_CARDS extra.
     */
    private void openShop() {
        Intent intent = new Intent(this, Shop.class);
        intent.putExtra("DECKS_SEEN", decksNumber);
        intent.putExtra("MORE_CARDS", true);
        startActivity(intent);
    }

    /**
     * Opens the coins chooser with four routes: an invite link, suggesting cards, the shop with
     * BUY_COINS, and EarnCoins. Each button dismisses the chooser first.
     */
    private void coinsPlus() {
        mFirebaseAnalytics.logEvent("ClickedPlusCoins", new Bundle());
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        dialog.setContentView(R.layout.choosecoins);
        ImageButton x = dialog.findViewById(R.id.no);
        x.setOnClickListener(view -> dialog.dismiss());
        Button invitePeople = dialog.findViewById(R.id.invite_people);
        Button suggestCards = dialog.findViewById(R.id.suggest_cards);
        Button buyCoins = dialog.findViewById(R.id.buy_coins);
        Button watchAd = dialog.findViewById(R.id.watch_ad);

        invitePeople.setOnClickListener(view -> {
            dialog.dismiss();
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent("InvitesForCoinsInterested", bundle);
            Dialog inviteDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
            inviteDialog.setContentView(R.layout.invite_for_coins);
            if (inviteDialog.getWindow() != null)
                inviteDialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);

            Button shareLink = inviteDialog.findViewById(R.id.share_link);
            ImageButton close = inviteDialog.findViewById(R.id.x);
            close.setOnClickListener(v -> inviteDialog.dismiss());

            // Builds a Branch link whose canonical id is user/<my id> and whose metadata carries
            // this device's FCM token. The share sheet opens only once the short URL has been
            // generated, and generation errors are only logged.
            shareLink.setOnClickListener(v -> {
                BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                        .setCanonicalIdentifier("user/" + Utills.getMyId(this))
                        .setTitle(getString(R.string.app_name))
                        .setContentDescription(getString(R.string.play_and_get))
                        .setContentImageUrl("https://lh3.googleusercontent.com/El8g33NP4nwVVyP7V-QZ4n13dsMjOvaxtYNJmVyvj27dt_0_d-2Me_BIiFSFnGnLQcU=w300")
                        .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                        .addContentMetadata("token", FirebaseInstanceId.getInstance().getToken());
                // Desktop and iOS visitors are sent to the same store page.
                branchUniversalObject.generateShortUrl(this, new LinkProperties().setFeature("sharing")
                                .addControlParameter("$desktop_url", "https://play.google.com/store/apps/details?id=com.welvilia")
                                .addControlParameter("$ios_url", "https://play.google.com/store/apps/details?id=com.welvilia"),
                        new Branch.BranchLinkCreateListener() {
                            @Override
                            public void onLinkCreate(String url, BranchError error) {
                                if (error == null) {
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.check_out_this_app) + url);
                                    inviteDialog.dismiss();
                                    startActivity(intent);
                                    mFirebaseAnalytics.logEvent("InvitesForCoinsSent", new Bundle());
                                } else {
                                    Log.v("ERROR", error.getMessage());
                                }
                            }
                        });
            });

            inviteDialog.show();
        });

        suggestCards.setOnClickListener(view -> {
            dialog.dismiss();
            suggestCards();
        });
        buyCoins.setOnClickListener(view -> {
            dialog.dismiss();
            Intent intent = new Intent(this, Shop.class);
            intent.putExtra("BUY_COINS", true);
            intent.putExtra("DECKS_SEEN", decksNumber);
            startActivity(intent);
        });

        watchAd.setOnClickListener(view -> {
            dialog.dismiss();
            startActivity(new Intent(this, EarnCoins.class));
        });
        dialog.show();
    }

    /**
     * Starts the SDK with the banner unit id and leaves consent handling to the listener.
     */
    private void initMoPub() {
        MoPub.initializeSdk(this,
                new SdkConfiguration.Builder(getString(R.string.mo_pub_banner_unit_id)).build(), initSdkListener());
    }

    /**
     * After init, the consent dialog is loaded only if MoPub reports that it should be shown, and
     * it is shown once loading completes. A load failure is only logged.
     */
    private SdkInitializationListener initSdkListener() {
        return () -> {

            PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();

            if (personalInfoManager.shouldShowConsentDialog()) {
                personalInfoManager.loadConsentDialog(new ConsentDialogListener() {
                    @Override
                    public void onConsentDialogLoaded() {
                        personalInfoManager.showConsentDialog();
                    }

                    @Override
                    public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode) {
                        MoPubLog.i("Consent dialog failed to load.");
                    }
                });
            }

        };
    }

    /**
     * Reads round length and points from the "settings" preferences on every call, so edits in
     * SettingsActivity apply to the next game. It then branches on which play button is selected;
     * if neither is, nothing happens.
     */
    private void createGameAndStart() {


        SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        roundSeconds = sharedPreferences.getInt(SettingsActivity.SECONDS, 45);
        pointsToWin = sharedPreferences.getInt(SettingsActivity.POINTS, 10);
        if (playOnline.isSelected()) {
            startPlayOnline();
        } else if (playWithFriends.isSelected()) {
            startPlayWithFriends();
        }
    }

    /**
     * Passes the round rules as extras; matchmaking happens in GameInitiatorActivity.
     */
    private void startPlayOnline() {
        Intent intent = new Intent(this, GameInitiatorActivity.class);
        intent.putExtra("pointsToWin", pointsToWin);
        intent.putExtra("seconds", roundSeconds);
        startActivity(intent);
    }

    /**
     * "Create" builds a new game for the local user, while the join button or the keyboard's done
     * action looks up a typed id. The id field is forced to upper case, which matches
     * generateCombo's alphabet of upper-case letters and digits.
     */
    private void startPlayWithFriends() {
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        dialog.setContentView(R.layout.create_or_join_dialog);
        Button create = dialog.findViewById(R.id.create);
        Button join = dialog.findViewById(R.id.join);
        EditText gameIdInput = dialog.findViewById(R.id.game_id_input);
        TextView gameIdVisible = dialog.findViewById(R.id.game_id_visible);


        gameIdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        // Animates the id field out of view when creating, since no id needs to be typed.
        create.setOnClickListener(v -> {
            if (gameIdInput.getVisibility() == View.VISIBLE) {
                collapse(gameIdInput);
                collapse(gameIdVisible);
            }

            // The user lookup runs on the io scheduler and the result comes back on the main
            // thread, where the game is created and the dialog closed. Errors are shown in a
            // toast.
            Utills.getYourUser(MainActivity.this)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(userYouPlayWith -> {
                        createGameAndStart(userYouPlayWith);
                        dialog.dismiss();
                    }, e -> {
                        Log.e("getYourUser", e.getMessage());
                        Toast.makeText(MainActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    });
        });

        gameIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // setText re-enters onTextChanged, but the second pass finds the text already
                // upper case, so the loop stops after one round. The cursor is moved to the end
                // because setText resets it.
                String text = gameIdInput.getText().toString();
                if (!gameIdInput.getText().toString().equals(text.toUpperCase())) {
                    gameIdInput.setText(text.toUpperCase());
                    gameIdInput.setSelection(text.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Done on the keyboard acts like the join button; other editor actions are left to the
        // default handling.
        gameIdInput.setOnEditorActionListener((view, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_DONE) {
                joinGame(join, gameIdInput, dialog);
                return true;
            }
            return false;
        });

        join.setOnClickListener(view -> joinGame(join, gameIdInput, dialog));

        dialog.show();
    }

    /**
     * Join is disabled until the lookup finishes to stop repeated taps, and every early return or
     * failure path re-enables it. Empty ids, and ids containing '.', '#', '$', '[' or ']', are
     * rejected before any database read.
     */
    private void joinGame(Button join, EditText gameIdInput, Dialog dialog) {
        join.setClickable(false);
        String gameId = gameIdInput.getText().toString();

        if (gameId.length() == 0) {
            join.setClickable(true);
            Toast.makeText(MainActivity.this, R.string.please_fill_in_game_id, Toast.LENGTH_SHORT).show();
            return;
        }
        // Characters that are not allowed in Realtime Database keys
        if (gameId.contains(".") || gameId.contains("#") ||
                gameId.contains("$") || gameId.contains("[") || gameId.contains("]")) {
            join.setClickable(true);
            Toast.makeText(MainActivity.this, R.string.contains_invalid_chars, Toast.LENGTH_SHORT).show();
            return;
        }

        // Reads games/<id> once. Only an existing node leads to the waiting room, entered as a
        // non-creator.
        database.getReference(Constants.GameConst.GAMES).child(gameId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    dialog.dismiss();

                    goToWaitingRoom(gameId, false);
                } else {
                    join.setClickable(true);
                    Toast.makeText(MainActivity.this, R.string.wrong_id, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                join.setClickable(true);
                Toast.makeText(MainActivity.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Shrinks the view's height from its measured value to zero over 300 ms and sets it to GONE at
     * the end. With an initial height of 120, the height at interpolated time 0.25 is 120-30=90.
     * willChangeBounds tells the framework that the animation changes layout bounds.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();


        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the view is removed from layout instead of being left at
                // height 0.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(300);
        v.startAnimation(a);
    }

    /**
     * Creates a new game owned by the given user. The card order and a free id are fetched in
     * parallel with zipWith, and a Game holding one NOT_JOINED entry keyed by the user's uid with
     * a UTC timestamp is written to games/<id>. On success the creator goes to the waiting room.
     * retry(2) resubscribes the whole chain up to two more times on error, refetching the card
     * order and rechecking the id. A final error is only logged.
     */
    @SuppressLint("CheckResult")
    private void createGameAndStart(User user) {
        Toast.makeText(this, R.string.creating_game, Toast.LENGTH_SHORT).show();
        // Starting candidate id, which findGoodRandomCombo replaces if a game already uses it.
        final String gameId = generateCombo();
        getCardsOrder()
                .zipWith(findGoodRandomCombo(gameId), (order, id) -> {
                    Log.v("GameID", id);
                    Map<String, UserInRoom> userInRooms = new HashMap<>();
                    UserInRoom userInRoom = new UserInRoom(Constants.GameConst.NOT_JOINED, user.profile_picture,
                            user.uid, user.name, 0, Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
                    userInRooms.put(user.uid, userInRoom);
                    Game game = new Game(userInRooms, pointsToWin, roundSeconds, new ArrayList<>(), order);
                    return new Pair<>(id, game);
                })
                .flatMap(idAndGame -> {
                    String id = idAndGame.first;
                    Game game = idAndGame.second;
                    return Single.create(emitter -> database.getReference(Constants.GameConst.GAMES).child(id)
                            .setValue(game)
                            .addOnSuccessListener(unused -> emitter.onSuccess(id))
                            .addOnFailureListener(e -> emitter.onError(e.getCause())));

                })
                .retry(2)
                .subscribeOn(Schedulers.io())
                .subscribe(obj -> goToWaitingRoom((String) obj, true),
                        (e) -> Log.e("ERROR", e.getMessage()));
    }

    /**
     * NEW_TASK combined with CLEAR_TOP clears any activities above the waiting room if it is
     * already in the back stack. Only the creator gets INTENT_GAME_CREATOR.
     */
    private void goToWaitingRoom(String gameId, boolean isGameCreator) {
        Intent intent = new Intent(this, WaitingForEverybodyToJoin.class);
        intent.putExtra(Constants.IntentConst.GAME_ID, gameId);
        if (isGameCreator) {
            intent.putExtra(WaitingForEverybodyToJoin.INTENT_GAME_CREATOR, true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    // Emits the card numbers 1..n in shuffled order as a comma-separated string
    private Single<String> getCardsOrder() {
        // The card count comes from a single read of cards_number/<App.getLanguage()>. For
        // example, 4 gives a shuffle of 1..4 such as "3,1,4,2".
        return Single.create(emitter -> database.getReference("cards_number").child(App.getLanguage())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Integer maxNumber = dataSnapshot.getValue(Integer.class);
                        int[] array = new int[maxNumber];
                        Random rnd = new Random();
                        for (int i = 0; i < maxNumber; i++) {
                            array[i] = i + 1;
                        }
                        // Fisher–Yates: each position i, going from the end, swaps with a random
                        // index in [0, i], which gives every permutation an equal chance.
                        for (int i = maxNumber - 1; i > 0; i--) {
                            int index = rnd.nextInt(i + 1);
                            int tmp = array[i];
                            array[i] = array[index];
                            array[index] = tmp;
                        }
                        emitter.onSuccess(separateArrayElements(array));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                }));
    }

    /**
     * Only gameId is used, and the result is the same Single as findGoodRandomCombo(gameId).
     */
    public Single<String> findComboAndCreateGame(String s, String gameId, User user,
                                                 SingleEmitter<String> emitter) {
        return findGoodRandomCombo(gameId);
    }

    /**
     * Joins the values with commas and no trailing comma, so {3,1,4} gives "3,1,4" and an empty
     * array gives "".
     */
    final String separateArrayElements(int[] array) {
        StringBuilder arrayAsString = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            arrayAsString.append(array[i]);
            if (i != (array.length - 1)) {
                arrayAsString.append(",");
            }

        }
        return arrayAsString.toString();
    }

    /**
     * Checks the candidate id, and if a game already exists, recurses with a fresh generateCombo()
     * until a free id is found. Success or error is forwarded to the outer emitter, so a lookup
     * error ends the search.
     */
    private Single<String> findGoodRandomCombo(String combo) {
        return Single.create(emitter -> checkGameExists(combo).subscribe((exists, throwable) -> {
            if (throwable != null) {
                emitter.onError(throwable);
            } else if (exists) {
                findGoodRandomCombo(generateCombo())
                        .subscribe(emitter::onSuccess, emitter::onError);
            } else {
                emitter.onSuccess(combo);
            }
        }));
    }

    /**
     * Draws four characters with replacement from chars, giving 36^4 = 1,679,616 possible ids.
     */
    private String generateCombo() {
        StringBuilder stringBuilder = new StringBuilder();
        while (stringBuilder.length() != 4) {
            int index = random.nextInt(chars.length);
            stringBuilder.append(chars[index]);
        }
        return stringBuilder.toString();
    }

    /**
     * Upper-case letters and digits only. None of them are forbidden in Realtime Database keys,
     * and the join field's upper-casing leaves all of them unchanged.
     */
    char[] chars = new char[]{'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P', 'A', 'S', 'D', 'F', 'G', 'H', 'J',
            'K', 'L', 'Z', 'X', 'C', 'V', 'B', 'N', 'M', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    /**
     * Used by generateCombo; getCardsOrder creates its own Random.
     */
    Random random = new Random();

    /**
     * Reads games/<id> once and emits whether the node exists. Database errors become an error
     * signal.
     */
    private Single<Boolean> checkGameExists(String gameId) {
        return Single.create(emitter -> database.getReference(Constants.GameConst.GAMES).child(gameId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                emitter.onSuccess(dataSnapshot.exists());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                emitter.onError(databaseError.toException());
            }
        }));

    }


    /**
     * Loads Branch referral rewards. If the balance changed, all current credits are redeemed, and
     * RedeemedRewardsListener then shows the credits dialog using the count kept in credits.
     */
    private void checkBranchRewards() {
        Branch.getInstance(getApplicationContext()).loadRewards(new Branch.BranchReferralStateChangedListener() {
            @Override
            public void onStateChanged(boolean changed, BranchError error) {
                if (changed) {
                    credits = Branch.getInstance(getApplicationContext()).getCredits();
                    Branch.getInstance(getApplicationContext()).redeemRewards(credits, new RedeemedRewardsListener(MainActivity.this));
                }
            }
        });
    }


    /**
     * Observes on the main thread because showRateUs builds a dialog.
     */
    @SuppressLint("CheckResult")
    private Disposable checkIfShouldShowRateUs() {
        return shouldShowRateUs().observeOn(AndroidSchedulers.mainThread())
                .subscribe(b ->
                        showRateUs(b));
    }


    /**
     * withReward comes from the "show" node's boolean. When it is true, the layout's rate button
     * also adds 500 to the current snapshot balance in Firestore. "Later" resets the RATE_US
     * counter to 3, below the >5 threshold in shouldShowRateUs, and "No" clears SHOW permanently.
     */
    private void showRateUs(Boolean withReward) {
        mFirebaseAnalytics.logEvent("Rate_us_launched", new Bundle());
        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        if (!withReward) {
            dialog.setContentView(R.layout.rate_us1);
            Button rateUs = dialog.findViewById(R.id.rate_us);
            rateUs.setOnClickListener(view -> {
                openRateUsPage(dialog);
            });
        } else {
            dialog.setContentView(R.layout.rate_us);
            Button rateUs = dialog.findViewById(R.id.rate_us);
            rateUs.setOnClickListener(view -> {
                firestore.collection("users").document(Utills.getMyId(this))
                        .update("coins", coinsNumber + 500);
                openRateUsPage(dialog);
            });
        }
        if (askFor)
            ((TextView) dialog.findViewById(R.id.rate_us_text)).setText(R.string.do_you_like_the_app);
        else
            ((TextView) dialog.findViewById(R.id.rate_us_text)).setText(R.string.do_you_like_the_app1);

        Button rateUsNo = dialog.findViewById(R.id.no);
        Button maybeLater = dialog.findViewById(R.id.remind_me_later);
        maybeLater.setOnClickListener(view -> {
            getSharedPreferences("RATE_US", MODE_PRIVATE).edit().putInt("RATE_US", 3).apply();
            mFirebaseAnalytics.logEvent("Rate_us_launched_Later", new Bundle());

            dialog.dismiss();
        });

        rateUsNo.setOnClickListener(view -> {
            getSharedPreferences("RATE_US", MODE_PRIVATE).edit().putBoolean("SHOW", false).apply();
            mFirebaseAnalytics.logEvent("Rate_us_launched_No", new Bundle());

            dialog.dismiss();
        });


        dialog.show();
    }

    /**
     * Emits at most once. The single read of "show" passes only if the SHOW preference is still
     * true (its default) and the RATE_US counter exceeds 5, and is then mapped to the node's
     * Boolean value.
     */
    private Observable<Boolean> shouldShowRateUs() {

        return observeShowingEnabled().
                filter(snapshot -> getSharedPreferences("RATE_US", MODE_PRIVATE)
                        .getBoolean("SHOW", true))
                .filter(snapshot -> getSharedPreferences("RATE_US", MODE_PRIVATE)
                        .getInt("RATE_US", 0) > 5)
                .map(snapshot -> snapshot.getValue(Boolean.class));

    }

    /**
     * Single-value read of "show" that emits the snapshot. The Observable never completes, and a
     * cancelled read emits nothing.
     */
    private Observable<DataSnapshot> observeShowingEnabled() {
        return Observable.create(emitter -> database.getReference("show").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                emitter.onNext(snapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        }));
    }

    /**
     * Clears SHOW so the prompt never returns, then opens the store page in a new task after
     * clearing the existing one.
     */
    private void openRateUsPage(Dialog dialog) {
        mFirebaseAnalytics.logEvent("Rate_us_launched_Rated2", new Bundle());

        getSharedPreferences("RATE_US", MODE_PRIVATE).edit().putBoolean("SHOW", false).apply();
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.welvilia"));

        dialog.dismiss();
        startActivity(goToMarket);
    }


    /**
     * Posts a notification with the fixed "received 100" text to the given FCM token through
     * Volley on the app's shared queue. The body is {"notification":{"body":...},"to":token}, and
     * responses and errors are ignored. JSONException can come only from building that JSON.
     */
    final void sendNotification(String token) throws JSONException {
        JSONObject body = new JSONObject();
        JSONObject notification = new JSONObject();
        notification.put("body", getString(R.string.you_received_100));
        body.put("notification", notification);
        body.put("to", token);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST
                , Constants.FCM_MESSAGING_URL, body,
                response -> {

                }, error -> {

        }) {
            // The Authorization header uses the "key=" scheme with a server key taken from
            // Constants.
            @Override
            public Map<String, String> getHeaders() {
                final String AUTHORIZATION =
                        "key=" + Constants.FCM_SERVER_KEY;
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", AUTHORIZATION);
                return params;
            }
        };

        App.get(this).component().requestQueue().add(jsonObjectRequest);

    }

    /**
     * Shows the credits loaded by checkBranchRewards. Redeem adds them to coinsNumber, updates the
     * label and the Firestore coins field, then zeroes credits so a second tap adds nothing. For
     * example, 100 coins plus 20 credits gives 120.
     */
    final void showCreditsDialog() {
        Bundle bundle = new Bundle();
        FirebaseAnalytics.getInstance(this).logEvent("someone_received_invite_coins", bundle);
        Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.setContentView(R.layout.show_coins);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        dialog.setTitle(R.string.invite_friends_coins);
        TextView toShow = dialog.findViewById(R.id.congrats);

        toShow.setText(getString(R.string.congratulations_you_received) + credits + getString(R.string.coins_) + "!");
        ImageButton close = dialog.findViewById(R.id.x);
        close.setOnClickListener((view -> dialog.dismiss()));
        Button button = dialog.findViewById(R.id.redeem);
        button.setOnClickListener(view -> {
            if (credits != 0) {
                coinsNumber = coinsNumber + credits;
                coinsAmount.setText(String.valueOf(coinsNumber));
                firestore.collection("users").document(Utills.getMyId(this)).update("coins", coinsNumber);
                credits = 0;
            }
            dialog.dismiss();
        });
        if (!isFinishing())
            dialog.show();
    }


    /**
     * Back closes an open drawer first; the activity handles back only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the cached flag. Callers that need a current value call checkInternetConnection
     * first.
     */
    public boolean isConnected() {
        return connected;
    }


    /**
     * Every item closes the drawer and returns true, marking the click as handled. Unknown ids
     * only close the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.topic_decks:
                startActivity(new Intent(this, Shop.class).putExtra("DECKS_SEEN", decksNumber));
                break;
            case R.id.most_wins:
                startActivity(new Intent(this, HallOfFame.class));
                break;
            case R.id.update_profile:
                startActivity(new Intent(this, Account.class));
                break;
            case R.id.about:
                startActivity(new Intent(this, About.class));
                break;
            case R.id.suggest_cards:
                suggestCards();
                break;
            case R.id.earn_coins:
                startActivity(new Intent(this, EarnCoins.class));
                break;
            case R.id.logout:
                logout();
        }
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Signs out of Firebase and Branch and stores a single space as the saved id, the value that
     * checkIsIdEmpty looks for. Signing out also fires the auth listener set in onCreate.
     */
    private void logout() {
        auth.signOut();
        Branch.getInstance().logout();
        getSharedPreferences("USER_ID", Context.MODE_PRIVATE).edit().putString("ID", " ").apply();

        finish();
    }

    /**
     * Dialog for proposing a card. A deck spinner is filled asynchronously with "All" plus the
     * themes of suggested decks marked tobemade. A language spinner lists four languages with the
     * device language first, so that language becomes the initial selection.
     */
    private void suggestCards() {

        Dialog dialog = new Dialog(this, R.style.Dialog);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        dialog.setTitle(R.string.suggest_cards);
        if (dialog.getWindow() != null) {
            dialog.getWindow().
                    setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        }
        dialog.setContentView(R.layout.suggest_cards);
        Spinner spinner = dialog.findViewById(R.id.spinner);
        Spinner suggestingFor = dialog.findViewById(R.id.suggested_for_deck);


        // App.append is added to the node name, and the push-key path below uses the same suffix.
        Query query = database.getReference("suggested_decks" + App.append)
                .orderByChild("tobemade").equalTo(true);
        final ArrayList<String> decks_in_development = new ArrayList<>();
        decks_in_development.add("All");
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot deckSnapshot : dataSnapshot.getChildren()) {
                    decks_in_development.add(deckSnapshot.child("theme").getValue(String.class));
                }
                ArrayAdapter suggestingForAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.
                        simple_list_item_1, decks_in_development);

                suggestingFor.setAdapter(suggestingForAdapter);
                suggestingFor.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                // "All" selects the general suggestions node; any other deck adds
                                // "_" plus its theme, so a theme "Food" gives the suffix "_Food".
                                if (decks_in_development.get(i).equals("All")) {
                                    appendForDeck = "";
                                } else
                                    appendForDeck = "_" + decks_in_development.get(i);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        final List<String> languages = new ArrayList<>();

        if (language.equals("iw")) {//Hebrew
            languages.add("Hebrew");
            languages.add("English");
            languages.add("Spanish");
            languages.add("German");
        } else if (language.equals("de")) {//German
            languages.add("German");
            languages.add("English");
            languages.add("Spanish");
            languages.add("Hebrew");
        } else if (language.equals("es")) {//Spanish
            languages.add("Spanish");
            languages.add("English");
            languages.add("Hebrew");
            languages.add("German");
        } else {
            languages.add("English");
            languages.add("Spanish");
            languages.add("Hebrew");
            languages.add("German");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, languages);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                language_suggest = languages.get(i);
                Log.v("LS", language_suggest);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        EditText text = dialog.findViewById(R.id.card_text);
        Button submit = dialog.findViewById(R.id.submit);
        submit.setOnClickListener(view -> {
            if (text.getText().toString().isEmpty()) {
                Toast.makeText(MainActivity.this, getString(R.string.please_fill_in), Toast.LENGTH_SHORT).show();
                return;
            }
            // push().getKey() only generates a unique key on the client here; the data itself is
            // written under the language-specific path chosen below.
            String suggest_id = database.getReference("suggested_cards" + App.append + appendForDeck).push().getKey();
            SuggestedCard card = new SuggestedCard(suggest_id, text.getText().toString(), " ", Utills.getMyId(MainActivity.this));
            Map<String, Object> postValues = card.toMap();

            Map<String, Object> childUpdates = new HashMap<>();
            // Spanish, German and Hebrew add "_es", "_de" or "_iw" to the node name, while English
            // and any other value use the plain node. Unlike the push-key path, these paths leave
            // out App.append.
            if (language_suggest.equals("Spanish")) {
                childUpdates.put("/suggested_cards_es" + appendForDeck + "/" + suggest_id, postValues);
            } else if (language_suggest.equals("German")) {
                childUpdates.put("/suggested_cards_de" + appendForDeck + "/" + suggest_id, postValues);
            } else if (language_suggest.equals("Hebrew")) {
                childUpdates.put("/suggested_cards_iw" + appendForDeck + "/" + suggest_id, postValues);
            } else {
                childUpdates.put("/suggested_cards" + appendForDeck + "/" + suggest_id, postValues);
            }
            // A single multi-path update writes the card. The toast and dismissal do not wait for
            // the write to finish.
            database.getReference().updateChildren(childUpdates);
            Toast.makeText(MainActivity.this, getString(R.string.card_submitted), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * True when Settings.Secure ACCESSIBILITY_ENABLED is 1 or more. A missing setting counts as 0.
     */
    public boolean isAccessibilityEnabled() {
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (android.provider.Settings.SettingNotFoundException ignored) {

        }
        return accessibilityEnabled >= 1;
    }
}
