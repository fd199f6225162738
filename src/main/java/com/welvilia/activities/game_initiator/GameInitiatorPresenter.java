/*
 * Runs the waiting room before a live game. After initialize stores the round settings and user,
 * onCreate loads the bot list, watches for a game id to join and tracks connectivity, adding the
 * user to the room while connected. Each change in the room's player count is shown, and while
 * fewer than three players are present a wait timer is armed. When it fires, the user leaves the
 * room and bots are shown joining one by one at random intervals. Online subscriptions live in
 * onlineDisposable and bot timers in addBots, and onStop clears both.
 */
package com.welvilia.activities.game_initiator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welvilia.Utills;
import com.welvilia.activities.game_initiator.view.GameInitiatorActivity;
import com.welvilia.app.repository.Repository;
import com.welvilia.model.UserInRoom;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class GameInitiatorPresenter implements GameInitiatorContract.Presenter {
    private final Repository repository;
    private final GameInitiatorRepository gameInitiatorRepository;
    /**
     * Holds the pending wait timer or the chain of bot timers; clearing it cancels every bot still
     * to come, and new timers can still be added afterwards.
     */
    private CompositeDisposable addBots;
    private GameInitiatorContract.View view;
    private String TAG = "GameInitiatorPresenter";
    private boolean online = true;
    private int secondsPerRound;
    private int pointsToWin;
    private String myId;
    private CompositeDisposable onlineDisposable;
    private UserInRoom myUser;
    /**
     * Size of the last list sent to the view; emissions of the same size are dropped, so a swap of
     * players that keeps the count is not redisplayed.
     */
    private int previousUserCount = 0;
    /**
     * Set on disconnect so that the first player-list emission after reconnecting re-arms the bot
     * timer even when the count has not changed.
     */
    private boolean botsAddingStoppedDueToDisconnect = false;
    private Disposable presenceMaintenance;

    @Inject
    public GameInitiatorPresenter(GameInitiatorActivity view, Repository repository, GameInitiatorRepository gameInitiatorRepository) {
        this.view = view;
        this.repository = repository;
        this.gameInitiatorRepository = gameInitiatorRepository;
        onlineDisposable = new CompositeDisposable();
        addBots = new CompositeDisposable();
    }

    /**
     * initialize must run before this, because myId, pointsToWin and secondsPerRound are read
     * here.
     */
    @Override
    public void onCreate(Context context) {
        view.initialize();
        online = true;
        // retry(2) allows up to three attempts; the player-list subscription built from the bots
        // goes into the same composite, so onStop ends it too.
        onlineDisposable.add(
        repository.getAllBots()
                .retry(2)
                .subscribe(bots -> onlineDisposable.add(displayRoomPlayers(bots)),
                        throwable -> {
                            Crashlytics.log("BotsNotFound");
                            Crashlytics.logException(throwable);
                        })
        );

        // A game id means a match was found: startLiveGame opens the game and finishes this
        // activity.
        onlineDisposable.add(repository.observeGameIdToJoin(myId)
                .subscribeOn(Schedulers.io())
                .subscribe(gameIdToJoin -> gameInitiatorRepository.startLiveGame(gameIdToJoin),
                        Crashlytics::logException
        ));

        onlineDisposable.add(repository.monitorDisconnect(myId, context)
                .subscribe(connected -> {
                    Log.v("Connection", String.valueOf(connected));
                    if (connected) {
                        onlineDisposable.add(addMeToTheRoomAndMaintainPresence(context));
                        view.displayInternetConnectionError(false);
                    } else {
                        // Losing the connection cancels bot timers and presence upkeep; the flag
                        // lets the player-list stream restart the bot timer once data flows again.
                        botsAddingStoppedDueToDisconnect = true;
                        stopAddingBots();
                        if (presenceMaintenance != null) {
                            Log.v("Presence", "Dispose");
                            presenceMaintenance.dispose();
                        }
                        view.displayInternetConnectionError(true);
                    }
                }));
    }

    @NonNull
    private Disposable addMeToTheRoomAndMaintainPresence(Context context) {
        // retry(3) allows up to four addMe attempts in all. Each success replaces
        // presenceMaintenance.
        return repository.addMe(Utills.getUserName(), FirebaseInstanceId.getInstance().getToken(),
                Utills.getMyId(context), Utills.getMyProfilePicture(context), context, pointsToWin, secondsPerRound)
                .retry(3)
                .subscribe(() -> {
                    Log.v(TAG, "addedMeToTheRoom");
                    presenceMaintenance = repository
                            .maintainPresence(pointsToWin, secondsPerRound, myId);
                }, Crashlytics::logException);
    }

    @SuppressLint("CheckResult")
    @Override
    public Disposable displayRoomPlayers(List<UserInRoom> bots) {
        return repository.getPlayersInRoom(pointsToWin,
                secondsPerRound)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(list -> {
                    // This check runs before the count filter, so it sees every emission; after a
                    // reconnect it re-arms the timer even if the count matches previousUserCount.
                    if (botsAddingStoppedDueToDisconnect && gameInitiatorRepository.shouldAddBots()) {
                        botsAddingStoppedDueToDisconnect = false;
                        addBotsSetup(bots,
                                list);
                    }
                })
                .filter(userInRooms -> userInRooms.size()!=previousUserCount)
                .subscribe(users -> {
                    // Example: with previousUserCount at 2, a new list of 2 was dropped by the
                    // filter; a list of 3 reaches here, is shown, and addBotsSetup cancels the
                    // wait timer.
                    previousUserCount = users.size();
                    Log.v(TAG, "displayPlayers");
                    view.displayPlayers(users, online);
                    if (gameInitiatorRepository.shouldAddBots()) {
                        addBotsSetup(bots, users);
                    }
                }, Crashlytics::logException);
    }

    public void addBotsSetup(List<UserInRoom> bots, List<UserInRoom> users) {
        // Clearing first keeps at most one wait timer pending: 2 players restart it from zero,
        // while 3 or more only cancel it.
        if(users.size() < 3){
            addBots.clear();
            addBots.add(initiateWaitingToAddBots(bots));
        }else{
            addBots.clear();
        }
    }

    @NonNull
    private Disposable initiateWaitingToAddBots(List<UserInRoom> bots) {
        Log.v(TAG, "initiateWaitingForBots");
        // The view's wait time in seconds feeds a timer; the two-argument subscriber calls
        // startAddingBots whether the timer ends or loading the wait time fails.
        return view.loadBotWaitTime()
                .flatMap(waitSeconds -> Single.timer(waitSeconds, TimeUnit.SECONDS))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((aLong, throwable) -> startAddingBots(myUser, bots));
    }

    @Override
    public void onStop() {
        // goOffline calls ejectMe and clears the online subscriptions; stopAddingBots then cancels
        // any bot timer.
        goOffline();
        stopAddingBots();
    }

    private void goOffline() {
        Log.v(TAG, "goOffline");
        repository.ejectMe(myId, pointsToWin, secondsPerRound);
        online = false;
        // Unlike dispose, clear leaves the composite usable, so a later onCreate can add new
        // subscriptions to it.
        onlineDisposable.clear();
        if (presenceMaintenance != null) {
            presenceMaintenance.dispose();
        }
    }

    private void stopAddingBots() {
        Log.v(TAG, "stopAddingBots");
        addBots.clear();
    }

    @Override
    public void initialize(int secondsPerRound, int pointsToWin, String myId, UserInRoom myUser) {
        this.secondsPerRound = secondsPerRound;
        this.pointsToWin = pointsToWin;
        this.myId = myId;
        this.myUser = myUser;
    }

    @Override
    public void startAddingBots(UserInRoom myUser, List<UserInRoom> bots) {
        Log.v(TAG, "startAddingBots");
        // Leaving the room first stops the player-list and connectivity streams and sets online to
        // false, so the bot list shown from here on is passed with online false.
        goOffline();
        // The chosen list is rebuilt with the user first, so its size counts the user plus every
        // bot added.
        gameInitiatorRepository.clearBots();
        gameInitiatorRepository.insertUser(myUser);
        view.displayPlayers(gameInitiatorRepository.getBotsChosen(), online);
        addBots.add(addBot(bots));
    }

    @NonNull
    private Disposable addBot(List<UserInRoom> bots) {
        return gameInitiatorRepository.waitForRandomPeriodOfTime()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    // Takes a bot index not used before and appends that bot; each tick schedules
                    // the next, so bots arrive one at a time, 5 to 14 seconds apart.
                    int uncontainedIndex = gameInitiatorRepository.getUncontainedIndex(bots);
                    gameInitiatorRepository.addToChosenBots(uncontainedIndex, bots);
                    Log.v(TAG, "addBot");
                    view.displayPlayers(gameInitiatorRepository.getBotsChosen(), online);
                    // keep adding bots until the room holds six players
                    if(gameInitiatorRepository.getBotsChosen().size()!=6){
                        // Six entries means the user plus five bots; each new timer goes into
                        // addBots, so stopAddingBots or onStop still cancels it.
                        addBots.add(addBot(bots));
                    }
                });
    }

}
