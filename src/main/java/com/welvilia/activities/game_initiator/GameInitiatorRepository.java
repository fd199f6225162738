/*
 * Keeps the bot-filling state of one activity: botsChosen is the list shown while bots join, and
 * botsFound records the bot indices already picked. It also reads the activity's intent to decide
 * on bots and starts the live game.
 */
package com.welvilia.activities.game_initiator;

import android.app.Activity;

import com.welvilia.activities.playthegamelive3.GameLive3;
import com.welvilia.model.UserInRoom;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class GameInitiatorRepository {
    public static final String NO_BOTS = "no_bots";
    private ArrayList<UserInRoom> botsChosen = new ArrayList<>();
    private Activity activity;
    /**
     * clearBots does not empty this list, so an index picked once stays excluded for the lifetime
     * of this instance.
     */
    private List<Integer> botsFound = new ArrayList<>();

    @Inject
    public GameInitiatorRepository(Activity activity) {
        this.activity = activity;
    }

    public void insertUser(UserInRoom userInRoom) {
        botsChosen.add(userInRoom);
    }

    public void clearBots() {
        botsChosen.clear();
    }

    public ArrayList<UserInRoom> getBotsChosen() {
        return botsChosen;
    }

    public Observable<Long> waitForRandomPeriodOfTime() {
        // 5 + nextInt(10) gives a whole-second delay from 5 to 14.
        return Observable.timer(5+new Random().nextInt(10), TimeUnit.SECONDS);
    }

    // picks a random index that has not been picked before
    public int getUncontainedIndex(List<UserInRoom> bots) {
        int index;
        Random random = new Random();
        index = random.nextInt(bots.size());

        // Redraws until it hits an index missing from botsFound, so the loop ends only when bots
        // holds such an index.
        while (botsFound.contains(index)) {
            index = random.nextInt(bots.size());
        }

        botsFound.add(index);

        return index;
    }

    public void addToChosenBots(int index, List<UserInRoom> bots) {
        botsChosen.add(bots.get(index));
    }

    public boolean shouldAddBots() {
        // Bots are added unless the intent carries the NO_BOTS extra, whatever its value.
        return !activity.getIntent().hasExtra(NO_BOTS);
    }


    public void startLiveGame(String gameId) {
        GameLive3.start(activity, gameId, "live");
        // The activity finishes right after starting the game, so this screen closes.
        activity.finish();
    }
}
