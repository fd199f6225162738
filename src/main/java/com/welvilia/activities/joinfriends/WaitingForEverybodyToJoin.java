/*
 * Runs the lobby for a game among friends. It gets the game id from an invite link or an intent
 * extra, watches that game node, adds the user or marks them joined, lists the players and stamps
 * their presence. The creator's start button writes the game id under every player's key in
 * starters_friends, or, with two players, in searchers_friends. Each client listens on its own key
 * there and moves on to the live game or to a no-bots room. Lifecycle flags decide whether leaving
 * removes the user from the game or only marks them as away with a notification.
 */
package com.welvilia.activities.joinfriends;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.activities.game_initiator.GameInitiatorRepository;
import com.welvilia.activities.game_initiator.view.GameInitiatorActivity;
import com.welvilia.activities.playthegamelive3.GameLive3;
import com.welvilia.app.App;
import com.welvilia.helpers.Constants;
import com.welvilia.helpers.OnClearFromRecentService;
import com.welvilia.model.Game;
import com.welvilia.model.UserInRoom;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Shared state: gameId is set asynchronously once the link or extra is resolved, so any write that
 * needs it either checks for null or runs only after a game snapshot has arrived.
 */
public class WaitingForEverybodyToJoin extends AppCompatActivity {

    /**
     * Extra key whose mere presence, not its value, marks this client as the creator; it shows the
     * start button and lets startGame write the starters entries.
     */
    public static final String INTENT_GAME_CREATOR = "INTENT_GAME_CREATOR";
    /**
     * Database node keyed by player id whose value is a game id; a write here sends each listed
     * player to a no-bots room.
     */
    private static final String SEARCHERS_FRIENDS = "searchers_friends";
    /**
     * Database node keyed by player id whose value is a game id; a write here sends each listed
     * player into the live game.
     */
    public static final String STARTERS_FRIENDS = "starters_friends";

    private final String TAG = "WaitingForEverybody";

    public String gameId;
    String myId;

    @BindView(R.id.resent_text)
    TextView resendText;

    @BindView(R.id.resend)
    Button resend;

    @BindView(R.id.link)
    TextView linkView;

    @BindView(R.id.joined_friends)
    RecyclerView joinedFriends;

    @BindView(R.id.share_link)
    Button shareLink;

