/*
 * Runs the waiting screen before a match: it reads the round settings from the launching intent,
 * hands them to the injected presenter, and then reacts as the presenter reports who has joined.
 * Once enough players are present it runs a per-second countdown; when that ends offline it starts
 * the game with the current players after a one-second pause and closes itself. All timers live in
 * one CompositeDisposable that is cleared when the countdown restarts or stops and in onStop. It
 * also fetches a bot wait time from remote config on request and caches it in a field.
 */
package com.welvilia.activities.game_initiator.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.activities.game_initiator.GameInitiatorContract;
import com.welvilia.activities.playthegame.Game;
import com.welvilia.model.UserInRoom;

import dagger.android.AndroidInjection;
import dagger.android.support.DaggerAppCompatActivity;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class GameInitiatorActivity extends DaggerAppCompatActivity implements
        GameInitiatorContract.View {

    @BindView(R.id.joined_friends)
    ListView joinedFriends;
    @BindView(R.id.progress_bar_waiting)
    ProgressBar progress;
    @BindView(R.id.text_waiting)
    TextView progressText;
    @BindView(R.id.countdown)
    TextView countdown;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.x)
    ImageButton x;
    @BindView(R.id.winner_gets_coins)
    TextView winnerGets;

    private PlayersAdapter adapter;
    private CompositeDisposable disposable;
    /**
     * Round length from the intent, passed on as the time to serve; it is not the countdown
     * length.
     */
    private int seconds;
    private int pointsToWin;
    private int counterSeconds;
    /**
     * Last fetched bot wait time; zero means nothing has been cached yet.
     */
    private long botWaitTime;
    @Inject
    GameInitiatorContract.Presenter presenter;

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v("GameInitiator", "OnCreate");

        setContentView(R.layout.activity_play);
        ButterKnife.bind(this);

        AndroidInjection.inject(this);

        disposable = new CompositeDisposable();

        // Missing extras fall back to 0 seconds and 5 points.
        seconds = getIntent().getIntExtra("seconds", 0);
        pointsToWin = getIntent().getIntExtra("pointsToWin", 5);
        String myId = Utills.getMyId(this);

        // The prize is ten coins per point plus fifty, so the default of 5 points shows 100.
        String winner = getString(R.string.winner_gets) + " " + (pointsToWin * 10 + 50);
        winnerGets.setText(winner);

        UserInRoom userInRoom = Utills.getMyUserInRoom(this);
        // The presenter is used here, so injection must already have happened above.
        presenter.initialize(seconds, pointsToWin, myId, userInRoom);

        presenter.onCreate(this);

        logClickedPlay();
    }

    @Override
    public void displayPlayers(ArrayList<UserInRoom> userInRooms, boolean online) {
        // Three or more players start a countdown of 10 seconds, or 5 when six have joined; fewer
        // players cancel any countdown. Every call restarts the countdown from its full length.
        if (userInRooms.size() >= 3) {
            int seconds;
            if (userInRooms.size() == 6) {
                seconds = 5;
            } else {
                seconds = 10;
            }
            startCountdown(seconds, userInRooms, this.seconds, pointsToWin, online);
        } else {
            stopCountdown();
        }
        // The adapter is built once; later calls only swap its data.
        if (adapter != null) {
            adapter.swapData(userInRooms);
        } else {
            adapter = new PlayersAdapter(this, userInRooms);
            joinedFriends.setAdapter(adapter);
        }
    }

    @Override
    public void initialize() {
        title.setText(R.string.play);
        x.setOnClickListener(view -> finish());
        showToast(R.string.please_wait);
    }

    @Override
    public void showToast(int toastMessage) {
        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.onStop();
        // Clear rather than dispose keeps the composite usable if a countdown starts again after
        // the screen comes back.
        disposable.clear();
    }

    private void startCountdown(int seconds, ArrayList<UserInRoom> userInRooms, int timeToServe, int pointsToWin, boolean online) {
        countdown.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        counterSeconds = seconds;
        // Drops any earlier countdown or pending game start before the new one is subscribed.
        disposable.clear();
        disposable.add(countdownTime(userInRooms, timeToServe, pointsToWin, online));
    }

    private Disposable countdownTime(ArrayList<UserInRoom> userInRooms, int timeToServe, int pointsToWin, boolean online) {
        // Emits counterSeconds values one second apart, the first at once: for 10 the label reads
        // 10 down to 1 over nine seconds, leaving counterSeconds at 0, and then the stream
        // completes.
        return Observable.intervalRange(0, counterSeconds, 0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext((time) -> tick())
                .doOnComplete(() -> {
                    // Only an offline lobby starts the game from here; online, completion does
                    // nothing.
                    if (!online) {
                        Log.v("@Online", String.valueOf(online));
                        startGameBots(userInRooms, timeToServe, pointsToWin);
                    }
                }).subscribe();
    }

    private void tick() {
        if (counterSeconds >= 0) {
            countdown.setText(getString(R.string.game_starting) + " " + counterSeconds);
            counterSeconds--;
        } else {
            stopCountdown();
        }
    }

    @SuppressLint("CheckResult")
    private void startGameBots(ArrayList<UserInRoom> userInRooms, int timeToServe, int pointsToWin) {
        progress.setVisibility(View.INVISIBLE);
        progressText.setVisibility(View.INVISIBLE);
        Toast.makeText(this, getString(R.string.game_starting), Toast.LENGTH_SHORT).show();
        // The one-second delay is held in the composite, so stopCountdown or onStop before it
        // fires keeps the game from starting.
        disposable.add(Single.timer(1, TimeUnit.SECONDS).subscribe((l, t) -> {
            Game.start(this, userInRooms, timeToServe, pointsToWin);
            finish();
        }));
    }

    private void stopCountdown() {
        counterSeconds = 0;
        countdown.setVisibility(View.INVISIBLE);
        disposable.clear();
    }

    private void logClickedPlay() {
        FirebaseAnalytics.getInstance(this).logEvent("ClickedPlay", new Bundle());
    }

    @Override
    public Single<Long> loadBotWaitTime() {
        // Emits the bot wait time read from remote config under bot_wait_new and caches it in
        // botWaitTime on success; a failed fetch errors the Single.
        return Single.create((emitter) -> {
            // A cached value is emitted at once. The fetch below still runs, but a second
            // onSuccess or a failure on the same emitter is ignored.
            if (botWaitTime != 0) emitter.onSuccess(botWaitTime);
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaults(R.xml.remote_config_defaults);

            // Fetched values count as fresh for an hour; developer mode sets this to 0 so every
            // call goes to the server.
            long cacheExpiration = 3600;
            if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                cacheExpiration = 0;
            }

            // The listener is registered against this activity, so it is removed when the activity
            // stops.
            remoteConfig.fetch(cacheExpiration)
                    .addOnCompleteListener(this, task -> {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                            botWaitTime = remoteConfig.getLong("bot_wait_new");
                            emitter.onSuccess(botWaitTime);
                        } else {
                            // tryOnError does not raise an undeliverable error when the emitter
                            // already succeeded from the cache or was disposed.
                            emitter.tryOnError(task.getException());
                        }

                    });
        });
    }

    @Override
    public void displayInternetConnectionError(boolean lostConnection) {
        // True shows the reconnect message; false restores the waiting text.
        if (lostConnection) {
            progressText.setText(R.string.connection_lost_reconnect);
        } else {
            progressText.setText(R.string.waiting_for_other_players);
        }
    }


}
