/*
 * Runs a round-based card game against bots by joining a view that exposes Rx event streams with a
 * repository that holds all game state. onCreate sets up listeners that last for the whole screen,
 * then starts the first round with setUpForCurrentPlayerOne once remote config completes. Each
 * round takes one of two paths: if player 1 is current, the user picks the winner from bot
 * answers; otherwise the user plays a card or types an answer and a bot picks. A round ends when a
 * point is scored, the chosen flag is set and plusOneCurrentPlayer finishes; the next round starts
 * only if gameStoped is still false. updatePoints can end the game at any point change and hands
 * the winner dialog's choice to handleDialogChoice.
 */
package com.welvilia.activities.playthegame.mvp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.welvilia.R;
import com.welvilia.activities.playthegame.mvp.view.GameView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Keeps no game data of its own apart from the interstitial round count. Every rule and value is
 * read from or written to the repository, and every screen change goes through the view.
 */
public class GamePresenter {

    public static final String TAG = "GamePresenter";
    private GameRepository gameRepository;
    private GameView view;
    /**
     * Subscriptions that belong to one round: card clicks, bot answer streams, and the choosing
     * and player-advance chains. setUpForCurrentPlayerOne clears it first, so the previous round's
     * listeners stop before new ones are added. clear() disposes them but leaves the container
     * usable.
     */
    private CompositeDisposable perRoundDisposable = new CompositeDisposable();
    /**
     * Subscriptions that last for the whole screen: report and power-up clicks, coins and the
     * remote config call. It is cleared only on the leaving paths: premium, finish, back and
     * destroy.
     */
    private CompositeDisposable fullGameDuration = new CompositeDisposable();
    /**
     * Countdown subscriptions. Each countdown calls minusSeconds on the repository's shared
     * counter, so phase changes clear this container before they add the next countdown.
     */
    private CompositeDisposable timers = new CompositeDisposable();
    /**
     * Counts the rounds in which the user chose the winner. It goes back to 0 whenever an
     * interstitial is shown.
     */
    private int roundsSinceInterstitial = 0;

    public GamePresenter(GameRepository gameRepository, GameView view) {
        this.gameRepository = gameRepository;
        this.view = view;
    }