    @BindView(R.id.start)
    Button startGame;

    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.winner_gets_coins)
    TextView winnerGets;

    private FirebaseDatabase database;
    private UsersListAdapter adapter;
    /**
     * Set while the user is away (home button, or stopping in onPause); it keeps
     * handleGameSnapshot from resetting the status to JOINED, and onResume clears it.
     */
    private boolean inBackground = false;
    /**
     * Holds the Firebase-backed subscriptions; clearing it disposes them and so removes their
     * database listeners.
     */
    private CompositeDisposable gameStarting;
    /**
     * True only after the exit dialog is confirmed; it makes onPause remove the user from the game
     * and stops onDestroy from doing it a second time.
     */
    private boolean stopping = false;
    private NotificationManager notificationManager;
    /**
     * Kept outside gameStarting so that clearing the lobby subscriptions in onPause does not stop
     * the presence heartbeat; only onDestroy disposes it.
     */
    private Disposable presenceMaintenance;
    private boolean firstTime = true;
    /**
     * Copied from the latest game snapshot and passed on to the no-bots room; it stays 0 if no
     * snapshot has been handled yet.
     */
    private int seconds;
    private int pointsToWin;
    /**
     * Set when leaving for the live game, so onDestroy does not remove the user from that game and
     * onUserLeaveHint does not treat the switch as going to the background.
     */
    private boolean startingGame=false;
    /**
     * Set when leaving for the no-bots room, for the same onUserLeaveHint reason as startingGame.
     */
    private boolean goingToRoom=false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_for_everybody_to_join);
        ButterKnife.bind(this);

        App.enableLanguageIfAvailable(Locale.getDefault().getLanguage());

        myId = Utills.getMyId(this);
        database = FirebaseDatabase.getInstance();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        title.setText(R.string.play);

        ImageButton x = findViewById(R.id.x);
        x.setOnClickListener((v) -> onBackPressed());

        startService(new Intent(getBaseContext(), OnClearFromRecentService.class));

        // All three subscriptions start at once: one resolves the game id and then adds the game
        // monitor, and the other two wait for the creator to send this user on.
        gameStarting = new CompositeDisposable();
        gameStarting.add(initiateMonitoring());
        gameStarting.add(monitorStartersFriends());
        gameStarting.add(monitorSearchersFriends());
    }

    /**
     * Stamps my presence with the server time right away and then every 15 seconds, until
     * presenceMaintenance is disposed in onDestroy.
     */
    public Observable<Long> maintainPresence() {
        return Observable.interval(0, 15, TimeUnit.SECONDS).doOnNext(aLong -> {
            Log.v("Presence", "Maintained");
            database.getReference(Constants.GameConst.GAMES)
                    .child(gameId)
                    .child("users")
                    .child(myId)
                    .child("presence")
                    .setValue(ServerValue.TIMESTAMP);
        });
    }

    private Disposable monitorStartersFriends() {
        // The Single delivers at most one snapshot, so the live game is launched once; after
        // delivery the emitter's cancellable removes the database listener.
        return observeStartersFriends().subscribeOn(Schedulers.io()).subscribe(snapshot -> startGame(snapshot));
    }

    private Disposable monitorSearchersFriends() {
        // Same one-shot pattern as the starters monitor; the snapshot's value is ignored and only
        // its existence matters.
        return observeSearchersFriends().subscribeOn(Schedulers.io()).subscribe(v -> openNoBotsRoom());
    }

    private void startGame(DataSnapshot dataSnapshot) {
        // Removes this user's own trigger so a leftover entry cannot fire again the next time the
        // lobby opens; the snapshot value is the game id handed to GameLive3.
        database.getReference(STARTERS_FRIENDS).child(myId).removeValue();
        startingGame =true;
        GameLive3.start(this, dataSnapshot.getValue(String.class), "friends");
        finish();
    }

    private Single<DataSnapshot> observeStartersFriends() {
        return Single.create(emitter -> {
            ValueEventListener listener = database.getReference(STARTERS_FRIENDS).child(myId).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The listener fires at once with the current value, which is usually empty,
                    // so only an existing entry counts as the start signal.
                    if(dataSnapshot.exists()){
                        emitter.onSuccess(dataSnapshot);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            emitter.setCancellable(() -> database.getReference(STARTERS_FRIENDS).child(myId).removeEventListener(listener));
        });
    }

    private Single<DataSnapshot> observeSearchersFriends() {
        return Single.create(emitter -> {
            ValueEventListener listener = database.getReference(SEARCHERS_FRIENDS).child(myId).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // As with the starters listener, the first callback usually reports no data
                    // and is skipped until the creator writes this user's key.
                    if(dataSnapshot.exists()){
                        emitter.onSuccess(dataSnapshot);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            emitter.setCancellable(() -> database.getReference(SEARCHERS_FRIENDS).child(myId).removeEventListener(listener));
        });
    }

    @NonNull
    private Disposable initiateMonitoring() {
        // Runs when opened from an invite link and reads the "gameId" query parameter that
        // createDynamicLink puts into the URL. When there is no link data or the lookup fails, the
        // error branch takes the id from the GAME_ID intent extra.
        return monitorFirebaseDynamicLink().subscribe(link -> {
            Log.v(TAG, link.toString());
            gameId = link.getQueryParameter("gameId");
            linkView.setText("Game ID: " + gameId);

            // A link without the query parameter leaves gameId null, so no game is watched and the
            // lobby stays empty.
            if (gameId != null) {
                gameStarting.add(monitorGameAndReact());
            }
        }, e -> {
            gameId = getIntent().getStringExtra(Constants.IntentConst.GAME_ID);
            linkView.setText("Game ID: " + gameId);

            if (gameId != null) {
                gameStarting.add(monitorGameAndReact());
            }
        });
    }

    @NonNull
    private Disposable monitorGameAndReact() {
        // Errors from monitorGame have no handler in this subscribe call.
        return monitorGame().
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                doOnNext(dataSnapshot -> {
                    // A missing node means the game was removed or the id is unknown; the user is
                    // told and the lobby closes, and filter keeps such snapshots away from
                    // handleGameSnapshot.
                    if (!dataSnapshot.exists()) {
                        showMessage(R.string.game_not_found);
                        finish();
                    }
                }).
                filter(DataSnapshot::exists).
                subscribe(this::handleGameSnapshot);
    }

    private Single<Uri> monitorFirebaseDynamicLink() {
        // The listeners are bound to the activity, so they are dropped if it stops before the
        // lookup ends; null link data is turned into an error so initiateMonitoring falls back to
        // the intent extra.
        return Single.create(emitter -> FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, pendingDynamicLinkData -> {
            if (pendingDynamicLinkData != null) {
                emitter.onSuccess(pendingDynamicLinkData.getLink());
            } else {
                emitter.onError(new IllegalStateException(("Not coming from dynamic link")));
            }
        }).addOnFailureListener(this, e -> {
            Log.v("ERROR", e.getLocalizedMessage());
            emitter.onError(e);
        }));
    }

    private Single<Uri> createDynamicLink(String gameId) {
        // Builds a short invite link that carries gameId as the query parameter read back in
        // initiateMonitoring; on failure the message is wrapped in an IllegalStateException and
        // passed to the share error handler.
        return Single.create(emitter -> {
            Log.v(TAG, "GameId: " + gameId);
            FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(Uri.parse("https://invite.example/games?gameId=" + gameId))
                    .setSocialMetaTagParameters(
                            new DynamicLink.SocialMetaTagParameters.Builder()
                                    .setTitle(getString(R.string.app_name))
                                    .setDescription("Game invite")
                                    .setImageUrl(Uri.parse(getString(R.string.picture_url)))
                                    .build())
                    .setDynamicLinkDomain("invite.example")
                    .setAndroidParameters(
                            new DynamicLink.AndroidParameters.Builder("com.welvilia")
                                    .setMinimumVersion(125)
                                    .build())
                    .buildShortDynamicLink()
                    .addOnSuccessListener(shortDynamicLink -> emitter.onSuccess(shortDynamicLink.getShortLink()))
                    .addOnFailureListener(e -> emitter.onError(new IllegalStateException(e.getMessage())));
        });
    }


    public Observable<DataSnapshot> monitorGame() {
        // Emits every change to the game node, including snapshots where the node does not exist;
        // a cancelled listener becomes an error, and disposal removes the listener.
        return Observable.create(emitter -> {
            ValueEventListener listener = database.getReference(Constants.GameConst.GAMES).child(gameId).addValueEventListener(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    emitter.onNext(dataSnapshot);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    emitter.onError(databaseError.toException());
                }
            });
            emitter.setCancellable(() -> database.getReference(Constants.GameConst.GAMES).child(gameId).removeEventListener(listener));
        });
    }

    /**
     * Called on each game change, so it both refreshes the screen and re-registers the click
     * handlers, which then see the newest game.
     */
    public void handleGameSnapshot(DataSnapshot dataSnapshot) {
        Game game = dataSnapshot.getValue(Game.class);

        // A snapshot without a game or without users is logged and skipped, leaving the screen as
        // it was.
        if (game == null) {
            Crashlytics.log("GameWithFriendsNull-" + gameId);
            return;
        } else if(game.users == null){
            Crashlytics.log("GameWithFriendsNull-" + gameId);
            return;
        }

        pointsToWin = game.pointsToWin();
        seconds = game.seconds;

        // The reward shown is 50 plus 10 per point to win; for example, pointsToWin 5 gives 50 + 5
        // × 10 = 100.
        winnerGets.setText(getString(R.string.winner_gets) + " " + (50 + (game.pointsToWin() * 10)));

        boolean gameCreator = getIntent().hasExtra(INTENT_GAME_CREATOR);

        List<UserInRoom> users = new ArrayList<>(game.users.values());
        displayUsers(users);
        // Adding this user writes to the same node, which triggers a new snapshot; that one
        // contains the user, and unless they are in the background their status is set to JOINED.
        if (!containsMe(users)) {
            addMeToTheRoom();
        } else {
            if (!inBackground) {
                setMyStatus(Constants.GameConst.JOINED);
            }
        }

        // Started once, after the first usable snapshot, so gameId is known by the time the
        // heartbeat writes under it.
        if (presenceMaintenance == null) {
            presenceMaintenance = maintainPresence().subscribe();
        }

        if (firstTime) {
            firstTime = false;
        }

        if (gameCreator) {
            showStart();
        }

        shareLink.setOnClickListener(v -> {
            // On success, shareGameLink sets sendingInvite, so opening the share sheet is not
            // treated as leaving the lobby.
            gameStarting.add(createDynamicLink(gameId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(shortLink -> {
                shareGameLink(shortLink);
                Utills.logToAnalytics("SharingLink", this);
                showMessage(R.string.creating_game_link);
            }, e -> {
                Log.e("createDynamicLinkError", e.getMessage());
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }));
        });

        startGame.setOnClickListener(v -> {

            // Two players offer a search for a third; one player or none is refused; three or more
            // start only when every status is JOINED. For example, with three users where one is
            // NOT_JOINED, the creator sees waiting_to_reopen.
            int numberOfPlayers = game.users.size();
            if (numberOfPlayers == 2) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(WaitingForEverybodyToJoin.this);
                builder.setTitle(R.string.search_for_the_third_player_online);
                builder.setPositiveButton(R.string.yes, (dialog, id) -> markSearchersFriends(game));
                builder.setNegativeButton(R.string.no, null);
                builder.show();
            } else if (numberOfPlayers < 3) {
                showMessage(R.string.not_enough_players);
            } else {
                if (!everyoneStatusJoined(game.users)) {
                    showMessage(R.string.waiting_to_reopen);
                    return;
                }
                startGame(game.users,gameCreator);
            }
        });
    }

    /**
     * Null entries and entries without an id are skipped rather than matched.
     */
    private boolean containsMe(List<UserInRoom> users) {
        for (UserInRoom userInRoom : users) {
            if (userInRoom != null) {
                if (userInRoom.id != null) {
                    if (userInRoom.id.equals(Utills.getMyId(this)))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * One multi-path write maps every player id, including this user's, to the game id, so every
     * client, the creator included, gets its own trigger and opens the no-bots room.
     */
    public void markSearchersFriends(Game game) {
        List<String> playersIds = getIdsOfPlayers(game.users);
        Map<String, Object> data = new HashMap<>();
        for (String s : playersIds) {
            data.put(s, this.gameId);
        }
        database.getReference(SEARCHERS_FRIENDS).updateChildren(data).addOnFailureListener(e -> Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show());
    }

    private void openNoBotsRoom() {
        Log.v(TAG, "openNoBotsRoom");
        goingToRoom=true;
        // Clears this user's trigger before leaving so it cannot fire again; the seconds and
        // pointsToWin copied from the last snapshot set up the new room.
        database.getReference(SEARCHERS_FRIENDS).child(myId).removeValue();
        Intent intent = new Intent(this, GameInitiatorActivity.class);
        intent.putExtra("seconds", seconds);
        intent.putExtra("pointsToWin", pointsToWin);
        intent.putExtra(GameInitiatorRepository.NO_BOTS, true);
        startActivity(intent);
        finish();
    }

    /**
     * Stores this user under their own id, which is the key getIdsOfPlayers and ejectOrRemove rely
     * on.
     */
    private void addMeToTheRoom() {
        UserInRoom userInRoom = Utills.getMyUserInRoom(this);
        database.getReference(Constants.GameConst.GAMES).child(gameId).child("users").child(myId).setValue(userInRoom);
    }

    public void shareGameLink(Uri shortLink) {
        // Must be set before the share sheet opens, so the pause and leave-hint handlers return
        // early; onResume clears it.
        sendingInvite = true;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.game_link));
        sendIntent.putExtra(Intent.EXTRA_TEXT, shortLink.toString());
        startActivity(sendIntent);
    }

    public void showStart() {
        startGame.setVisibility(View.VISIBLE);
    }

    /**
     * Only the creator's call writes the starters entries; the other players reach the live game
     * through their own starters listener.
     */
    private void startGame(Map<String, UserInRoom> users,boolean gameCreator) {
        Toast.makeText(this, getString(R.string.game_starting), Toast.LENGTH_SHORT).show();
        if (gameCreator) {
            updateGameStarters(gameId,users);
        }
    }

    /**
     * Counts the users whose status equals JOINED and compares that with the map size; an empty
     * map counts as everyone joined.
     */
    private boolean everyoneStatusJoined(Map<String, UserInRoom> users) {
        int joined = 0;
        for (UserInRoom userInRoom : users.values()) {
            if (userInRoom.status.equals(Constants.GameConst.JOINED)) {
                joined++;
            }
        }
        return users.size() == joined;
    }

    private void displayUsers(List<UserInRoom> users) {
        // The adapter and layout manager are set up on the first snapshot; later snapshots only
        // swap the list.
        if (adapter == null) {
            adapter = createListAdapter(users);
            joinedFriends.setLayoutManager(new LinearLayoutManager(this));
            joinedFriends.setAdapter(adapter);
        } else {
            adapter.swapData(users);
        }
    }

    private boolean sendingInvite = false;

    private UsersListAdapter createListAdapter(List<UserInRoom> users) {
        return new UsersListAdapter(this, users);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses caused by the share sheet are ignored entirely.
        if (sendingInvite) {
            return;
        }

        // Only a confirmed exit gets here: the listeners are dropped and this user is removed from
        // the game, or the game is removed when they are its only user.
        if (stopping) {
            inBackground = true;
            gameStarting.clear();
            if (gameId != null) {
                ejectOrRemove().subscribeOn(Schedulers.io()).subscribe();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving for the share sheet, the live game or the no-bots room is not going to the
        // background.
        if (sendingInvite || startingGame || goingToRoom) {
            return;
        }
        showMessage(R.string.waiting_still_active_in_bg);
        showNotification();
        // NOT_JOINED keeps the creator from starting until this user returns; inBackground stops
        // snapshots from setting it back to JOINED.
        setMyStatus(Constants.GameConst.NOT_JOINED);
        inBackground = true;
    }

    // Removes the game when I'm its last user, otherwise removes only me from it
    public Completable ejectOrRemove() {
        return Completable.create(emitter -> {
            Log.v(TAG, "ejectOrRemove: " + gameId);
            // The transaction applies the last-user check to the server's current data. A null
            // read is returned unchanged, and Firebase then retries with the stored value.
            database.getReference(Constants.GameConst.GAMES).child(gameId).runTransaction(new Transaction.Handler() {
                @NonNull
                @Override
                public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                    Game currentGame = mutableData.getValue(Game.class);
                    if (currentGame != null) {
                        if (currentGame.users.size() == 1) {
                            mutableData.setValue(null);
                            return Transaction.success(mutableData);
                        } else {
                            Log.v(TAG, "BeforeDeleting: " + currentGame.users);
                            currentGame.users.remove(myId);
                            Log.v(TAG, "AfterDeleting: " + currentGame.users);
                            mutableData.child("users").setValue(currentGame.users);
                        }
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {
                    Log.v("GameLiveRepository", "GameDeleted " + committed);
                    // Completion is signalled only when the transaction commits.
                    if (committed) {
                        emitter.onComplete();
                    }
                }
            });
        });
    }

    private void showNotification() {
        NotificationManager notificationManager = createNotificationChannel();
        // The notification is ongoing and uses the same id of 1000 that cancelComeBackNotification
        // clears; tapping it reopens this activity with its own intent, extras included.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setChannelId("all")
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentText(getString(R.string.click_to_come));
        builder.setContentIntent(PendingIntent.getActivity(this, 0, getIntent(), 0));
        notificationManager.notify(1000, builder.build());
    }

    private void showMessage(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * On API 26 and above the "all" channel must exist before notify; registering an existing
     * channel id again leaves it unchanged.
     */
    private NotificationManager createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            notificationManager.createNotificationChannel(new NotificationChannel("all", name, NotificationManager.IMPORTANCE_HIGH));
        }
        return notificationManager;
    }

    /**
     * Same multi-path write as markSearchersFriends, but under starters_friends, so every listed
     * player, the creator included, launches the live game.
     */
    private void updateGameStarters(String gameId, Map<String, UserInRoom> users) {
        List<String> playersIds = getIdsOfPlayers(users);
        Map<String, Object> data = new HashMap<>();
        for (String s : playersIds) {
            data.put(s, gameId);
        }
        database.getReference(STARTERS_FRIENDS).updateChildren(data).addOnFailureListener(e -> Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sendingInvite) {
            sendingInvite = false;
        }
        // Coming back from the background clears the reminder notification and marks this user as
        // joined again.
        if (inBackground) {
            inBackground = false;
            cancelComeBackNotification();
            setMyStatus(Constants.GameConst.JOINED);
        }
    }

    private void setMyStatus(String status) {
        // Before gameId is resolved the status write is skipped.
        if (gameId != null) {
            database.getReference(Constants.GameConst.GAMES).child(gameId).child("users").child(myId).child("status").setValue(status);
        }
    }

    @NonNull
    private List<String> getIdsOfPlayers(Map<String, UserInRoom> users) {
        // The keys of the users map are the player ids, because addMeToTheRoom stores each user
        // under their own id.
        return new ArrayList<>(users.keySet());
    }

    @Override
    protected void onDestroy() {
        gameStarting.clear();
        // Removal is skipped when heading into the live game, when onPause already removed the
        // user after a confirmed exit, or when no game id was ever resolved.
        if (!startingGame && !stopping && gameId != null) {
            ejectMeFromTheGame();
        }
        if (presenceMaintenance != null) {
            presenceMaintenance.dispose();
        }
        cancelComeBackNotification();
        super.onDestroy();
    }

    private void ejectMeFromTheGame() {
        // Same removal transaction as ejectOrRemove, but fire-and-forget, because the activity is
        // going away and nothing waits for the result.
        database.getReference(Constants.GameConst.GAMES).child(gameId).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Game currentGame = mutableData.getValue(Game.class);
                if (currentGame != null) {
                    if (currentGame.users.size() == 1) {
                        mutableData.setValue(null);
                        return Transaction.success(mutableData);
                    } else {
                        Log.v(TAG, "BeforeDeleting: " + currentGame.users);
                        currentGame.users.remove(myId);
                        Log.v(TAG, "AfterDeleting: " + currentGame.users);
                        mutableData.child("users").setValue(currentGame.users);
                    }
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                Log.v(TAG, "Ejected");
            }
        });
    }

    private void cancelComeBackNotification() {
        notificationManager.cancel(1000);
    }

    @Override
    public void onBackPressed() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.are_u_sure_exit);
        // Only the confirming button sets stopping before finish, so the onPause that follows
        // removes this user from the game.
        builder.setPositiveButton(getString(R.string.yes_exit_now), (dialog, id) -> {
            stopping = true;
            finish();
        });
        builder.setNegativeButton(getString(R.string.no), null);
        builder.show();
    }
}
