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
 * Rooms are always addressed by roomId together with playingFormation.
 */
public interface Repository {
    Completable addMe(String myId, String name, String avatar, String seat, Context context, int roomId, int myPlayingFormation);

    @SuppressLint("CheckResult")
    Single<List<UserInRoom>> getAllBots();

    /**
     * The returned Disposable is the handle the caller keeps to stop presence upkeep.
     */
    Disposable maintainPresence(int roomId, int playingFormation, String childName);

    void ejectMe(String childName, int roomId, int playingFormation);

    Observable<ArrayList<UserInRoom>> getPlayersInRoom(int roomId, int playingFormation);

    Observable<Boolean> monitorDisconnect(String childName, Context context);

    Single<String> observeGameIdToJoin(String myId);
}
