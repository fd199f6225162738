/*
 * Keeps the state of one bot game on the device and links it to Firebase. The player list comes
 * from the launching intent. Coins, wins and power-up counts are written to the player's document
 * in the users collection, and the power-up counts are mirrored in SharedPreferences. A round
 * starts with setUpRound, which clears the answers and creates fresh lists and a new Handler.
 * Next, one of the bot setup methods draws delays and words, and its matching observable posts bot
 * answers on that Handler into the shared answers list. getWinner, addPointToTheWinner,
 * checkIfWinnerExist and plusOneCurrentPlayer then score the round and pass the chooser role on.
 */
package com.welvilia.activities.playthegame.mvp;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.app.App;
import com.welvilia.app.repository.ContentLoadImpl;
import com.welvilia.model.UserInRoom;

import io.branch.referral.Branch;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class GameRepository {

    public static final String TAG = "GameRepository";
    public static final String USERS = "users";
    private final List<UserInRoom> gameUsers;
    private final FirebaseAnalytics analytics;
    private final FirebaseAuth auth;
    /**
     * This default is replaced by the odds_of_winning remote value. getWinner lets the player's
     * valid answer win when random.nextInt(oddsOfWinning) is above 8, so with 24 that is 15 of 24
     * draws (9 to 23).
     */
    int oddsOfWinning = 24;
    int interstitialAtRounds = 2;
    FirebaseRemoteConfig remoteConfig;
    FirebaseFirestore firestore;
    /**
     * Passed to ContentLoadImpl when answers or refreshed cards are requested. It starts at 2 and
     * is replaced by the last_deck_cards remote value.
     */
    int numberOfCardsFromTheLastDeckBought;
    boolean showCloseButton = true;
    /**
     * -1 means no Firestore snapshot has arrived yet, which lets CoinsSnapshotListener tell the
     * first load from later updates.
     */
    int coinsAmount = -1;
    String id;
    private Activity activity;
    private List<String> wordsSuggestedForCard;
    private List<HashMap<String, String>> answers;
    private ContentLoadImpl contentLoad;
    /**
     * 1-based position in gameUsers of the player whose turn it is; getCurrentPlayerName reads
     * index currentPlayer - 1.
     */
    private int currentPlayer;
    private Random random;
    private Handler handler;
    /**
     * speedSecondsIntent and pointsToWin use -1 for not yet read from the intent; their getters
     * fill them on the first call.
     */
    private int speedSecondsIntent = -1;
    private boolean submitted = false;
    private boolean reported = false;
    private int pointsToWin = -1;
    private List<Integer> randomBotTimes;
    private int randomBotTime;
    private String userName;
    private int numberOfPlayers = -1;
    private int secondsRemaining;
    private int inventory1;
    private int inventoryRefresher;
    private SharedPreferences inventoryPreferences;
    private SharedPreferences rateUsPrefs;

    /**
     * random and inventoryPreferences must be assigned before initializeGameData, which uses both.
     * The intent must carry a "users" parcelable list, because its size is taken at once.
     * numberOfPlayers counts every entry, including the first, which the bot methods never answer
     * for.
     */
    public GameRepository(Activity activity) {
        this.activity = activity;
        firestore = FirebaseFirestore.getInstance();
        analytics = FirebaseAnalytics.getInstance(activity);
        numberOfCardsFromTheLastDeckBought = 2;
        auth = FirebaseAuth.getInstance();
        id = Utills.getMyId(activity);
        userName = Utills.getUserName(auth);
        random = new Random();
        inventoryPreferences = activity.getSharedPreferences("INVENTORY", Activity.MODE_PRIVATE);
        rateUsPrefs = activity.getSharedPreferences("RATE_US", Activity.MODE_PRIVATE);
        initializeGameData();
        contentLoad = new ContentLoadImpl(activity, true);
        this.gameUsers = activity.getIntent().getParcelableArrayListExtra("users");
        numberOfPlayers = gameUsers.size();
    }

    /**
     * Defaults to 1 when the intent has no pointsToWin extra. addWinCoins reads the field
     * directly, so it sees the intent value only after this getter has run once.
     */
    public int getPointsToWin() {
        if (pointsToWin == -1) {
            pointsToWin = activity.getIntent().getIntExtra("pointsToWin", 1);
        }
        return pointsToWin;
    }

    /**
     * Charges the 50-coin fee. The local balance is lowered first and then written to Firestore
     * without waiting for the result.
     */
    public void takeCoins() {
        coinsAmount -= 50;
        firestore.collection(USERS).document(id).update("coins", coinsAmount);
    }

    /**
     * Each subscription registers its own snapshot listener on the player's document, and
     * setCancellable removes that registration when the subscriber disposes.
     */
    public Observable<Integer> observeCoinsAmount() {
        return Observable.create(emitter -> emitter.setCancellable(firestore.collection(USERS).document(id)
                .addSnapshotListener(new CoinsSnapshotListener(this, emitter))::remove));
    }

    public void submitToAnalyticsGameStarted() {
        analytics.logEvent("GameStartedBots", new Bundle());
    }

    /**
     * Round length, 45 seconds when the intent has no seconds extra; it also bounds the bot delays
     * and both countdowns.
     */
    public int getSpeedSeconds() {
        if (speedSecondsIntent == -1) {
            speedSecondsIntent = activity.getIntent().getIntExtra("seconds", 45);
        }
        return speedSecondsIntent;
    }

    public void initializeGameData() {
        answers = new ArrayList<>();
        // nextInt(2) + 2 gives 2 or 3, so the first chooser is never position 1.
        currentPlayer = random.nextInt(2) + 2;
        inventory1 = inventoryPreferences.getInt("-1", 0);
        inventoryRefresher = inventoryPreferences.getInt(getString(R.string.refresher), 0);
    }

    public int getCurrentPlayer() {
        return currentPlayer;
    }

    public String reportCurrentSentence() {
        // Only one report is sent per round; setUpRound clears the flag.
        if (reported) {
            return activity.getString(R.string.you_have_already_voted);
        } else {
            contentLoad.reportCurrentSentence();
            reported = true;
            return activity.getString(R.string.reported);
        }
    }

    public HashMap<String, Object> getMoPubLocalExtras() {
        return contentLoad.getMoPubLocalExtras();
    }

    public List<UserInRoom> getPlayers() {
        return gameUsers;
    }

    public int getNumberOfPlayers() {
        return numberOfPlayers;
    }

    public int getInventory1() {
        return inventory1;
    }

    public int getInventoryRefresher() {
        return inventoryRefresher;
    }

    private boolean minus1Active = false;

    /**
     * Arms the -1 power only when at least one is owned, and the next minus1Player call spends it.
     * The Boolean tells the caller whether it was armed.
     */
    public Pair<String, Boolean> clickedPower_1() {
        if (inventory1 > 0) {
            minus1Active = true;
            return new Pair<>(activity.getString(R.string.click_on_the_players_name), true);
        } else {
            return new Pair<>(activity.getString(R.string.you_dont_have_any_1), false);
        }
    }

    /**
     * A target with no points is refused without spending the power, and the power is disarmed
     * either way. On success the new count goes to preferences and to the power1 field.
     */
    public String minus1Player(UserInRoom userInRoom) {
        if (userInRoom.points >= 1) {
            userInRoom.points--;
            inventory1--;
            minus1Active = false;
            inventoryPreferences.edit().putInt("-1", inventory1).apply();
            firestore.collection(USERS).document(id).update("power1", inventory1);
            return userName + activity.getString(R.string.activated_1);
        } else {
            minus1Active = false;
            return activity.getString(R.string.player_needs_to_have_one_point);
        }
    }

    public String getString(int stringId) {
        return activity.getString(stringId);
    }

    public int getColor(int colorId) {
        return activity.getResources().getColor(colorId);
    }

    public int getCoinsAmount() {
        return coinsAmount;
    }

    public void setUpBranch() {
        io.branch.referral.Branch.getInstance().initSession((referringParams, error) -> {
            if (error != null) {
                Log.i("MyApp", error.getMessage());
            }
        }, activity.getIntent().getData(), activity);
    }

    public void onNewIntent(Intent intent) {
        activity.setIntent(intent);
    }

    /**
     * Spends one refresher and stores the new count in preferences and in the powerRefresher
     * field.
     */
    public void minusRefresher() {
        inventoryRefresher--;
        inventoryPreferences.edit().putInt(getString(R.string.refresher), inventoryRefresher).apply();
        firestore.collection(USERS).document(id).update("powerRefresher", inventoryRefresher);
    }

    public Observable<Pair<String, String[]>> getCards() {
        return contentLoad.getCard();
    }

    /**
     * Removing the callbacks from the old Handler drops bot answers still scheduled from the
     * previous round; otherwise they would land in the freshly cleared answers. This must run
     * before the bot setup methods, because it creates the lists they append to.
     */
    public void setUpRound() {
        reported = false;
        submitted = false;
        chosen = false;
        answers.clear();
        secondsRemaining = getSpeedSeconds();
        wordsSuggestedForCard = new ArrayList<>();
        randomBotTimes = new ArrayList<>();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = new Handler();
    }

    public Observable<List<String>> getAnswers(String[] cardSuggestions) {
        return contentLoad.getAnswers(cardSuggestions, numberOfCardsFromTheLastDeckBought);
    }

    public String getCurrentPlayerName() {
        return getPlayers().get(getCurrentPlayer() - 1).name;
    }

    /**
     * Prepares one delay and one word for each bot position from 1 to numberOfPlayers - 1. A delay
     * is 15 + nextInt(speed - 20) seconds, so at 45 it falls between 15 and 39. speed must exceed
     * 20, because nextInt rejects a bound of 0 or less. Words are redrawn until unused this round,
     * so there must be at least as many distinct suggested words as bots.
     */
    public void setUpRandomBotTimesAndAnswers() {
        chosen = false;
        for (int i = 1; i < getNumberOfPlayers(); i++) {
            randomBotTime = 15 + random.nextInt(getSpeedSeconds() - 20);
            randomBotTimes.add(randomBotTime);
            String word = contentLoad.getSuggestedWords().get(random.nextInt(contentLoad.getSuggestedWords().size()));
            while (wordsSuggestedForCard.contains(word)) {
                word = contentLoad.getSuggestedWords().get(random.nextInt(contentLoad.getSuggestedWords().size()));
            }
            wordsSuggestedForCard.add(word);
        }
    }

    /**
     * Schedules each bot's answer on the round Handler, with list entry i belonging to gameUsers[i
     * + 1]. Each post emits submitBotWord's result. The stream never completes.
     */
    public Observable<Boolean> setUpRandomBotAnswersTimers() {
        return Observable.create(emitter -> {
            for (int i = 0; i < getNumberOfPlayers() - 1; i++) {
                final int bot = i;
                handler.postDelayed(() ->
                                emitter.onNext(submitBotWord(wordsSuggestedForCard.get(bot), gameUsers.get(bot + 1).name, gameUsers.get(bot + 1).id))
                        , randomBotTimes.get(i) * 1000);
            }
        });
    }

    /**
     * Emits 0 to speed inclusive, one per second starting at once, so a 45-second round gives 46
     * ticks.
     */
    public Observable<Long> waitingWhenOnlyPicking() {
        return Observable.intervalRange(0, getSpeedSeconds() + 1, 0, 1, TimeUnit.SECONDS);
    }

    public void minusSeconds() {
        secondsRemaining--;
    }

    public Integer getSecondsRemaining() {
        return secondsRemaining;
    }

    /**
     * The chooser's position gets delay 0 and a blank placeholder word, which keeps both lists
     * aligned so that entry i - 1 belongs to position i. With 4 players and currentPlayer 3 the
     * words are [w1, " ", w3].
     */
    public void setUpRandomBotTimesForAllButOne() {
        for (int i = 1; i < getNumberOfPlayers(); i++) {
            if (i != getCurrentPlayer() - 1) {
                randomBotTime = 15 + random.nextInt(getSpeedSeconds() - 20);
                randomBotTimes.add(randomBotTime);
                String word = contentLoad.getSuggestedWords().get(random.nextInt(contentLoad.getSuggestedWords().size()));
                while (wordsSuggestedForCard.contains(word)) {
                    word = contentLoad.getSuggestedWords().get(random.nextInt(contentLoad.getSuggestedWords().size()));
                }
                wordsSuggestedForCard.add(word);
            } else {
                randomBotTime = 0;
                randomBotTimes.add(randomBotTime);
                wordsSuggestedForCard.add(" ");
            }
        }
    }

    public Observable<Boolean> setUpRandomBotAnswersNotPlayer1() {
        return Observable.create(emitter -> {
            for (int i = 1; i < getNumberOfPlayers(); i++) {
                if (i != getCurrentPlayer() - 1) {
                    final int player = i;
                    handler.postDelayed(() -> {
                                // Rechecked when the post fires: by then the chooser may have
                                // moved on, reinitiateWithSameBots may have removed a player, or
                                // the word list may be empty.
                                if (player != getCurrentPlayer() - 1 && getPlayers().size() > player)
                                    if (wordsSuggestedForCard.size() > 0)
                                        emitter.onNext(submitBotWord(wordsSuggestedForCard.get(player - 1), getPlayers().get(player).name, gameUsers.get(player).id));
                            }
                            , randomBotTimes.get(i - 1) * 1000);
                }
            }
        });
    }

    /**
     * Shows the tutorial until its close button has been pressed once; only that button writes the
     * TUTORIAL flag.
     */
    public void checkShownTutorial() {
        if (!activity.getSharedPreferences("TUTORIAL", Activity.MODE_PRIVATE).getBoolean("TUTORIAL", false)) {
            Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            dialog.setContentView(R.layout.tutorial);
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            Button close = dialog.findViewById(R.id.close);
            close.setOnClickListener(view -> {
                activity.getSharedPreferences("TUTORIAL", Activity.MODE_PRIVATE).edit().putBoolean("TUTORIAL", true).apply();
                dialog.dismiss();

            });
            dialog.show();
        }
    }

    /**
     * Uses the same PLAYER, ID and WORDS keys as the bot answers, which getWinner and
     * getPlayerOfAnswer read back.
     */
    public void submit(String words) {
        submitted = true;
        HashMap<String, String> answer = new HashMap<>();
        answer.put("PLAYER", userName);
        answer.put("ID", id);
        answer.put("WORDS", words);
        answers.add(answer);
    }

    public Observable<Long> countdownWhenSubmitting() {
        return Observable.intervalRange(0, getSpeedSeconds() + 1, 0, 1, TimeUnit.SECONDS);
    }

    private boolean fromTimer = false;

    public void setFromTimer(boolean fromTimer) {
        this.fromTimer = fromTimer;
    }

    public boolean getFromTimer() {
        return fromTimer;
    }

    /**
     * Emits true once the lowered balance has been written to Firestore. It emits false, without
     * writing, when the balance is short. The local coinsAmount is not changed here; it follows
     * through the coins snapshot listener.
     */
    public Single<Boolean> minusCoins(int amount) {
        return Single.create(emitter -> {
            if (coinsAmount >= amount) {
                updateCoinsAmount(coinsAmount - amount).subscribe(() -> emitter.onSuccess(true));
            } else
                emitter.onSuccess(false);
        });
    }

    @NonNull
    private Completable updateCoinsAmount(int amount) {
        return Completable.create(emitter -> firestore.collection(USERS).document(id).update("coins", amount).addOnCompleteListener(task -> {
            if (task.isSuccessful())
                emitter.onComplete();
            else
                emitter.onError(task.getException());
        }));
    }

    public String getCardAt(Integer position) {
        return contentLoad.getCardsChoosen().get(position);
    }

    /**
     * Resets the countdown and returns a timer of 10 to 24 seconds (nextInt(15) + 10).
     */
    public Observable<Long> initiateChoosing() {
        secondsRemaining = getSpeedSeconds();
        return Observable.timer(random.nextInt(15) + 10, TimeUnit.SECONDS);
    }

    /**
     * Returns the winner as (id, name). Only the player's own answer changes the odds. A blank one
     * passes the win to another entry, and one found among the suggested words wins when the
     * oddsOfWinning draw exceeds 8. Otherwise every answer, own included, has an equal chance.
     * answers must not be empty, because nextInt(0) throws.
     */
    public Pair<String, String> getWinner() {
        for (int i = 0; i < answers.size(); i++) {
            HashMap<String, String> answer = answers.get(i);

            String answerWord = answer.get("WORDS");
            String id = answer.get("ID");

            if (id.equals(this.id)) {
                // An empty own answer hands the win to a random other player
                if (answerWord.trim().length() == 0) {
                    int index = random.nextInt(answers.size());
                    // Redraws until the entry is someone else's, so at least one other answer must
                    // exist.
                    while (answers.get(index).get("ID").equals(this.id))
                        index = random.nextInt(answers.size());

                    String name = answers.get(index).get("PLAYER");
                    String otherId = answers.get(index).get("ID");
                    return new Pair<>(otherId, name);
                } else if (contentLoad.getSuggestedWords().contains(answerWord) && random.nextInt(oddsOfWinning) > 8) return new Pair<>(id, userName);
            }
        }
        int index = random.nextInt(answers.size());
        String name = answers.get(index).get("PLAYER");
        String id = answers.get(index).get("ID");
        return new Pair<>(id, name);
    }

    /**
     * Adds a point to the first user with that id; an unknown id changes nothing.
     */
    public void addPointToTheWinner(String id) {
        Log.v(TAG, "[addPointToTheWinner] id: " + id);
        for (UserInRoom user : gameUsers) {
            Log.v(TAG, "[addPointToTheWinner] user ids - " + user.id + " : " + id);
            if (user.id.equals(id)) {
                user.points++;
                break;
            }
        }
    }

    /**
     * Wraps past the last position, so with 4 players 4 becomes 5 and then 1. Also returns a
     * 2-second timer.
     */
    public Observable<Long> plusOneCurrentPlayer() {
        currentPlayer += 1;
        if (currentPlayer > getNumberOfPlayers())
            currentPlayer -= getNumberOfPlayers();
        return Observable.timer(2, TimeUnit.SECONDS);
    }

    /**
     * Returns true when answers reaches numberOfPlayers - 1 entries, e.g. on the third answer with
     * 4 players.
     */
    public boolean submitBotWord(String word, String name, String id) {
        HashMap<String, String> answer = new HashMap<>();
        answer.put("PLAYER", name);
        answer.put("ID", id);
        answer.put("WORDS", word);
        answers.add(answer);
        return answers.size() == getNumberOfPlayers() - 1;
    }

    public void resetSecondsRemaining() {
        secondsRemaining = getSpeedSeconds();
    }

    private boolean chosen = false;

    public boolean getChosen() {
        return chosen;
    }

    public Pair<String, String> getPlayerOfAnswer(Integer index) {
        String playerName = answers.get(index).get("PLAYER");
        String playerId = answers.get(index).get("ID");
        return new Pair<>(playerId, playerName);
    }

    public void setChosen(Boolean chosen) {
        this.chosen = chosen;
    }

    public List<HashMap<String, String>> getAnswersSubmitted() {
        return answers;
    }

    public void submitToAnalytics(String eventName) {
        Bundle params = new Bundle();
        analytics.logEvent(eventName, params);
    }

    public void logBranchActionDone() {
        if (App.isFirstSessionFromBranch)
            Branch.getInstance(activity.getApplicationContext()).userCompletedAction("play");
    }

    public String getUserName() {
        return userName;
    }

    /**
     * The reward is pointsToWin * 10 + 50, so a 3-point game gives 80. The local balance rises
     * before the write, and the message is built only after Firestore confirms it.
     */
    public Single<String> addWinCoins() {
        int coinsToAdd = (pointsToWin) * 10 + 50;
        coinsAmount = coinsAmount + coinsToAdd;
        return updateCoinsAmount(coinsAmount).toSingle(() -> getString(R.string.congratulations_you_received) + coinsToAdd + getString(R.string.coins_));
    }

    public Observable<String> increaseWins() {
        return Observable.create(emitter -> firestore.collection(USERS).document(id).get()
                .addOnCompleteListener(new IncrementWinsListener(this, emitter)));
    }

    public void finish() {
        activity.finish();
    }

    public Activity getActivity() {
        return activity;
    }

    public int getIndexWinnerFromAnswers(String id) {
        for (int i = 0; i < getAnswersSubmitted().size(); i++) {
            HashMap<String, String> answer = getAnswersSubmitted().get(i);
            Log.v(TAG, "[getIndexWinnerFromAnswers] " + answer.get("ID") + " " + id);
            if (answer.get("ID").equals(id)) {
                Log.v(TAG, "[getIndexWinnerFromAnswers] return " + i);
                return i;
            }
        }
        Log.v(TAG, "[getIndexWinnerFromAnswers] return " + -1);

        return -1;
    }

    public int getIndexWinnerFromPlayers(String id) {
        for (int i = 0; i < gameUsers.size(); i++) {
            if (gameUsers.get(i).id.equals(id)) {
                Log.v(TAG, "[getIndexWinnerFromAnswers] return " + i);
                return i;
            }
        }
        Log.v(TAG, "[getIndexWinnerFromAnswers] return " + -1);
        return -1;
    }

    /**
     * Set by onDestroy and cleared when a rematch starts; while it is true, onPause posts no
     * notification.
     */
    public boolean gameStoped = false;

    /**
     * Shows a toast and notification 1000, whose tap reopens this activity with its current
     * intent. The channel is created first, because from Android 8 a notification needs an
     * existing channel.
     */
    public void onPause() {
        if (!gameStoped && !shouldntShowNotification) {
            Toast.makeText(activity, R.string.game_still_active, Toast.LENGTH_SHORT).show();
            createNotificationChannel();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(activity)
                    .setSmallIcon(R.drawable.ic_status_icon).setChannelId("all")
                    .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.ic_launcher))
                    .setContentTitle(getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setContentText(getString(R.string.continue_game));
            builder.setContentIntent(PendingIntent.getActivity(activity, 0,
                    activity.getIntent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
            ((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE)).notify(1000,
                    builder.build());

        }
    }

    private NotificationManager createNotificationChannel() {
        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel("all", "Words Against Humanity",
                            NotificationManager.IMPORTANCE_HIGH));
        }
        return notificationManager;
    }

    /**
     * Adds one to the RATE_US counter on each destroy and marks the game stopped.
     */
    public void onDestroy() {
        if (App.isFirstSessionFromBranch)
            Branch.getInstance(activity.getApplicationContext()).userCompletedAction("play");
        rateUsPrefs.edit().putInt("RATE_US", rateUsPrefs.getInt("RATE_US", 0) + 1).apply();
        gameStoped = true;
    }

    public int getInterstitialAtRounds() {
        return interstitialAtRounds;
    }

    /**
     * Defaults are set before fetching, so reads work even if the fetch fails.
     * RemoteConfigFetchListener copies the values and completes in both cases.
     */
    public Completable setUpRemoteConfig() {
        return Completable.create(emitter -> {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            remoteConfig.fetch().addOnCompleteListener(new RemoteConfigFetchListener(this, emitter));
        });
    }

    public boolean checkShowingPremiumOffer() {
        return false;
    }

    private boolean shouldntShowNotification = false;

    public void setShouldntShowNotification(boolean shouldntShowNotification) {
        this.shouldntShowNotification = shouldntShowNotification;
    }

    public void startMainActivity() {
        activity.finish();
    }

    public String getAmount() {
        return remoteConfig.getString("oneTimeOffer");
    }

    /**
     * Waits 10 to 19 seconds before restarting with the same bots. When the 50-coin fee applies
     * and the balance is below 50, it instead returns -1 at once, without resetting anything.
     */
    public Single<Long> reinitiateWithSameBots() {
        int time = 10 + random.nextInt(10);
        Log.v(TAG, String.valueOf(time));
        Utills.logToAnalytics("ReinitiateWithSameBots", activity);
        // Sometimes drop a random bot (never the first player) from the next game
        if(random.nextBoolean() && gameUsers.size() > 3){
            // numberOfPlayers shrinks with the list, so submitBotWord's target stays in step.
            numberOfPlayers-=1;
            gameUsers.remove(random.nextInt(gameUsers.size() - 1) + 1);
        }
        boolean takeCoins = remoteConfig.getBoolean("take_coins");
        if (!App.freeGames && takeCoins && coinsAmount < 50) {
            return Single.just(-1L);
        } else
            return Single.timer(time, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(t -> {
                        // Runs after the delay on the main thread, so points are zeroed and the
                        // fee is taken only when the rematch actually starts.
                        resetGameData();
                        if (!App.freeGames && takeCoins)
                            takeCoins();
                        gameStoped = false;
                        return t;
                    });

    }

    /**
     * Draws a new chooser at position 2 or 3 and zeroes every point; answers are left for
     * setUpRound.
     */
    public void resetGameData() {
        random = new Random();
        currentPlayer = random.nextInt(2) + 2;
        for (UserInRoom user : gameUsers)
            user.points = 0;
    }

    public boolean shouldShowCloseButton() {
        return showCloseButton;
    }

    public HashMap<String, String> getDeckIcons() {
        return contentLoad.getDeckIcons();
    }

    public Boolean getSubmitted() {
        return submitted;
    }

    public Single<List<String>> exchangeTheCardAfterHalfASecond(int number) {
        return contentLoad.exchangeTheCardAfterHalfASecond(number);
    }

    public void exchangeTheCard(int number) {
        contentLoad.exchangeTheCard(number);
    }

    public List<String> refreshCards() {
        return contentLoad.refreshCards(numberOfCardsFromTheLastDeckBought);
    }

    /**
     * Returns the first user, in list order, whose points reach the target, or a false flag with a
     * placeholder name.
     */
    public Pair<String, Boolean> checkIfWinnerExist(int pointsToWin) {
        for (UserInRoom user : gameUsers) {
            if (user.points >= pointsToWin) {
                return new Pair<>(user.name, true);
            }
        }
        return new Pair<>("No winner", false);
    }

    public boolean isMinus1Active() {
        return minus1Active;
    }

    /**
     * Compares points position by position and returns the last index that differs. Returns -1
     * when the sizes differ or nothing changed.
     */
    public int findDiff(List<UserInRoom> users) {
        Log.v(TAG, "[findDiff] users" + users.toString());
        Log.v(TAG, "[findDiff] users" + gameUsers.toString());
        int index = -1;

        if (users != null && gameUsers.size() == users.size()) {
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).points != gameUsers.get(i).points)
                    index = i;
            }
        }
        Log.v(TAG, "[findDiff] diff: " + index);

        return index;
    }
}
