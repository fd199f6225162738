/*
 * Exposes the live game's operations to the screen as a ViewModel over one GameLiveRepository3.
 * Most methods pass a single call straight through, and game state such as coins, round, seconds
 * and submission flags is read from and written to the repository. A few methods add logic: coin
 * thresholds and sums, ordering remote config before game setup, running round cleanup before
 * player reset off the main thread, turn checks, and looking up player indexes. The timers and
 * observers returned here are cold Rx streams that take effect only when the caller subscribes.
 */
package com.welvilia.activities.playthegamelive3;

import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.ViewModel;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.welvilia.model.Card;
import com.welvilia.model.Round;
import com.welvilia.model.UserInRoom;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveGameViewModel2 extends ViewModel {
  /**
   * The only state held here. Every forwarded call reads or changes this shared repository, and
   * nothing is cached locally.
   */
  GameLiveRepository3 repository;

  public LiveGameViewModel2(GameLiveRepository3 repository) {
    this.repository = repository;
  }

  /**
   * Forwards teardown to the repository; the view model has nothing of its own to release.
   */
  public void onDestroy() {
    repository.onDestroy();
  }

  public void onBackPressed() {
    // Marks the game stopped before logging the exit, so anything that checks isGameStopped after
    // the log already sees the stop.
    repository.setGameStopped();
    repository.logGameExit();
  }

  public boolean reportCurrentSentence() {
    return repository.reportCurrentSentence();
  }

  public Task<Void> updateUserField(String field, Object value) {
    return repository.updateUserField(field, value);
  }

  public String getGameKey() {
    return repository.getGameKey();
  }

  public void giveUserCoins(int coins) {
    // Reads the current balance and writes the sum as the new coins field. For example, a balance
    // of 40 with coins 10 writes 50, and a negative argument lowers the balance.
    updateUserField("coins", repository.getCoinsAmount() + coins);
  }

  public void logRestartTheGame() {
    repository.logRestartTheGame();
  }

  public HashMap<String, Object> getMoPubLocalExtras() {
    return repository.getMoPubLocalExtras();
  }

  public Integer getInventory1() {
    return repository.getInventory1();
  }

  public Integer getInventoryRefresher() {
    return repository.getInventoryRefresher();
  }

  public boolean hasEnoughCoinsToDiscard() {
    // Discarding needs at least 10 coins: 10 gives true and 9 gives false.
    return repository.getCoinsAmount() >= 10;
  }

  public int minusRefresher() {
    return repository.minusRefresher();
  }

  public List<String> refreshCards() {
    return repository.refreshCards();
  }

  public HashMap<String, String> getDeckIcons() {
    return repository.getDeckIcons();
  }

  /**
   * andThen subscribes to initializeGame only after setUpRemoteConfig completes, so the game is
   * set up with the loaded config. An error from either step still ends the returned Completable.
   */
  public Completable setUpRemoteConfigAndInitializeGame() {
    return repository.setUpRemoteConfig()
    .andThen(
    repository.initializeGame().doOnError(new Consumer<Throwable>() {
      @Override
      public void accept(Throwable throwable) throws Exception {
        // Logs initialization failures to Crashlytics and logcat. Errors from the remote config
        // step skip this handler.
        Crashlytics.log(throwable.getMessage());
        Log.e("ERROR", throwable.getMessage());
      }
    })
    );
  }

  public Observable<Integer> observeCoinsAmountAndTakeInitialCoins() {
    return repository.observeCoinsAmountAndTakeInitialCoins();
  }

  public List<UserInRoom> getPlayerImages() {
    return repository.getPlayerImages();
  }

  public boolean hasMinusOne() {
    // getInventory1 returns an Integer that is unboxed here, so a null from the repository throws
    // NullPointerException. Any count above zero, such as 1, gives true.
    return repository.getInventory1() > 0;
  }

  public Observable<Boolean> minus1Player(String playerId) {
    return repository.minus1Player(playerId);
  }

  public Observable<Pair<String, String>> monitorMinusOne() {
    return repository.monitorMinusOne();
  }

  public void minusOnePointPlayer(String playerId) {
    repository.minusOnePointPlayer(playerId);
  }

  public List<UserInRoom> getPlayers() {
    return repository.getPlayers();
  }

  public UserInRoom checkWinner() {
    return repository.checkWinner();
  }

  public void setGameFinished() {
    repository.setGameFinished();
  }

  public Single<Integer> addWinCoins() {
    return repository.addWinCoins();
  }

  public int getCoinsAmount() {
    return repository.getCoinsAmount();
  }

  public boolean isGameFinished() {
    return repository.isGameFinished();
  }

  public Observable<Map<String, UserInRoom>> updateGameData() {
    return repository.updateGameData();
  }

  public Observable<String> increaseWins() {
    return repository.increaseWins();
  }

  public boolean isGameWithFriends() {
    return repository.gameWithFriends();
  }

  public boolean getTakenCoins() {
    return repository.getTakenCoins();
  }

  public boolean shouldShowCloseButton() {
    return repository.shouldShowCloseButton();
  }

  public void giveBackCoins() {
    repository.giveBackCoins();
  }

  public Observable<String> getPlayersGone() {
    return repository.getPlayersGone();
  }

  public Completable ejectOrRemove() {
    return repository.ejectOrRemove();
  }

  public Single<Pair<Boolean, DataSnapshot>> monitorStatusesUntillAllPlayAgainOrGone() {
    return repository.monitorStatusesUntillAllPlayAgainOrGone();
  }

  public void removeGame() {
    repository.removeGame();
  }

  public Completable reinitiateGame(DataSnapshot dataSnapshot) {
    // concatArray subscribes to the status reset only after removeRounds completes, so rounds are
    // cleared first. The call that builds the reset Completable runs immediately, but its work
    // waits. The whole chain runs on the io scheduler and delivers completion or error on the main
    // thread.
    return Completable.concatArray(
    repository.removeRounds(),
    repository.markEveryonesStatusToJoined(dataSnapshot)
    )
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread());
  }

  public void setMyStatusToPlayAgain() {
    repository.setMyStatusToPlayAgain();
  }

  public void resetRoundData() {
    repository.resetRoundData();
  }

  public boolean plusRound() {
    // Advances the round first, so the comparison below uses the updated current player. It
    // returns true when that player's position equals this user's.
    repository.plusRound();
    return repository.getCurrentPlayer() == repository.getMyPosition();
  }

  public int getRoundCount() {
    return repository.getRoundCount();
  }

  public Observable<List<String>> getAnswers() {
    return repository.getAnswers();
  }

  public int getInterstitialAtRounds() {
    return repository.getInterstitialAtRounds();
  }

  public Observable<Long> waitingWhenOnlyPicking(boolean fresh) {
    // With fresh true, uses the repository timer that resets; with false, uses the one that
    // continues without a reset, for example when resuming mid-round.
    if (fresh) return repository.waitingWhenOnlyPicking();
    return repository.waitingWhenOnlyPickingWithoutReset();
  }

  public int minusSeconds() {
    return repository.minusSeconds();
  }

  public Observable<List<HashMap<String, String>>> monitorAnswersOthers(String round) {
    return repository.monitorAnswersOthers(round);
  }

  public int getNumberOfPlayers() {
    return repository.getNumberOfPlayers();
  }

  public boolean getChosen() {
    return repository.getChosen();
  }

  public Pair<String, String> getPlayerOfAnswer(Integer answerIndex) {
    return repository.getPlayerOfAnswer(answerIndex);
  }

  public Observable<Long> plusOneCurrentPlayer() {
    return repository.plusOneCurrentPlayer();
  }

  public void setChosen(boolean chosen) {
    repository.setChosen(chosen);
  }

  public void addPointToTheWinnerAndSendWinnerToDB(String winnerId, String winnerName, String round) {
    repository.addPointToTheWinnerAndSendWinnerToDB(winnerId, winnerName, round);
  }

  public int resetSecondsRemaining() {
    return repository.resetSecondsRemaining();
  }

  public Single<Card> getRoundCard() {
    return repository.getRoundCard();
  }

  public void addToCardsShown(String cardShown) {
    repository.addToCardsShown(cardShown);
  }

  public boolean getSubmitted() {
    return repository.getSubmitted();
  }

  public String getCurrentPlayerName() {
    return repository.getCurrentPlayerName();
  }

  public Single<Pair<String, String>> waitForTheWinner(String round) {
    return repository.waitForTheWinner(round);
  }

  public boolean checkShownTutorial() {
    return repository.checkShownTutorial();
  }

  public void markTutorialShown() {
    repository.markTutorialShown();
  }

  public boolean getFromTimer() {
    return repository.getFromTimer();
  }

  public void setFromTimer(boolean fromTimer) {
    repository.setFromTimer(fromTimer);
  }

  public void submit(String addition, String round) {
    repository.submit(addition, round);
  }

  public boolean getDeleting() {
    return repository.getDeleting();
  }

  public void setDeleting(boolean deleting) {
    repository.setDeleting(deleting);
  }

  public Observable<Boolean> minusCoins(int coins) {
    return repository.minusCoins(coins);
  }

  public Single<List<String>> exchangeTheCardAfterHalfASecond(int position) {
    return repository.exchangeTheCardAfterHalfASecond(position);
  }

  public String getCardAt(int position) {
    return repository.getCardAt(position);
  }

  public void exchangeTheCard(Integer position) {
    repository.exchangeTheCard(position);
  }

  public void submitWordToAdditions(String word) {
    repository.submitWordToAdditions(word);
  }

  public boolean hasReadyAdditions(int required) {
    return repository.hasReadyAdditions(required);
  }

  public String getReadyAdditionsAndReset() {
    return repository.getReadyAdditionsAndReset();
  }

  public Observable<Long> countdownWhenSubmitting(boolean fresh) {
    // Same choice as waitingWhenOnlyPicking, applied to the submitting countdown.
    if (fresh) return repository.countdownWhenSubmitting();
    return repository.countdownWhenSubmittingWithoutReset();
  }

  public boolean isGameStopped() {
    return repository.isGameStopped();
  }

  public Observable<Boolean> monitorInternetConnection() {
    return repository.monitorInternetConnection();
  }

  public Single<Boolean> isUserDeleted() {
    return repository.isUserDeleted();
  }

  public Single<Pair<Round, Boolean>> findLatestRound() {
    // Named differently from the repository method it calls; callers get that method's round
    // together with its boolean.
    return repository.findLatestRoundUpdateRoundCounter();
  }

  public String getUserId() {
    return repository.getUserId();
  }

  public void updatePlayerNumber(int playerNumber) {
    repository.updatePlayerNumber(playerNumber);
  }

  public boolean playerOneEqualsTo(UserInRoom user) {
    return repository.playerOneEqualsTo(user);
  }

  public int getGameUsersIndex(String userId) {
    // Takes the repository's current player list and searches it by id.
    return getPlayerIndex(getPlayers(), userId);
  }

  private int getPlayerIndex(List<UserInRoom> players, String id) {
    // Linear scan that returns the first match, so with duplicate ids the earliest wins. For ids
    // [a, null, b] and id b, index 1 is skipped by the null check and the result is 2.
    for (int i = 0; i < players.size(); i++) {
      if (players.get(i).id != null && players.get(i).id.equals(id))
        return i;
    }
    // Returned for an empty list, a null id, or no match.
    return -1;
  }

  /**
   * Three cases for why a game ends when someone leaves: player one left, another player left, or
   * too few players remain.
   */
  enum EXIT_STATE {
    PLAYER_ONE_LEFT,
    NON_PLAYER_ONE_LEFT,
    NOT_ENOUGH_PLAYERS
  }

  public int updateSecondsRemaining(Round round) {
    return repository.updateSecondsRemaining(round);
  }

  public void markRoundWinnerAsNoOne(String round) {
    repository.markRoundWinnerAsNoOne(round);
  }

  public void setSubmitted(boolean submitted) {
    repository.setSubmitted(submitted);
  }

  public Integer getSeconds() {
    return repository.getSeconds();
  }

  public boolean userIdEqualsTo(String userId) {
    // False if either id is null, so two missing ids never count as equal.
    return userId != null && repository.getUserId() != null && userId.equals(repository.getUserId());
  }

  public void resetAnswers() {
    repository.resetAnswers();
  }

  public void stampRoundStarted() {
    repository.stampRoundStarted();
  }

  public boolean isCurrentUserCzar() {
    return repository.isCurrentUserCzar();
  }

  public Card getRoundCardNow() {
    return repository.getRoundCardNow();
  }

  public void removeAnswerFromUser(UserInRoom userInRoom) {
    repository.removeAnswerFromUser(userInRoom);
  }

  public Observable<Pair<Integer, UserInRoom>> observeNumberOfPlayers() {
    return repository.observeNumberOfPlayers();
  }

  public Observable<Long> maintainPresence() {
    return repository.maintainPresence();
  }
}
