/*
 * Keeps the client-side state of one live card game in step with the game's Realtime Database node
 * (users, rounds, power_ups), the player's Firestore user document (coins, wins, power-up counts),
 * local preferences, analytics and Remote Config, and hands results to callers as RxJava streams.
 * initializeGame must complete first, because it fills gameUsers, the sorted czarIds and
 * cardsOrder that most methods read. Each round, plusRound advances roundCounter. Together with
 * czarIds that counter picks the czar, and with cardsOrder it picks the card. Submissions, the
 * round winner and the timers then run through that round's node. ejectOrRemove leaves the game,
 * and the PLAY_AGAIN status methods drive a restart.
 */
package com.welvilia.activities.playthegamelive3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.app.App;
import com.welvilia.app.repository.ContentLoadImpl;
import com.welvilia.helpers.ChildEventAddedListener;
import com.welvilia.helpers.Constants;
import com.welvilia.model.Card;
import com.welvilia.model.Game;
import com.welvilia.model.Round;
import com.welvilia.model.RoundAnswer;
import com.welvilia.model.User;
import com.welvilia.model.UserInRoom;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class GameLiveRepository3 {
    /**
     * Winner id used when a round has no winner. addPointToTheWinnerAndSendWinnerToDB skips
     * awarding a point for it, and getPlayerOfAnswer returns it for answers that have no "ID" key.
     */
    public static final String NO_ID = "NO_ID";
    /**
     * Child keys in a round node that hold the winner's name and id. waitForTheWinner treats a
     * round as decided only once the name key is present and non-empty.
     */
    public static final String PLAYER_NAME_WINNER = "player_name_winner";
    public static final String PLAYER_ID_WINNER = "player_id_winner";
    private final ContentLoadImpl contentLoad;
    final boolean gameWithFriends;
    /**
     * Card ids split from the game's comma-separated cards_order, for example "a,b,c" gives three
     * ids. getRoundCard and getRoundCardNow index into it using roundCounter plus initialStart.
     */
    String[] cardsOrder;
    /**
     * The player's own id. It keys the Firestore user document, this player's entry under users,
     * and this player's addition in each round.
     */
    String id;
    /**
     * Answers of the current round, each a map with "PLAYER", "WORDS" and "ID" keys. mutateToList
     * clears and refills this same list instance instead of creating a new one.
     */
    List<HashMap<String, String>> answers;
    /**
     * Players keyed by id, as last read from the server. updateGameData and observeNumberOfPlayers
     * replace the whole map, while point awards and removals change entries in place.
     */
    Map<String, UserInRoom> gameUsers;
    /**
     * Held in a field so the listener can remove itself from inside its own onDataChange once the
     * winner arrives.
     */
    ValueEventListener winnerListener;
    int pointsToWin;
    int speedSeconds;
    /**
     * Player ids from gameUsers, sorted ascending. Every client sorts the same keys, so each one
     * computes the same czar for a given round. The list is rebuilt whenever gameUsers is
     * replaced.
     */
    List<String> czarIds;
    private SharedPreferences inventoryPrefs;
    private SharedPreferences tutorialPreferences;
    private SharedPreferences rateUsPreferences;
    private FirebaseFirestore firestore;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private FirebaseAuth mFirebaseAuthentication;

    private String gameKey;
    private boolean fromTimer = false;
    private boolean gameFinished = false;
    private int interstitialAtRounds = 2;
    int roundCounter = 0;
    private boolean showCloseButton = true;
    /**
     * -1 means no Firestore snapshot has arrived yet. The first snapshot replaces it and triggers
     * the entry charge.
     */
    int coinsAmount = -1;
    /**
     * Used until setUpRemoteConfig reads "last_deck_cards". It is passed to the content loader
     * when dealing or refreshing cards.
     */
    private int numberOfCardsFromTheLastDeckBought = 2;
    private boolean chosen = false;
    private boolean submitted = false;
    private boolean deleting = false;
    private boolean reported = false;
    /**
     * Numbered words collected so far, built up together with additionsCount and cleared by
     * getReadyAdditionsAndReset.
     */
    private StringBuilder wordToAdditions = new StringBuilder();
    private int additionsCount = 0;
    private boolean gameStopped = false;
    private int inventoryMinusOne;
    private final String REFRESHER_INVENTORY;
    private int inventoryRefresher;
    /**
     * Offset into cardsOrder taken from the CONTINUE intent extra, 0 when that extra is absent. A
     * continued game therefore starts further along the card order.
     */
    private int initialStart;
    /**
     * Index of the current player. plusOneCurrentPlayer and updatePlayerNumber keep it in the
     * range 0 to number of players minus 1.
     */
    int currentPlayer;
    /**
     * Countdown seconds shared by the timers and by the reconnection logic.
     */
    private int secondsRemaining;

    /**
     * These are the return codes of updateSecondsRemainingAfterReconnection. STILL_SUBMITTING has
     * no initializer, so its value is 0.
     */
    public static int SUBMITTED = 1;
    public static int STILL_SUBMITTING;

    /**
     * Builds everything from the launching Activity: the Firebase singletons, the preferences, the
     * player's id, the stored power-up counts (keys "-1" and the refresher string, 0 if never
     * stored), and game options from intent extras. WITH_FRIENDS only needs to be present; its
     * value is not read. The start event is logged right away.
     */
    public GameLiveRepository3(Activity activity) {
        contentLoad = new ContentLoadImpl(activity, true);
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        firestore = FirebaseFirestore.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAuthentication = FirebaseAuth.getInstance();
        // Must run before the inventoryPrefs reads that follow, since those read through this
        // field.
        initializeSharedPreferences(activity);
        id = Utills.getMyId(activity);
        inventoryMinusOne = inventoryPrefs.getInt("-1", 0);
        REFRESHER_INVENTORY = activity.getString(R.string.refresher);
        inventoryRefresher = inventoryPrefs.getInt(REFRESHER_INVENTORY, 0);
        gameWithFriends = activity.getIntent().hasExtra(Constants.IntentConst.WITH_FRIENDS);
        gameKey = activity.getIntent().getStringExtra(Constants.IntentConst.GAME_ID);
        initialStart = activity.getIntent().getIntExtra(Constants.IntentConst.CONTINUE, 0);
        logLiveGameStarted();
    }

    public void initializeSharedPreferences(Context context) {
        inventoryPrefs = context.getSharedPreferences("INVENTORY", Context.MODE_PRIVATE);
        tutorialPreferences = context.getSharedPreferences("TUTORIAL", Context.MODE_PRIVATE);
        rateUsPreferences = context.getSharedPreferences("RATE_US", Context.MODE_PRIVATE);
    }


    public boolean getSubmitted() {
        return submitted;
    }

    public void setDeleting(boolean deleting) {
        this.deleting = deleting;
    }

    public boolean getDeleting() {
        return deleting;
    }

    public void logLiveGameStarted() {
        if (gameWithFriends) {
            submitToAnalytics("StartedALiveGameFriends");
        } else {
            submitToAnalytics("StartedALiveGame");
        }
    }

    public int getPointsToWin() {
        return pointsToWin;
    }

    public List<UserInRoom> getPlayerImages() {
        return new ArrayList<>(gameUsers.values());
    }


    /**
     * Emits the coin balance from the player's Firestore document as it changes, and removes the
     * snapshot listener on dispose. The first snapshot replaces the -1 sentinel and, unless games
     * are free or played with friends, charges the entry fee before emitting. Example: the server
     * holds 200, so the first event emits 150 and writes 150. The next snapshot carries 150,
     * equals the cached value and is skipped, so only changes reach subscribers.
     */
    public Observable<Integer> observeCoinsAmountAndTakeInitialCoins() {
        return Observable.create(emitter -> {
            ListenerRegistration registration = firestore.collection("users").document(id).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException e) {
                    // On a listener error only an analytics event is recorded; nothing is emitted
                    // and the stream stays open.
                    if (e != null) {
                        submitToAnalytics("UserLostID");
                        return;
                    }
                    User user = value.toObject(User.class);

                    if (user == null) {
                        return;
                    }

                    if (coinsAmount == -1) {
                        coinsAmount = user.coins;
                        if (!App.freeGames && !gameWithFriends()) takeCoins();
                    } else if (coinsAmount == user.coins) {
                        return;
                    } else {
                        coinsAmount = user.coins;
                    }
                    emitter.onNext(coinsAmount);
                }
            });
            emitter.setCancellable(registration::remove);
        });
    }

    /**
     * Subtracts the 50-coin entry fee from the cached balance and writes the result. It works from
     * the cached value, so observeCoinsAmountAndTakeInitialCoins must have set that value first.
     * giveBackCoins adds the same 50 back.
     */
    public void takeCoins() {
        Log.v("CoinsAmount", String.valueOf(coinsAmount));
        coinsAmount -= 50;
        updateUserField("coins", coinsAmount);
    }

    /**
     * Updates a single field of the player's Firestore document and returns the Task, so callers
     * can wait on the write or react to its failure.
     */
    public Task<Void> updateUserField(String field, Object value) {
        return firestore.collection("users").document(id).update(field, value);
    }

    public int getSeconds() {
        return secondsRemaining;
    }


    public int getSpeedSeconds() {
        return speedSeconds;
    }


    public String getGameKey() {
        return gameKey;
    }

    /**
     * Called from initializeGame after the game data has loaded; it starts the round answers and
     * the current player from scratch.
     */
    public void initializeGameData() {
        answers = new ArrayList<>();
        currentPlayer = 0;
    }

    public int getCurrentPlayer() {
        return currentPlayer;
    }

    /**
     * Reports the current sentence at most once per round. Repeat calls return false until
     * resetRoundData clears the flag.
     */
    public boolean reportCurrentSentence() {
        if (reported) {
            return false;
        } else {
            contentLoad.reportCurrentSentence();
            reported = true;
        }
        return true;
    }

    /**
     * Reads the game node once and fills gameUsers, czarIds, cardsOrder, pointsToWin and
     * speedSeconds, then resets answers and currentPlayer. It fails when the node is absent,
     * cannot be mapped to Game, or has no cards_order, because the round card lookups depend on
     * cardsOrder.
     */
    public Completable initializeGame() {
        return Completable.create(emitter -> mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    emitter.onError(new Exception("Game is null"));
                    return;
                }

                Game game = dataSnapshot.getValue(Game.class);
                if (game == null || game.cards_order == null) {
                    emitter.onError(new Exception("Game doesn't exist"));
                    return;
                }
                gameUsers = game.users;
                czarIds = new ArrayList<>(gameUsers.keySet());
                cardsOrder = game.cards_order.split(",");
                // Sorting here gives all clients the same czar order, since HashMap key order is
                // not defined.
                Collections.sort(czarIds);
                pointsToWin = game.pointsToWin();
                speedSeconds = game.getSeconds();
                initializeGameData();
                emitter.onComplete();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        }));
    }

    /**
     * Does the same single read as initializeGame, but refreshes only the players, czar order,
     * points to win and speed, then emits the users map. cardsOrder, answers and currentPlayer are
     * left as they are, and a missing cards_order is not treated as an error.
     */
    public Observable<Map<String, UserInRoom>> updateGameData() {
        return Observable.create(emitter -> mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    emitter.onError(new IllegalStateException("Game is null"));
                    return;
                }

                Game game = dataSnapshot.getValue(Game.class);
                if (game == null) {
                    emitter.onError(new IllegalStateException("Game is null"));
                    return;
                }
                gameUsers = game.users;
                czarIds = new ArrayList<>(gameUsers.keySet());
                Collections.sort(czarIds);
                pointsToWin = game.pointsToWin();
                speedSeconds = game.getSeconds();
                emitter.onNext(gameUsers);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        }));
    }

    public List<UserInRoom> getPlayers() {
        Log.v("Users", gameUsers.toString());
        return new ArrayList<>(gameUsers.values());
    }

    /**
     * Counts the cached players, so it changes as soon as observeNumberOfPlayers or updateGameData
     * replaces gameUsers.
     */
    public int getNumberOfPlayers() {
        return gameUsers.size();
    }

    public int getInventory1() {
        return inventoryMinusOne;
    }

    public int getInventoryRefresher() {
        return inventoryRefresher;
    }

    /**
     * Emits each power-up use stored under power_ups as a pair of (user name that used it, target
     * player id). A child-added listener also delivers children that already exist when it is
     * attached.
     */
    public Observable<Pair<String, String>> monitorMinusOne() {
        return Observable.create(emitter -> {
            ChildEventListener listener = mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("power_ups").addChildEventListener(new ChildEventAddedListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                    HashMap<String, String> use = (HashMap<String, String>) dataSnapshot.getValue();
                    // Each pushed entry written by minus1Player holds a single key, the user name,
                    // so the first key is taken as the user.
                    String usedBy = use.keySet().iterator().next();
                    emitter.onNext(new Pair<>(usedBy, use.get(usedBy)));
                }
            });
            emitter.setCancellable(() -> mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("power_ups").removeEventListener(listener));
        });
    }

    /**
     * Uses a -1 power-up on playerId, which must be a key in gameUsers. If the target has less
     * than one point it emits false and writes nothing. Otherwise it pushes a {user name: target
     * id} entry under power_ups. Only after that write succeeds does it decrement the local count,
     * the "-1" preference and the Firestore field "power1". Points in gameUsers are not changed
     * here.
     */
    public Observable<Boolean> minus1Player(String playerId) {
        return Observable.create(emitter -> {
            if (gameUsers.get(playerId).points < 1) {
                emitter.onNext(false);
                return;
            }
            mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("power_ups").push().child(Utills.getUserName(mFirebaseAuthentication)).setValue(playerId).addOnSuccessListener(aVoid -> {
                inventoryMinusOne--;
                inventoryPrefs.edit().putInt("-1", inventoryMinusOne).apply();
                updateUserField("power1", inventoryMinusOne);
                emitter.onNext(true);
            });
        });

    }


    public int getCoinsAmount() {
        return coinsAmount;
    }

    /**
     * Decrements the refresher count, stores it both in preferences and in Firestore, and returns
     * the new count.
     */
    public int minusRefresher() {
        inventoryRefresher--;
        inventoryPrefs.edit().putInt(REFRESHER_INVENTORY, inventoryRefresher).apply();
        updateUserField("powerRefresher", inventoryRefresher);
        return inventoryRefresher;
    }

    public Single<Card> getCardWithId(String id) {
        return contentLoad.getCardWithId(id);
    }

    public void addToCardsShown(String id) {
        contentLoad.addToCardsShown(id);
    }

    /**
     * Clears per-round state before a new round: the report, submit, choose and delete flags, the
     * answers, and the countdown, which restarts at the full speedSeconds.
     */
    public void resetRoundData() {
        reported = false;
        submitted = false;
        chosen = false;
        deleting = false;
        answers.clear();
        secondsRemaining = getSpeedSeconds();
    }

    /**
     * Finds the czar for the current round using index (roundCounter - 1) mod number of players
     * into the sorted czarIds. Example: roundCounter 5 with 3 players gives index 1, the second id
     * in sorted order. plusRound must have run at least once, since roundCounter 0 gives index -1.
     */
    public String getCurrentPlayerName() {
        Log.v(GameLive3.TAG, "[getCurrentPlayerName] roundCounter: " + roundCounter + ", gameUsers: " + gameUsers.size());
        return gameUsers.get(czarIds.get((roundCounter - 1) % gameUsers.size())).name;
    }

    /**
     * Emits 0 through speedSeconds, one value per second, the first one immediately. For 30
     * seconds that is 31 values spread over 30 seconds.
     */
    public Observable<Long> waitingWhenOnlyPicking() {
        return Observable.intervalRange(0, getSpeedSeconds() + 1, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Resumes a countdown from secondsRemaining, emitting that many ticks with the first right
     * away, and does not reset the field.
     */
    public Observable<Long> waitingWhenOnlyPickingWithoutReset() {
        Log.v(GameLive3.TAG, "[waitingWhenOnlyPickingWithoutReset] secondsRemaining " + secondsRemaining);
        return Observable.intervalRange(0, secondsRemaining, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Post-decrement: returns the value before decrementing. For example, it returns 10 and the
     * field becomes 9.
     */
    public int minusSeconds() {
        return secondsRemaining--;
    }

    /**
     * Returns true while the tutorial has not yet been marked as shown; markTutorialShown sets
     * that flag.
     */
    public boolean checkShownTutorial() {
        return !tutorialPreferences.getBoolean("TUTORIAL", false);
    }

    /**
     * Converts round answers into the map form kept in answers, clearing and refilling the shared
     * list. The returned list is the field itself, so later calls and resetAnswers also change
     * lists already handed out. Entries follow the iteration order of values.
     */
    public List<HashMap<String, String>> mutateToList(Collection<RoundAnswer> values) {
        answers.clear();
        for (RoundAnswer answer : values) {
            Log.v(GameLive3.TAG, "[mutateToList] adding round answer: " + answer.toMap());
            HashMap<String, String> map = new HashMap<>();
            map.put("PLAYER", answer.name);
            map.put("WORDS", answer.card);
            map.put("ID", answer.userId);
            answers.add(map);
        }
        return answers;
    }

    /**
     * Same full-length countdown as waitingWhenOnlyPicking, used while answers are being
     * submitted.
     */
    public Observable<Long> countdownWhenSubmitting() {
        return Observable.intervalRange(0, getSpeedSeconds() + 1, 0, 1, TimeUnit.SECONDS);
    }


    /**
     * Resumes the submitting countdown from the current secondsRemaining without resetting it.
     */
    public Observable<Long> countdownWhenSubmittingWithoutReset() {
        return Observable.intervalRange(0, secondsRemaining, 0, 1, TimeUnit.SECONDS);
    }

    public void setFromTimer(boolean fromTimer) {
        this.fromTimer = fromTimer;
    }

    public boolean getFromTimer() {
        return fromTimer;
    }

    /**
     * Emits false when the cached balance is below coins. Otherwise it writes the balance minus
     * coins and emits true after the write succeeds. coinsAmount itself is not changed here; the
     * snapshot listener in observeCoinsAmountAndTakeInitialCoins picks up the new balance while it
     * is subscribed.
     */
    public Observable<Boolean> minusCoins(int coins) {
        return Observable.create(emitter -> {
            if (coinsAmount < coins) {
                emitter.onNext(false);
                return;
            }
            updateUserField("coins", coinsAmount - coins).addOnSuccessListener(aVoid -> {
                emitter.onNext(true);
            });
        });
    }

    public Single<List<String>> exchangeTheCardAfterHalfASecond(Integer which) {
        return contentLoad.exchangeTheCardAfterHalfASecond(which);
    }

    public void exchangeTheCard(Integer which) {
        contentLoad.exchangeTheCard(which);
    }

    /**
     * Returns the card text at position which among the cards the content loader currently holds
     * as chosen.
     */
    public String getCardAt(Integer which) {
        return contentLoad.getCardsChoosen().get(which);
    }

    /**
     * Always emits "No one" once and never completes.
     */
    public Observable<String> getWinner() {
        return Observable.create(emitter -> {
            emitter.onNext("No one");
        });
    }

    /**
     * Awards a point unless winnerId is NO_ID, then writes the winner's name and id into the round
     * node keyed by round. Writing the name is what releases waitForTheWinner on every client
     * listening to that round.
     */
    public void addPointToTheWinnerAndSendWinnerToDB(String winnerId, String winnerName, String round) {
        Log.v(GameLive3.TAG, winnerId + " " + winnerName + ":" + round);
        Map<String, Object> winner = new HashMap<>();

        if (!winnerId.equals(NO_ID)) {
            addPointToTheWinnerLocal(winnerId);
        }

        winner.put(PLAYER_NAME_WINNER, winnerName);
        winner.put(PLAYER_ID_WINNER, winnerId);
        mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("rounds").child(round).updateChildren(winner);
    }

    /**
     * Increments the cached points and writes that number, rather than a server-side increment, so
     * the stored value is this client's count plus one. The winner must be present in gameUsers.
     */
    public void addPointToTheWinnerLocal(String winnerId) {
        Log.v("SearchingForId", winnerId);
        gameUsers.get(winnerId).points++;
        mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("users").child(winnerId).child("points").setValue(gameUsers.get(winnerId).points);
    }

    /**
     * Advances currentPlayer with wraparound; with 3 players, index 2 becomes 0. It returns a
     * 2-second timer, giving callers a pause before the next step.
     */
    public Observable<Long> plusOneCurrentPlayer() {
        currentPlayer++;
        if (currentPlayer >= getNumberOfPlayers()) currentPlayer -= getNumberOfPlayers();
        return Observable.timer(2, TimeUnit.SECONDS);
    }

    /**
     * Restarts the countdown at the full round length and returns it, e.g. 30 when speedSeconds is
     * 30.
     */
    public int resetSecondsRemaining() {
        secondsRemaining = getSpeedSeconds();
        return secondsRemaining;
    }


    public boolean getChosen() {
        return chosen;
    }

    /**
     * Returns (player id, player name) for the answer at position which. The id is NO_ID when that
     * answer map has no "ID" key.
     */
    public Pair<String, String> getPlayerOfAnswer(Integer which) {
        String playerId = answers.get(which).containsKey("ID") ? answers.get(which).get("ID") : NO_ID;
        return new Pair<>(playerId, answers.get(which).get("PLAYER"));
    }

    public void setChosen(Boolean chosen) {
        this.chosen = chosen;
    }

    /**
     * Deals answer cards using the last-deck count, which only reflects Remote Config after
     * setUpRemoteConfig has completed.
     */
    public Observable<List<String>> getAnswers() {
        return contentLoad.getAnswers(numberOfCardsFromTheLastDeckBought);
    }

    /**
     * Logs the event with an empty parameter bundle.
     */
    public void submitToAnalytics(String event) {
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * The reward is 50 plus 10 per point needed to win, so pointsToWin 5 gives 100. It is added to
     * the cached balance before the write. On success it emits the reward amount, not the new
     * balance; on failure it emits the task's exception.
     */
    public Single<Integer> addWinCoins() {
        int coins = 50 + pointsToWin * 10;
        coinsAmount += coins;
        return Single.create(emitter -> updateUserField("coins", coinsAmount).addOnCompleteListener(task -> {
            if (task.isSuccessful()) emitter.onSuccess(coins);
            else emitter.tryOnError(task.getException());
        }));
    }

    /**
     * Reads the current wins from Firestore and writes wins + 1, completing after that update
     * succeeds. It errors when the read fails, when the document does not map to User, or when the
     * update fails.
     */
    public Observable<String> increaseWins() {
        return Observable.create(emitter -> firestore.collection("users").document(id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                if (!task.isSuccessful()) {
                    submitToAnalytics("NoID:" + id);
                    emitter.tryOnError(task.getException());
                    return;
                }
                User userData = task.getResult().toObject(User.class);
                if (userData == null) {
                    emitter.tryOnError(new IllegalStateException("NoID:" + id));
                    return;
                }
                updateUserField("wins", userData.wins + 1).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        emitter.onComplete();
                    }
                }).addOnFailureListener(emitter::tryOnError);
            }
        }));
    }

    /**
     * Redeals cards synchronously using the same last-deck count as getAnswers.
     */
    public List<String> refreshCards() {
        return contentLoad.refreshCards(numberOfCardsFromTheLastDeckBought);
    }


    /**
     * Leaves the game through ejectOrRemove, subscribed without any handlers. It also adds 1 to
     * the RATE_US counter and marks the game finished. Unlike setGameFinished, it does not log the
     * finish event.
     */
    public void onDestroy() {
        ejectOrRemove().subscribe();
        rateUsPreferences.edit().putInt("RATE_US", rateUsPreferences.getInt("RATE_US", 0) + 1).apply();
        gameFinished = true;

    }


    public int getInterstitialAtRounds() {
        return interstitialAtRounds;
    }

    /**
     * Fetches Remote Config and reads the interstitial round count, the close-button flag and the
     * last-deck card count. Both branches read the same keys and complete, so a failed fetch never
     * errors. In that case the values come from the XML defaults or from config activated earlier.
     * getTakenCoins relies on the instance set here.
     */
    public Completable setUpRemoteConfig() {
        return Completable.create(emitter -> {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
            mFirebaseRemoteConfig.fetch().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // After config data is successfully fetched, it must be activated before newly fetched
                    // values are returned.
                    mFirebaseRemoteConfig.activateFetched();
                    interstitialAtRounds = (int) mFirebaseRemoteConfig.getLong("interstitial_at_rounds");
                    showCloseButton = mFirebaseRemoteConfig.getBoolean("show_close");
                    numberOfCardsFromTheLastDeckBought = (int) mFirebaseRemoteConfig.getLong("last_deck_cards");
                    emitter.onComplete();
                } else {
                    interstitialAtRounds = (int) mFirebaseRemoteConfig.getLong("interstitial_at_rounds");
                    showCloseButton = mFirebaseRemoteConfig.getBoolean("show_close");
                    numberOfCardsFromTheLastDeckBought = (int) mFirebaseRemoteConfig.getLong("last_deck_cards");
                    emitter.onComplete();
                }
            });
        });
    }

    /**
     * Stamps server time into round_started for the current round, but only when no value is there
     * yet. Because it runs as a transaction, concurrent clients keep the first stamp.
     * updateSecondsRemainingAfterReconnection measures time from it.
     */
    public void stampRoundStarted() {
        String key = String.valueOf(roundCounter);
        mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey())
                .child("rounds").child(key).child("round_started").runTransaction(
                new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                        Long value = mutableData.getValue(Long.class);
                        if (value == null) {
                            mutableData.setValue(ServerValue.TIMESTAMP);
                            return Transaction.success(mutableData);
                        } else {
                            return Transaction.success(mutableData);
                        }
                    }

                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, boolean b, @Nullable DataSnapshot dataSnapshot) {

                    }
                }
        );
    }

    /**
     * Marks this player as submitted and writes the answer under additions/<own id>, so a second
     * submission in the same round overwrites the first. The 0 timestamp from RoundAnswer is
     * replaced by a server timestamp; reconnection timing reads the latest of these.
     */
    public void submit(String addition, String round) {
        submitted = true;
        Log.v("GameLivePresenter", "Adding addition as: " + id);
        RoundAnswer roundAnswer = new RoundAnswer(addition, Utills.getUserName(), 0L, id);
        Map<String, Object> map = roundAnswer.toMap();
        map.put("timestamp", ServerValue.TIMESTAMP);

    mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("rounds").child(round).child("additions").child(id).setValue(map);
    }

    /**
     * roundCounter starts at 0, so the first call makes it 1, the value the czar and card lookups
     * expect for the first round.
     */
    public void plusRound() {
        roundCounter++;
        Log.v(GameLive3.TAG, "[plusRound] " + roundCounter);
    }

    /**
     * Gets the card for the current round at index roundCounter - 1 + initialStart, wrapped by
     * repeatedly subtracting the length. Example: 10 cards, roundCounter 3 and initialStart 12
     * give 14, which wraps to 4. initializeGame must have filled cardsOrder first.
     */
    public Single<Card> getRoundCard() {
        int number = roundCounter - 1 + initialStart;
        while (number >= cardsOrder.length) {
            number -= cardsOrder.length;
        }
        Log.v(GameLive3.TAG, "Card id: " + number);
        return contentLoad.getCardWithId(cardsOrder[number]);
    }

    /**
     * Uses the same index rule as getRoundCard, but takes the card directly from the content
     * loader instead of through a Single.
     */
    public Card getRoundCardNow() {
        int number = roundCounter - 1 + initialStart;
        while (number >= cardsOrder.length) {
            number -= cardsOrder.length;
        }
        Log.v(GameLive3.TAG, "Card id: " + number);
        return contentLoad.getCardWithIdNow(cardsOrder[number]);
    }


    /**
     * Emits the round's answers, through mutateToList, each time the additions node changes. When
     * the node does not exist it clears answers without emitting. The listener is removed on
     * dispose.
     */
    public Observable<List<HashMap<String, String>>> monitorAnswersOthers(String round) {
        Log.v(GameLive3.TAG, "[monitorAnswersOthers] roundKey: " + round);

        return Observable.create(emitter -> {
            DatabaseReference additions = mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("rounds").child(round).child("additions");
            ValueEventListener listener = additions.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    Log.v(GameLive3.TAG, "[monitorAnswersOthers] additions found");
                    if (dataSnapshot.exists()) {
                        GenericTypeIndicator<HashMap<String, RoundAnswer>> t = new GenericTypeIndicator<HashMap<String, RoundAnswer>>() {
                        };
                        HashMap<String, RoundAnswer> data = dataSnapshot.getValue(t);
                        Log.v(GameLive3.TAG, "[monitorAnswersOthers] additions found: " + dataSnapshot.toString());
                        emitter.onNext(mutateToList(data.values()));
                    } else {
                        answers.clear();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
            emitter.setCancellable(() -> additions.removeEventListener(listener));
        });
    }

    /**
     * Resolves with (winner id, winner name) once the round node holds a non-empty winner name;
     * the id falls back to NO_ID when it is absent. Both addPointToTheWinnerAndSendWinnerToDB and
     * markRoundWinnerAsNoOne write the name that ends this wait.
     */
    public Single<Pair<String, String>> waitForTheWinner(String round) {

        return Single.create(emitter -> {
            DatabaseReference roundRef = mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("rounds").child(round);
            winnerListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String winnerId = NO_ID;
                    if (dataSnapshot.hasChild(PLAYER_ID_WINNER)) {
                        winnerId = dataSnapshot.child(PLAYER_ID_WINNER).getValue(String.class);
                    }
                    if (dataSnapshot.hasChild(PLAYER_NAME_WINNER)) {
                        String winnerName = dataSnapshot.child(PLAYER_NAME_WINNER).getValue(String.class);
                        // An empty name keeps the listener attached and waiting for a later
                        // change.
                        if (!winnerName.equals("")) {
                            roundRef.removeEventListener(winnerListener);
                            emitter.onSuccess(new Pair<>(winnerId, winnerName));
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            ValueEventListener listener = roundRef.addValueEventListener(winnerListener);
            emitter.setCancellable(() -> roundRef.removeEventListener(listener));
        });

    }


    /**
     * Watches the users node, replacing gameUsers and the sorted czarIds on each change. It emits
     * (new count, a departed player) only when the count drops, e.g. going from 4 to 3 emits 3
     * with the player missing from the new values. A change in UserInRoom fields also counts as
     * missing for the removeAll comparison. Growth and same-size changes update the cache without
     * emitting.
     */
    public Observable<Pair<Integer, UserInRoom>> observeNumberOfPlayers() {
        return Observable.create(emitter -> {
            ValueEventListener listener = mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("users").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!dataSnapshot.exists()) return;
                    int sizeBefore = gameUsers.size();
                    GenericTypeIndicator<Map<String, UserInRoom>> t = new GenericTypeIndicator<Map<String, UserInRoom>>() {
                    };
                    Map<String, UserInRoom> usersNow = dataSnapshot.getValue(t);
                    int sizeNow = usersNow.size();
                    boolean goneMissing = sizeBefore > sizeNow;
                    List<UserInRoom> left = new ArrayList<>(gameUsers.values());
                    left.removeAll(usersNow.values());
                    gameUsers = usersNow;
                    czarIds = new ArrayList<>(gameUsers.keySet());
                    Collections.sort(czarIds);
                    if (goneMissing) {
                        emitter.onNext(new Pair<>(sizeNow, left.get(0)));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            emitter.setCancellable(() -> mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("users").removeEventListener(listener));
        });
    }

    /**
     * Adds the 50-coin entry fee back to the cached balance and writes it, reversing takeCoins.
     */
    public void giveBackCoins() {
        coinsAmount += 50;
        updateUserField("coins", coinsAmount);
    }

    /**
     * Reads users once and emits the trimmed names of cached players whose ids are no longer on
     * the server, joined with ", ", for example "Ann, Bo". It emits an empty string when none are
     * missing. The comparison uses the cached gameUsers, so the result depends on that map not
     * having been refreshed yet.
     */
    public Observable<String> getPlayersGone() {
        return Observable.create(emitter -> mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("users").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                StringBuilder stringBuilder = new StringBuilder();
                ArrayList<String> idsOnline = new ArrayList<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    idsOnline.add(snapshot.getValue(UserInRoom.class).id);
                }
                for (UserInRoom player : getPlayers()) {
                    if (!idsOnline.contains(player.id)) {
                        if (stringBuilder.length() == 0) {
                            stringBuilder.append(player.name.trim());
                        } else {
                            stringBuilder.append(", ");
                            stringBuilder.append(player.name.trim());
                        }
                    }
                }
                emitter.onNext(stringBuilder.toString());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        }));
    }

    /**
     * Removes one point from the cached player, whose key must be present in gameUsers.
     */
    public void minusOnePointPlayer(String keyOfThePlayer) {
        gameUsers.get(keyOfThePlayer).points--;
        // Stored, or the next users snapshot (a presence stamp) would bring the point back.
        mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("users").child(keyOfThePlayer).child("points").setValue(gameUsers.get(keyOfThePlayer).points);
    }

    /**
     * Appends the word as a numbered line, so "a" then "b" build "1. a\n2. b".
     */
    public void submitWordToAdditions(String word) {
        additionsCount++;
        if (additionsCount > 1) wordToAdditions.append("\n");
        wordToAdditions.append(additionsCount);
        wordToAdditions.append(". ");
        wordToAdditions.append(word);
    }

    /**
     * Returns true once exactly additions words have been collected.
     */
    public boolean hasReadyAdditions(Integer additions) {
        return additionsCount == additions;
    }

    /**
     * Returns the numbered text and starts a new empty one, so the next word is numbered 1 again.
     */
    public String getReadyAdditionsAndReset() {
        String joined = wordToAdditions.toString();
        wordToAdditions = new StringBuilder();
        additionsCount = 0;
        return joined;
    }

    /**
     * Marks the game finished and logs the finish event, unlike onDestroy, which only sets the
     * flag.
     */
    public void setGameFinished() {
        gameFinished = true;
        logGameFinished();
    }

    public boolean isGameFinished() {
        return gameFinished;
    }

    public void markTutorialShown() {
        tutorialPreferences.edit().putBoolean("TUTORIAL", true).apply();
    }

    /**
     * Returns the first player, in map iteration order, whose points exactly equal pointsToWin, or
     * null when no one has that score.
     */
    public UserInRoom checkWinner() {
        for (UserInRoom user : gameUsers.values()) {
            if (user.points == pointsToWin) return user;
        }
        return null;
    }

    /**
     * Runs a transaction on the whole game node. When only one player remains it deletes the game.
     * Otherwise it removes this player's id from users and deletes this player's addition from the
     * last round. It completes only when the transaction commits.
     */
    public Completable ejectOrRemove() {
        return Completable.create(emitter -> {
            Log.v(GameLive3.TAG, "ejectOrRemove: " + getGameKey());
            mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).runTransaction(new Transaction.Handler() {
                @NonNull
                @Override
                public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                    Game game = mutableData.getValue(Game.class);
                    // A missing game or users map skips player removal but still reaches the
                    // rounds step.
                    if (game == null || game.users == null) {
                    } else {
                        // The last player removes the whole game
                        if (game.users.size() == 1) {
                            mutableData.setValue(null);
                            return Transaction.success(mutableData);
                        }
                        Log.v(GameLive3.TAG, "BeforeDeleting: " + game.users);

                        game.users.remove(id);
                        Log.v(GameLive3.TAG, "AfterDeleting: " + game.users);
                        mutableData.child("users").setValue(game.users);
                    }
                    if (game == null || game.rounds == null) {
                    } else {
                        // Rounds map to a list, so the last index is the newest round.
                        int lastRound = game.rounds.size() - 1;
                        HashMap<String, RoundAnswer> lastAdditions = game.rounds.get(lastRound).additions;
                        if (lastAdditions != null && lastAdditions.containsKey(id)) {
                            mutableData.child("rounds").child(String.valueOf(lastRound)).child("additions").child(id).setValue(null);
                        }
                    }
                    return Transaction.success(mutableData);

                }

                @Override
                public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {
                    if (committed) {
                        Log.v("GameLiveRepository", "GameDeleted " + committed);
                        emitter.onComplete();
                    }
                }
            });
        });
    }

    public void setGameStopped() {
        gameStopped = true;
    }

    /**
     * Starts this player's side of a restart; monitorStatusesUntillAllPlayAgainOrGone waits for
     * the others.
     */
    public void setMyStatusToPlayAgain() {
        mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("users").child(id).child("status").setValue("PLAY_AGAIN");
    }

    /**
     * Watches users until there is a decision. When every user has PLAY_AGAIN, it succeeds with
     * true if at least three users are left and false otherwise. It succeeds with false when the
     * users node is gone. Mixed statuses keep it waiting. Being a Single, only the first result
     * counts, and the listener is removed on dispose.
     */
    public Single<Pair<Boolean, DataSnapshot>> monitorStatusesUntillAllPlayAgainOrGone() {

        return Single.create(emitter -> {
            ValueEventListener listener = mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("users").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()) {
                        if (allUserStatusesPlayAgain(dataSnapshot)) {
                            if (dataSnapshot.getChildrenCount() >= 3)
                                emitter.onSuccess(new Pair<>(true, dataSnapshot));
                            else emitter.onSuccess(new Pair<>(false, dataSnapshot));
                        }
                    } else {
                        emitter.onSuccess(new Pair<>(false, dataSnapshot));
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    emitter.onError(databaseError.toException());
                }
            });
            emitter.setCancellable(() -> mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("users").removeEventListener(listener));
        });

    }

    /**
     * Returns false at the first user with no status or a status other than PLAY_AGAIN. With no
     * children the loop does not run and the result is true.
     */
    final boolean allUserStatusesPlayAgain(DataSnapshot dataSnapshot) {
        for (DataSnapshot user : dataSnapshot.getChildren()) {
            if (user == null || !user.hasChild("status")) return false;
            String status = user.child("status").getValue(String.class);
            if (!status.equals("PLAY_AGAIN")) return false;
        }
        return true;
    }

    public void logRestartTheGame() {
        if (gameWithFriends) {
            Utills.logToAnalytics("restartWithFriends", mFirebaseAnalytics);
        } else {
            Utills.logToAnalytics("restartWithLivePlayers", mFirebaseAnalytics);
        }
    }

    /**
     * Starts removing power_ups without waiting on it, then removes rounds. It completes once the
     * rounds removal finishes, whether that removal succeeded or failed.
     */
    public Completable removeRounds() {
        // The restarted game would otherwise replay the old -1s (monitorMinusOne) and store them.
        mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("power_ups").removeValue();
        return Completable.create(emitter -> mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("rounds").removeValue().addOnCompleteListener(task -> {
            emitter.onComplete();
        }));
    }

    /**
     * The user list is taken from the snapshot before the Completable is built. On subscribe, each
     * user is set to JOINED with 0 points, and the whole users node is replaced by a map keyed by
     * each user's id. It completes after the write whether or not that write succeeded.
     */
    public Completable markEveryonesStatusToJoined(DataSnapshot dataSnapshot) {
        List<UserInRoom> userInRooms = new ArrayList<>();
        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
            userInRooms.add(snapshot.getValue(UserInRoom.class));
        }
        return Completable.create(emitter -> {
            for (int i = 0; i < dataSnapshot.getChildrenCount(); i++) {
                userInRooms.get(i).status = "JOINED";
                userInRooms.get(i).points = 0;
            }
            mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("users").setValue(transformToMap(userInRooms)).addOnCompleteListener(task -> {
                emitter.onComplete();
            });
        });
    }

    /**
     * Keys the map by each user's id; with duplicate ids the later user replaces the earlier one.
     */
    private Map<String, UserInRoom> transformToMap(List<UserInRoom> userInRooms) {
        Map<String, UserInRoom> map = new HashMap<>();
        for (UserInRoom user : userInRooms) {
            map.put(user.id, user);
        }
        return map;
    }

    /**
     * Deletes the whole game node at once, outside any transaction.
     */
    public void removeGame() {
        mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).removeValue();
    }

    public boolean shouldShowCloseButton() {
        return showCloseButton;
    }

    public HashMap<String, String> getDeckIcons() {
        return contentLoad.getDeckIcons();
    }

    public int getRoundCount() {
        return roundCounter;
    }

    /**
     * Reads the "take_coins" Remote Config flag, which requires setUpRemoteConfig to have created
     * the instance.
     */
    public boolean getTakenCoins() {
        return mFirebaseRemoteConfig.getBoolean("take_coins");
    }

    public void logGameFinished() {
        if (gameWithFriends) {
            Utills.logToAnalytics("GameWithFriendsFinished", mFirebaseAnalytics);
        } else {
            Utills.logToAnalytics("GameLiveFinished", mFirebaseAnalytics);
        }
    }

    public void logGameExit() {
        if (gameWithFriends) {
            submitToAnalytics("GameExitedFriends");
        } else {
            submitToAnalytics("GameExitedLive");
        }
    }

    public HashMap<String, Object> getMoPubLocalExtras() {
        return contentLoad.getMoPubLocalExtras();

    }

    /**
     * Resets currentPlayer to 0 when it falls out of range after players leave. For example, with
     * 2 players left, index 2 becomes 0.
     */
    public void updatePlayerNumber(int newNumberOfPlayers) {
        if (currentPlayer >= newNumberOfPlayers) currentPlayer = 0;
    }

    public boolean gameWithFriends() {
        return gameWithFriends;
    }

    /**
     * Reports whether the given player is this round's czar, using the same index rule as
     * getCurrentPlayerName.
     */
    public boolean playerOneEqualsTo(UserInRoom players) {
        return gameUsers.get(czarIds.get((roundCounter - 1) % gameUsers.size())).id.equals(players.id);
    }

    public boolean isGameStopped() {
        return gameStopped;
    }

    /**
     * Returns the position of this player's id in the sorted czarIds, or -1 when the id is not
     * there.
     */
    public int getMyPosition() {
        int count = 0;
        for (String czarId : czarIds) {
            if (czarId.equals(id)) return count;
            count++;
        }
        return -1;
    }


    /**
     * Writes a server timestamp to this player's presence field every 15 seconds, the first time
     * immediately. The write happens in doOnNext, so it only runs while the stream is subscribed.
     */
    public Observable<Long> maintainPresence() {
        return Observable.interval(0, 15, TimeUnit.SECONDS).doOnNext(x -> {
            Log.v("Presence", "Maintained");
            mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("users").child(id).child("presence").setValue(ServerValue.TIMESTAMP);
        });
    }

    /**
     * Emits the client's connection state from the database's .info/connected path on every
     * change, and removes the listener on dispose.
     */
    public Observable<Boolean> monitorInternetConnection() {
        return Observable.create(emitter -> {
            ValueEventListener listener = mFirebaseDatabase.getReference(".info/connected").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    boolean connected = dataSnapshot.getValue(Boolean.class);
                    emitter.onNext(connected);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
            emitter.setCancellable(() -> mFirebaseDatabase.getReference(".info/connected").removeEventListener(listener));
        });
    }


    /**
     * After a 1-second wait, reads this player's user entry once. It returns true when the entry
     * is absent, which means the player has been removed from the game.
     */
    public Single<Boolean> isUserDeleted() {
        return Single.timer(1, TimeUnit.SECONDS).flatMap(tick -> Single.create(emitter -> {
            mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("users").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    Log.v("Snapshot", dataSnapshot.toString());
                    Log.v("SnapshotExist", String.valueOf(!dataSnapshot.exists()));
                    if (!dataSnapshot.exists()) {
                        emitter.onSuccess(true);
                    } else {
                        emitter.onSuccess(false);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    emitter.onError(databaseError.toException());
                }
            });
        }));
    }


    /**
     * Reads rounds as a list and sets roundCounter to the last index, reporting whether that
     * changed the counter. It then recomputes currentPlayer and answers from that round. Example:
     * a list of size 5 gives roundCounter 4, and with 3 players currentPlayer 0. It errors with
     * "GameIsRemoved" when there are no rounds.
     */
    public Single<Pair<Round, Boolean>> findLatestRoundUpdateRoundCounter() {
        return Single.create(emitter -> mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("rounds").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    GenericTypeIndicator<List<Round>> t = new GenericTypeIndicator<List<Round>>() {
                    };
                    List<Round> rounds = dataSnapshot.getValue(t);
                    Log.v(GameLive3.TAG, "[findLatestRoundUpdateRoundCounter] roundCount: " + (rounds.size() - 1) + " roundCounter: " + roundCounter);
                    boolean changed = !(roundCounter == rounds.size() - 1);
                    roundCounter = rounds.size() - 1;
                    Round round = rounds.get(rounds.size() - 1);
                    currentPlayer = (roundCounter - 1) % gameUsers.size();
                    answers = GameLive3.mutate(round.additions);
                    emitter.onSuccess(new Pair<>(round, changed));
                } else {
                    emitter.onError(new IllegalStateException("GameIsRemoved"));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                emitter.onError(databaseError.toException());
            }
        }));
    }


    public String getUserId() {
        return id;
    }

    /**
     * Delegates to the reconnection calculation, so both names share one result.
     */
    public int updateSecondsRemaining(Round round) {
        return updateSecondsRemainingAfterReconnection(round);
    }

    /**
     * Recomputes secondsRemaining from the server-stamped round start. It returns SUBMITTED when
     * the round time has passed or when everyone but the czar has answered, and STILL_SUBMITTING
     * otherwise.
     */
    public int updateSecondsRemainingAfterReconnection(Round round) {
        long currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        if (!(round.round_started + (getSpeedSeconds() * 1000) > currentTime) || (round.additions != null && round.additions.size() == getNumberOfPlayers() - 1)) {
            if (round.additions != null && round.additions.size() == getNumberOfPlayers() - 1) {
                // When everyone but the czar has answered, time is counted from the latest
                // submission. With speed 30, last answer at start+20s and now start+25s, the
                // result is (30000 - 5000) / 1000 = 25.
                long lastSubmitted = 0;
                for (Map.Entry<String, RoundAnswer> entry : round.additions.entrySet()) {
                    RoundAnswer answer = entry.getValue();
                    if (answer.timestamp > lastSubmitted) {
                        lastSubmitted = answer.timestamp;
                    }
                }
                secondsRemaining = (int) ((getSpeedSeconds() * 1000 - (currentTime - lastSubmitted))) / 1000;
                Log.v("@State", "submitted earlier " + secondsRemaining);
            } else {
                // Once the round time is up, time is counted from the round's end. With speed 30
                // and now start+40s, roundTime is start+30s, so (30000 - 10000) / 1000 = 20.
                long roundTime = round.round_started + (getSpeedSeconds() * 1000);
                secondsRemaining = (int) ((getSpeedSeconds() * 1000 - (currentTime - roundTime)) / 1000);
            }
            Log.v("@State", "Submitted");
            return SUBMITTED;
        } else {
            // Example: speed 30 and now 12.5 seconds after the start gives 30 - 12 - 1 = 17.
            secondsRemaining = (int) (getSpeedSeconds() - ((currentTime - round.round_started) / 1000)) - 1;
            Log.v("@State", "Still submitting: " + secondsRemaining);
            return STILL_SUBMITTING;
        }
    }

    /**
     * Writes NO_ID and "No one" in a transaction, only when the round exists and has no winner
     * yet. It aborts otherwise, so a winner another client has already written is never replaced.
     */
    public void markRoundWinnerAsNoOne(String round) {

        mFirebaseDatabase.getReference(Constants.GameConst.GAMES).child(getGameKey()).child("rounds").child(round).runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    return Transaction.abort();
                }
                Round roundLocal = mutableData.getValue(Round.class);
                if (roundLocal.player_name_winner == null || roundLocal.player_id_winner == null) {
                    roundLocal.player_id_winner = NO_ID;
                    roundLocal.player_name_winner = "No one";
                    mutableData.setValue(roundLocal);
                    return Transaction.success(mutableData);
                } else {
                    return Transaction.abort();
                }
            }

            @Override
            public void onComplete(@Nullable DatabaseError databaseError, boolean b, @Nullable DataSnapshot dataSnapshot) {

            }
        });
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public void resetAnswers() {
        answers.clear();
    }

    /**
     * Uses the same czar index as getCurrentPlayerName and compares that id with this player's id.
     */
    public boolean isCurrentUserCzar() {
        return czarIds.get((roundCounter - 1) % gameUsers.size()).equals(id);
    }

    /**
     * Removes every answer whose "ID" equals the user's id, using the iterator so removal during
     * traversal is allowed.
     */
    public void removeAnswerFromUser(UserInRoom user) {
        Iterator<HashMap<String, String>> iterator = answers.iterator();
        while (iterator.hasNext()) {
            HashMap<String, String> answer = iterator.next();
            if (answer.containsKey("ID") && answer.get("ID").equals(user.id)) iterator.remove();
        }
    }
}
