/*
 * Declares the two sides of the game-start screen. The presenter takes lifecycle and setup calls
 * and drives filling the room with bots. The view draws the player list and connection errors,
 * shows toasts, supplies the bot wait time in seconds and can close itself.
 */
package com.welvilia.activities.game_initiator;

import android.content.Context;

import com.welvilia.model.UserInRoom;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class GameInitiatorContract {
    public interface Presenter{
        void onCreate(Context context);
        Disposable displayRoomPlayers(List<UserInRoom> bots);
        void onStop();
        void initialize(int secondsPerRound, int pointsToWin, String myId, UserInRoom myUser);
        void startAddingBots(UserInRoom myUser, List<UserInRoom> bots);
    }

    public interface View{
        void initialize();
        Single<Long> loadBotWaitTime();
        void displayPlayers(ArrayList<UserInRoom> displayUsers, boolean online);
        void displayInternetConnectionError(boolean value);
        void showToast(int messageRes);

        void finish();
    }
}
