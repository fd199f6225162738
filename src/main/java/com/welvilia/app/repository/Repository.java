/*
 * Contract for joining and leaving rooms, listing the players in a room and the bots, tracking
 * disconnects, and learning which game id a player should join.
 */
package com.welvilia.app.repository;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welvilia.model.UserInRoom;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Rooms are always addressed by pointsToWin together with secondsPerRound.
 */
public interface Repository {
    Completable addMe(String myName, String token, String myId, String myPicturePath, Context context, int pointsToWin, int secondsPerRound);

    @SuppressLint("CheckResult")
    Single<List<UserInRoom>> getAllBots();

    /**
     * The returned Disposable is the caller's to dispose when presence should stop.
     */
    Disposable maintainPresence(int pointsToWin, int secondsPerRound, String myId);

    void ejectMe(String myId, int pointsToWin, int secondsPerRound);

    Observable<ArrayList<UserInRoom>> getPlayersInRoom(int pointsToWin, int secondsPerRound);

    Observable<Boolean> monitorDisconnect(String myId, Context context);

    /**
     * Resolves with a game id for the given player.
     */
    Single<String> observeGameIdToJoin(String myId);
}