    /**
     * Order of steps: analytics, the report listener, view setup, points, then power-ups. The
     * round itself starts only after remote config completes, and not at all if gameStoped was set
     * in the meantime, for example by a back press. A config error is only logged, so no round
     * starts in that case.
     */
    public void onCreate() {
        gameRepository.submitToAnalyticsGameStarted();
        fullGameDuration.add(observeClickReport());
        setUpViews();
        updatePoints();
        setUpPowerUps();
        fullGameDuration.add(gameRepository.setUpRemoteConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> {
                            if (!gameRepository.gameStoped) {
                                fullGameDuration.add(observeCoinsAmount());
                                setUpForCurrentPlayerOne();
                            }
                        },
                        e -> Log.e("Error", "Occured")
                ));
    }

    /*         POWER UPS          /*
    /*                            */

    public void setUpPowerUps() {
        // All three power-up listeners are kept for the whole game, not per round.
        fullGameDuration.add(handleClickPower1());
        fullGameDuration.add(handleOnClickRefresher());
        fullGameDuration.add(handleCardDiscard());
    }

    /**
     * Each discard event carries a card position and its view. The listener itself goes into
     * fullGameDuration, but the work each discard starts is held in perRoundDisposable.
     */
    public Disposable handleCardDiscard() {
        return view.observeDiscard()
                .subscribe(
                        pair -> discardCard(pair)
                );
    }

    @NonNull
    private Disposable handleOnClickRefresher() {
        // The refresher count is checked first; at zero or below, only a message is shown.
        // Otherwise the new cards are loaded before one refresher is removed, and the count shown
        // is read back after the decrement.
        return view.onClickRefresher()
                .subscribe(
                        aBoolean -> {
                            if (gameRepository.getInventoryRefresher() <= 0) {
                                view.showMessage(gameRepository.getString(R.string.you_dont_have_any_refresher));
                            } else {
                                view.showMessage(gameRepository.getString(R.string.cards_refreshed));
                                view.animateRefresh(gameRepository.getColor(R.color.colorPrimaryDark),
                                        gameRepository.getColor(android.R.color.transparent));
                                view.loadCards(gameRepository.refreshCards());
                                gameRepository.minusRefresher();
                                view.setInventoryRefresher(gameRepository.getInventoryRefresher());
                            }
                        }
                );
    }

    /**
     * Pushes the repository's starting state into the view. The ad banner and interstitial are
     * created here, before any round starts, because player1LoadingWithAd and the play-again
     * choice show that interstitial later.
     */
    public void setUpViews() {
        view.onLongClickReportShowMessage();
        view.setMoPubView(gameRepository.getMoPubLocalExtras());
        view.createMoPubInterstitial(gameRepository.getActivity(), gameRepository.getMoPubLocalExtras());
        view.setInventoryRefresher(gameRepository.getInventoryRefresher());
        view.setInventory1(gameRepository.getInventory1());
        view.setUpPoints(gameRepository.getPlayers());
        view.initializeCardsAdapter(gameRepository.getDeckIcons());
    }

    /**
     * Runs at the start of every round, whichever player is current. The previous round's
     * subscriptions are cleared, the repository prepares the round, and the cards are then fetched
     * on the io scheduler.
     */
    public void setUpForCurrentPlayerOne() {
        Log.v(TAG, "setUpForCurrentPlayerOne");
        perRoundDisposable.clear();
        gameRepository.setUpRound();
        view.refreshWinner();
        // getCards emits a pair. Its first value goes to formatTheViewForCardText on the main
        // thread, together with a flag telling whether player 1 is choosing. Its second value is
        // passed to getAnswers, and the list that emits is what this subscriber branches on.
        perRoundDisposable.add(
                gameRepository.getCards()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(
                                sentenceWords ->
                                        view.formatTheViewForCardText(sentenceWords.first,
                                                gameRepository.getCurrentPlayer() == 1))
                        .flatMap(
                                sentence ->
                                        gameRepository.getAnswers(sentence.second)
                        )
                        .subscribe(
                                cards -> {
                                    // In this branch the cards list is not used.
                                    if (gameRepository.getCurrentPlayer() == 1) { // player 1 is choosing the winner
                                        player1LoadingWithAd();
                                    } else { // another player is choosing the winner
                                        notPlayer1Loading(cards);
                                    }
                                },
                                error -> {
                                    // Errors are only logged to Crashlytics; nothing here retries
                                    // or starts another round.
                                    Crashlytics.log(error.getMessage());
                                }
                        )
        );
    }

    /**
     * Round in which a bot picks the winner. The user plays a card from the hand or types an
     * answer, while the bots answer on random timers.
     */
    private void notPlayer1Loading(List<String> cards) {
        Log.v(TAG, "notPlayer1Loading");
        populateCards(cards);
        view.adjustForOtherPlayers();
        gameRepository.setUpRandomBotTimesForAllButOne();
        // The stream emits whether all answers are in. A false value only redraws the list, and
        // only once the user has submitted. A true value starts the choosing countdown and scores
        // the round when initiateChoosing completes.
        perRoundDisposable.add(
                gameRepository.setUpRandomBotAnswersNotPlayer1()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                allAnswered -> {
                                    if (allAnswered) {
                                        displayAnswersAndAdaptView();
                                        view.adjustForOtherPlayersAnswersShowing();
                                        // The submission countdown stops here, and a fresh wait
                                        // countdown starts from the reset seconds.
                                        timers.clear();
                                        gameRepository.resetSecondsRemaining();
                                        timers.add(justCountdownWhileNotChosen());
                                        perRoundDisposable.add(
                                                gameRepository.initiateChoosing()
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .doOnComplete(
                                                                () -> {
                                                                    Pair<String, String> winner = gameRepository.getWinner();
                                                                    String winnerId = winner.first;
                                                                    String winnerName = winner.second;
                                                                    Log.v(TAG, "[notPlayer1Loading] winnerId: " + winnerId + " " + winnerName);
                                                                    timers.clear();
                                                                    view.doneWaiting();
                                                                    // The chosen flag keeps the round from being scored
                                                                    // twice. handleChosenPlayer, which is reached after
                                                                    // the user's own submission, scores the same round
                                                                    // and sets the flag too.
                                                                    if (!gameRepository.getChosen()) {
                                                                        view.updateAnswersShowWinner(winnerId, winnerName, gameRepository.getIndexWinnerFromAnswers(winnerId));
                                                                        view.showMessage(winnerName + gameRepository.getString(R.string.won_the_round));
                                                                        gameRepository.addPointToTheWinner(winnerId);
                                                                        view.scrollToPointsWinner(gameRepository.getIndexWinnerFromPlayers(winnerId), winnerId);
                                                                        updatePoints();
                                                                        gameRepository.setChosen(true);
                                                                        // The next round starts only after
                                                                        // plusOneCurrentPlayer completes, and not at all if
                                                                        // updatePoints has just ended the game.
                                                                        perRoundDisposable.add(
                                                                                gameRepository.plusOneCurrentPlayer()
                                                                                        .observeOn(AndroidSchedulers.mainThread())
                                                                                        .doOnComplete(
                                                                                                () -> {
                                                                                                    view.hideAnswersList();
                                                                                                    if (!gameRepository.gameStoped) {
                                                                                                        setUpForCurrentPlayerOne();
                                                                                                    }
                                                                                                }
                                                                                        ).subscribe()
                                                                        );
                                                                    }
                                                                }
                                                        )
                                                        .subscribe()
                                        );
                                    } else {
                                        // Before all answers are in, the answer list is shown only
                                        // after the user has submitted, so bot answers stay hidden
                                        // while the user is still choosing a card.
                                        if (gameRepository.getSubmitted()) {
                                            displayAnswersAndAdaptView();
                                        }
                                    }
                                }
                        )
        );
        gameRepository.checkShownTutorial();
        // Typed-answer events submit directly. submitAnswerFromAddition rejects blank text itself
        // and ignores any repeat after a submission.
        perRoundDisposable.add(
                view.setUpListenersForGapps()
                        .subscribe(
                                text -> submitAnswerFromAddition(text)
                        )
        );
        // Empty text is ignored here. Whitespace-only text passes this check and is rejected
        // inside submitAnswerFromAddition instead.
        perRoundDisposable.add(
                view.onClickSubmit()
                        .subscribe(
                                text -> {
                                    if (text.length() > 0) {
                                        submitAnswerFromAddition(text);
                                    }
                                }
                        )
        );
        // Starts the submission countdown. When it completes, the current typed text is submitted
        // even if it is blank.
        timers.add(timerWhenSubmittingAnswer());
    }

    /**
     * Counts this round and, when the threshold is reached, shows an interstitial before the round
     * goes on. Notifications are suppressed only while the ad is up. Example with a threshold of
     * 2: rounds 1 and 3 go on at once, while rounds 2 and 4 reset the count and show the ad first.
     * The ad subscription is not held in any container, so clearing the containers does not cancel
     * it.
     */
    @SuppressLint("CheckResult")
    private void player1LoadingWithAd() {
        roundsSinceInterstitial += 1;
        if (roundsSinceInterstitial >= gameRepository.getInterstitialAtRounds()) {
            roundsSinceInterstitial = 0;
            gameRepository.setShouldntShowNotification(true);
            view.showInterstitial().subscribe(o -> {
                gameRepository.setShouldntShowNotification(false);
                player1Loading();
            });
        } else {
            player1Loading();
        }
    }

    /**
     * Round in which the user picks the winner. Bots get random times and answers, and a countdown
     * runs while they answer.
     */
    private void player1Loading() {
        view.showWaitingForOthers();
        gameRepository.setUpRandomBotTimesAndAnswers();
        view.adjustForPlayerOne();
        timers.add(justCountdownWhileNotChosen());
        // Each emission redraws the answers. Until all are in, clicks on the shown answers stay
        // disabled. Once all are in, the counter restarts for picking and answer clicks are
        // accepted.
        perRoundDisposable.add(
                gameRepository.setUpRandomBotAnswersTimers()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(allAnswered -> {
                                    if (allAnswered) {
                                        displayAnswersAndAdaptView();
                                        timers.clear();
                                        gameRepository.resetSecondsRemaining();
                                        view.updateCounter(gameRepository.getSecondsRemaining());
                                        timers.add(timerWhenPickingTheWinner());
                                        view.showMessage(gameRepository.getCurrentPlayerName() + gameRepository.getString(R.string.player_is_choosing_the_winner));
                                        perRoundDisposable.add(
                                                view.setUpClickOnChosenAnswers()
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribe(
                                                                position -> {
                                                                    // Clicks are ignored once a winner is set, including
                                                                    // after the picking countdown has run out.
                                                                    if (!gameRepository.getChosen()) {
                                                                        chooseAnswer(position);
                                                                    }
                                                                }
                                                        )
                                        );
                                    } else {
                                        displayAnswersAndAdaptView();
                                        view.disableClickOnAnswersShown();
                                    }
                                }
                        )
        );
    }

    /**
     * The pair's first value is used as the player id and its second as the player's name.
     */
    private void chooseAnswer(int position) {
        Pair<String, String> idAndName = gameRepository.getPlayerOfAnswer(position);
        String pickedId = idAndName.first;
        String pickedName = idAndName.second;
        // Unlike the bot-chosen path, no answer index is passed to the view here.
        view.updateAnswersShowWinner(pickedId, pickedName);
        view.showMessage(pickedName + gameRepository.getString(R.string.won_the_round));
        view.doneWaiting();
        // The point is added before updatePoints, so a winning point ends the game in this same
        // call.
        gameRepository.addPointToTheWinner(pickedId);
        view.scrollToPointsWinner(gameRepository.getIndexWinnerFromPlayers(pickedId), pickedId);
        updatePoints();
        // The chosen flag is set after updatePoints. If the game ended there, gameStoped stops the
        // next round from starting below.
        gameRepository.setChosen(true);
        timers.clear();
        perRoundDisposable.add(
                gameRepository.plusOneCurrentPlayer()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(
                                () -> {
                                    view.hideAnswersList();
                                    if (!gameRepository.gameStoped) {
                                        setUpForCurrentPlayerOne();
                                    }
                                }
                        ).subscribe()
        );
    }

    @NonNull
    private Disposable timerWhenSubmittingAnswer() {
        return gameRepository.countdownWhenSubmitting()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(
                        () -> {
                            // Clearing timers inside its own completion also disposes this
                            // subscription.
                            timers.clear();
                            gameRepository.resetSecondsRemaining();
                            gameRepository.setFromTimer(true);
                            submitAnswerFromAddition(view.getAdditionText());
                            view.disableClickOnAnswersShown();
                        }
                )
                .subscribe(aLong -> {
                    view.updateCounter(gameRepository.getSecondsRemaining());
                    gameRepository.minusSeconds();
                });
    }

    /**
     * If the picking countdown completes before the user picks, the round goes to no one: no point
     * is added, no updatePoints call is made, and the chosen flag blocks late clicks. The advance
     * chain here acts on an emitted value, not on completion, so plusOneCurrentPlayer must emit
     * for the next round to start.
     */
    private Disposable timerWhenPickingTheWinner() {
        return gameRepository.waitingWhenOnlyPicking()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(
                        () -> {
                            view.updateAnswersShowWinner("NO_ID", "No one");
                            view.showMessage("No one" + gameRepository.getString(R.string.won_the_round));
                            gameRepository.setChosen(true);
                            timers.clear();
                            perRoundDisposable.add(
                                    gameRepository.plusOneCurrentPlayer()
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(l -> {
                                                view.hideAnswersList();
                                                timers.clear();
                                                if (!gameRepository.gameStoped) {
                                                    setUpForCurrentPlayerOne();
                                                }
                                            })
                            );
                        }
                )
                .subscribe(
                        awaiting -> {
                            view.updateCounter(gameRepository.getSecondsRemaining());
                            gameRepository.minusSeconds();
                        }
                );
    }

    /**
     * Ticks like the other countdowns but has no completion action; it only shows the time while a
     * bot or the user chooses. It stops when timers is cleared or when its source ends.
     */
    private Disposable justCountdownWhileNotChosen() {
        return gameRepository.waitingWhenOnlyPicking()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        awaiting -> {
                            view.updateCounter(gameRepository.getSecondsRemaining());
                            gameRepository.minusSeconds();
                        }
                );
    }


    /**
     * Returns at once if an answer was already submitted, so taps, typed events and the timer
     * together submit only once. Blank text is refused unless the timer fired. fromTimer is reset
     * before the answer is used, so the next round starts without it.
     */
    private void submitAnswerFromAddition(String text) {
        if (gameRepository.getSubmitted()) {
            return;
        }
        if (text.trim().length() == 0 && !gameRepository.getFromTimer()) {
            view.showMessage(gameRepository.getString(R.string.please_fill_in));
            return;
        }
        if (gameRepository.getFromTimer()) {
            gameRepository.setFromTimer(false);
        }
        view.removeKeyboard();
        view.setAdditionUnclickable();
        view.adjustForOtherPlayersAnswersShowing();
        // The answer goes to the repository before the list is redrawn, so the redrawn list
        // includes it.
        gameRepository.submit(text);
        displayAnswersAndAdaptView();
        timers.clear();
        gameRepository.resetSecondsRemaining();
        view.updateCounter(gameRepository.getSecondsRemaining());
        timers.add(justCountdownWhileNotChosen());
        // Starts the bot choice. If the answers-ready path has already scored the round,
        // handleChosenPlayer returns because of the chosen flag.
        perRoundDisposable.add(
                gameRepository.initiateChoosing()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                aLong -> {
                                    handleChosenPlayer();
                                }
                        )
        );
    }

    /**
     * Shows and scores the winner chosen by a bot, then starts the next round. The chosen flag
     * lets only the first of the submission and answers-ready paths decide the round.
     */
    private void handleChosenPlayer() {
        if (gameRepository.getChosen()) return;
        view.adjustForOtherPlayersAnswersShowing();
        Pair<String, String> idAndName = gameRepository.getWinner();
        String idWinner = idAndName.first;
        String nameWinner = idAndName.second;
        view.doneWaiting();
        timers.clear();
        // The winner's index among the submitted answers is passed along with its id and name.
        view.updateAnswersShowWinner(idWinner, nameWinner, gameRepository.getIndexWinnerFromAnswers(idWinner));
        view.showMessage(nameWinner + gameRepository.getString(R.string.won_the_round));
        gameRepository.addPointToTheWinner(idWinner);
        view.scrollToPointsWinner(gameRepository.getIndexWinnerFromPlayers(idWinner), idWinner);
        updatePoints();
        gameRepository.setChosen(true);

        // The next round needs plusOneCurrentPlayer to emit a value, since the action is in
        // onNext.
        perRoundDisposable.add(
                gameRepository.plusOneCurrentPlayer()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                l -> {
                                    view.hideAnswersList();
                                    // Once the game has ended, timers may hold a play-again wait.
                                    if (!gameRepository.gameStoped) {
                                        timers.clear();
                                        setUpForCurrentPlayerOne();
                                    }
                                }
                        )
        );
    }


    /**
     * Displays the answers submitted and updates the waiting state of the view.
     */
    private void displayAnswersAndAdaptView() {
        // Redraws every submitted answer with the deck icons, then sets the waiting text from the
        // answer count.
        view.displayAnswers(gameRepository.getAnswersSubmitted(), gameRepository.getDeckIcons());
        if (allPlayersSubmittedAnswers()) {
            view.updateAllSubmitted(gameRepository.getCurrentPlayerName());
        } else {
            view.updateWaitingForEverybodyToSubmit();
        }
    }

    /**
     * @return If there's as many answers as there are players, minus player 1.
     */
    private boolean allPlayersSubmittedAnswers() {
        // Counts only the other players' answers. With 4 players, all answers are in once 3 have
        // been submitted.
        return gameRepository.getAnswersSubmitted().size() == gameRepository.getNumberOfPlayers() - 1;
    }

    /**
     * Loads the hand and sets up two per-round listeners. Both do nothing once an answer has been
     * submitted.
     */
    private void populateCards(List<String> cards) {
        view.loadCards(cards);
        // on click cards handler
        perRoundDisposable.add(
                view.setUpClickOnAnswers()
                        .subscribe(
                                integerViewPair -> {
                                    if (gameRepository.getSubmitted()) {
                                        return;
                                    }
                                    // The first value of the pair is the card's position in the
                                    // hand.
                                    submitTheCard(integerViewPair.first);
                                }
                        )
        );
        // change answer
        perRoundDisposable.add(
                view.longClickAnswers()
                        .filter(
                                integer -> {
                                    // Long presses after a submission are dropped before any edit
                                    // opens.
                                    return !gameRepository.getSubmitted();
                                }
                        )
                        .flatMap(
                                position -> view.changedCardText(gameRepository.getCardAt(position))
                                        .filter(card -> card.length() > 0)
                                        .doOnNext(card -> gameRepository.exchangeTheCard(position))
                        )
                        .subscribe(
                                card -> {
                                    // The edited text is submitted, not the card at that position,
                                    // because doOnNext has already exchanged it.
                                    gameRepository.submit(card);
                                    adaptViewAfterCardSubmit();
                                }
                        )
        );
    }

    /**
     * A discard costs 10 coins. minusCoins reports whether the coins were taken; only then does
     * the discard animation run, and the card is replaced after it. Otherwise a not-enough message
     * is shown.
     */
    private void discardCard(final Pair<Integer, View> pair) {
        perRoundDisposable.add(
                gameRepository.minusCoins(10)
                        .subscribe(
                                deducted -> {
                                    if (deducted) {
                                        perRoundDisposable.add(
                                                view.discardCard(pair.second)
                                                        .subscribe(
                                                                i -> {
                                                                    perRoundDisposable.add(exchangeAndUpdateCardsAfterHalfASecond(pair.first));
                                                                }
                                                        )
                                        );
                                    } else {
                                        view.showMessage(gameRepository.getString(R.string.you_dont_have_enough));
                                    }
                                }
                        )
        );
    }

    /**
     * Order matters: the card's text is read and submitted before exchangeTheCard replaces that
     * slot. Reversed, the new card would be submitted.
     */
    private void submitTheCard(int cardAt) {
        gameRepository.submit(gameRepository.getCardAt(cardAt));
        adaptViewAfterCardSubmit();
        gameRepository.exchangeTheCard(cardAt);
    }

    /*
     * Setting up the view for when the player submitted a card and is waiting for others.
     **/
    private void adaptViewAfterCardSubmit() {
        // Reaching the full count starts the bot choice; otherwise the waiting text is shown.
        // Either way, the typed-answer field is then locked.
        view.displayAnswers(gameRepository.getAnswersSubmitted(), gameRepository.getDeckIcons());
        if (allPlayersSubmittedAnswers()) {
            allAnswersSubmitted();
        } else {
            view.updateWaitingForEverybodyToSubmit();
        }
        view.setAdditionUnclickable();
        view.adjustForOtherPlayersAnswersShowing();
    }

    /**
     * Same choosing setup as after a typed answer: a wait countdown from the reset seconds, then
     * handleChosenPlayer once initiateChoosing emits.
     */
    private void allAnswersSubmitted() {
        view.updateAllSubmitted(gameRepository.getCurrentPlayerName());
        timers.clear();
        gameRepository.resetSecondsRemaining();
        view.adjustForOtherPlayersAnswersShowing();
        timers.add(justCountdownWhileNotChosen());

        perRoundDisposable.add(
                gameRepository.initiateChoosing()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                aLong -> {
                                    handleChosenPlayer();
                                }
                        )
        );
    }

    @NonNull
    private Disposable exchangeAndUpdateCardsAfterHalfASecond(int position) {
        // Reloads the whole hand from the list the repository emits, on the main thread.
        return gameRepository.exchangeTheCardAfterHalfASecond(position)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        cards -> {
                            view.loadCards(cards);
                        }
                );
    }

    /*
     * Checks whether a player reached the points needed to win and, if so, ends the game
     * and shows the winner dialog. Awards coins and a win when the winner is the user.
     **/
    @SuppressLint("CheckResult")
    public void updatePoints() {
        // Runs after each change of points, and also at creation and after play-again with no
        // change, so a winner already in the loaded points ends the game at once.
        Pair<String, Boolean> winner = gameRepository.checkIfWinnerExist(gameRepository.getPointsToWin());
        String winnerName = winner.first;
        // The second value tells whether a winner exists. The first is that player's name and is
        // compared with the user name below.
        if (winner.second) {
            gameRepository.submitToAnalytics("GameFinishedBots");
            gameRepository.logBranchActionDone();
            // Setting gameStoped here is what keeps the pending round chains from starting another
            // round.
            gameRepository.gameStoped = true;
            if (winnerName.equals(gameRepository.getUserName())) {
                gameRepository.submitToAnalytics("GameFinishedBotsIWon");
                // The coin award and the win count run separately from the dialog. Neither is held
                // in a container, so clearing the containers does not stop them.
                gameRepository.addWinCoins()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                amountString -> view.showMessage(amountString),
                                error -> {
                                    // A null error or a null message shows nothing.
                                    if (error == null) return;
                                    if (error.getLocalizedMessage() != null)
                                        view.showMessage(error.getLocalizedMessage());
                                }
                        );
                gameRepository.increaseWins()
                        .subscribeOn(Schedulers.io())
                        .doOnError(
                                e -> {
                                    Log.e("ERROR", String.valueOf(e.getLocalizedMessage()));
                                })
                        .subscribe(s -> { }, e -> { });
            }
            // Round and timer subscriptions are cleared before the dialog. fullGameDuration is
            // kept, so the power-up and report listeners stay active behind it.
            timers.clear();
            perRoundDisposable.clear();
            // Each string the dialog emits goes to handleDialogChoice, so the dialog can be
            // answered more than once, for example after a failed play-again.
            view.showWinnerDialog(gameRepository.getActivity(), winnerName,
                    gameRepository.checkShowingPremiumOffer(), gameRepository.getAmount(),
                    gameRepository.shouldShowCloseButton())
                    .subscribe(this::handleDialogChoice);
        }
    }

    /**
     * Acts on the string emitted by the winner dialog; any other string does nothing.
     */
    public void handleDialogChoice(String choice) {
        Log.v(TAG, "Choice: " + choice);
        switch (choice) {
            case "BuyPremium":
                // Leaving the game disposes the whole-game listeners before the screen finishes.
                fullGameDuration.clear();
                view.setBuyingPremium(true);
                gameRepository.submitToAnalytics("CheckingOutPremium");
                gameRepository.finish();
                break;
            case "PlayAgainWithSamePeople":
                // Play-again needs at least 50 coins, checked here before the ad.
                // reinitiateWithSameBots can still return -1 when there are not enough coins.
                if (gameRepository.getCoinsAmount() < 50) {
                    view.showMessage(gameRepository.getString(R.string.you_dont_have_enough));
                } else {
                    gameRepository.setShouldntShowNotification(true);
                    view.showInterstitial().subscribe(o -> {
                        gameRepository.setShouldntShowNotification(false);
                        // The restart is held in timers, so the back and destroy paths dispose it.
                        timers.add(gameRepository.reinitiateWithSameBots()
                                .subscribe((coinsAmount, error) -> {
                                    // A failed restart leaves the winner dialog up to choose again.
                                    if (error != null) return;
                                    // -1 means there were not enough coins to restart; the dialog
                                    // stays up and the earn-coins screen is shown.
                                    if (coinsAmount == -1L) {
                                        gameRepository.submitToAnalytics("NotEnoughCoins");
                                        view.showEarnCoins();
                                    } else {
                                        view.removeWinnerDialog();
                                        // Points are redrawn from the reloaded players, then
                                        // checked for a winner before the new round starts.
                                        view.updatePointsChanges(gameRepository.getPlayers());
                                        updatePoints();
                                        setUpForCurrentPlayerOne();
                                    }
                                }));
                    });
                }
                break;
            case "Finish":
                fullGameDuration.clear();
                gameRepository.startMainActivity();
                break;
        }
    }


    /*         POWER UP FUNCTIONS          /*
    /*                             */

    private Disposable handleClickPower1() {
        // A tap on power 1 asks the repository, shows its message, and goes on only when the
        // pair's second value is true. The clicked-player stream then stays subscribed through
        // flatMap, so each later player click is checked again against isMinus1Active before a
        // point is taken.
        return view.onClickPower_1()
                .map(
                        __ -> gameRepository.clickedPower_1()
                )
                .doOnNext(
                        messageAndIsActive -> view.showMessage(messageAndIsActive.first)
                )
                .filter(
                        d -> d.second
                )
                .flatMap(
                        d -> view.observeClickedPlayer()
                )
                .filter(
                        player -> {
                            return gameRepository.isMinus1Active();
                        }
                )
                .subscribe(
                        playerClicked -> {
                            // The repository takes the point and returns the message. The scores
                            // are redrawn, and updatePoints runs as it does after every change of
                            // points.
                            String message = gameRepository.minus1Player(playerClicked);
                            view.updatePointsChanges(gameRepository.getPlayers());
                            updatePoints();
                            view.showMessage(message);
                            view.setInventory1(gameRepository.getInventory1());
                        }
                );
    }


    /*         COINS          /*
    /*                             */

    public Disposable observeCoinsAmount() {
        // The error is shown in the view, on the main thread.
        return gameRepository.observeCoinsAmount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(amount -> {
                            view.updateCoins(amount);
                        },
                        e -> view.showMessage(e.getLocalizedMessage())
                );
    }

    public Disposable observeClickReport() {
        // Report taps act on whatever sentence is current; the repository returns the message to
        // show.
        return view.onClickReport()
                .subscribe(__ -> {
                    String message = gameRepository.reportCurrentSentence();
                    view.showMessage(message);
                });
    }

    /**
     * Disposes all three containers before the view and the repository release their own
     * resources.
     */
    public void onDestroy() {
        perRoundDisposable.clear();
        fullGameDuration.clear();
        timers.clear();
        view.onDestroy();
        gameRepository.onDestroy();
    }

    public void onStart() {
        gameRepository.setUpBranch();
    }

    public void onNewIntent(Intent intent) {
        gameRepository.onNewIntent(intent);
    }

    @SuppressLint("CheckResult")
    public void onBackPressed() {
        // The game is left only when the dialog completes. gameStoped is set first, so no pending
        // chain starts another round. The dialog subscription itself is not stored.
        view.showDialog().subscribe(() -> {
                    gameRepository.gameStoped = true;
                    perRoundDisposable.clear();
                    fullGameDuration.clear();
                    timers.clear();
                    gameRepository.submitToAnalytics("GameExitedBots");
                    gameRepository.finish();
                }
        );
    }

    public void onPause() {
        gameRepository.onPause();
    }
}
