/*
 * Backs the game-room flow with Firebase: it streams the players of a room, waits for a game id
 * handed to this player, reports connection state, keeps a presence time fresh, loads bots, and
 * adds or removes the player. A room is one node per language, points and seconds setting, with a
 * child per player id. addMe writes that child, maintainPresence refreshes its presence field on a
 * timer, getPlayersInRoom reads every child on each change, and ejectMe deletes it. The three
 * listener-backed streams detach their listener when disposed, and the Firestore bot list is kept
 * in a field for later calls.
 */
package com.welvilia.app.repository;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.app.App;
import com.welvilia.model.Bot;
import com.welvilia.model.UserInRoom;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Rooms, starters and bot ids live in the Realtime Database, while the bot list itself is read
 * from Firestore. Room paths nest under ROOMS by language, then points to win, then seconds per
 * round, then the player id.
 */
public class RepositoryImpl implements Repository {
    public static final String TAG = "RepositoryImpl";
    public static final String STARTERS = "starters";
    public static final String ROOMS = "rooms3";
    public static final String PRESENCE = "presence";
    public final String BOTS = "bots1" + App.append;

    FirebaseDatabase database = FirebaseDatabase.getInstance();
    private FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Cache filled by getAllBots. It is null until the first successful Firestore read, then
     * reused for as long as it holds entries.
     */
    List<UserInRoom> bots;

    /**
     * Maps each room snapshot to a new list with one player per child node, in snapshot order, so
     * every change yields a full fresh list. An absent room node gives an empty list, not an
     * error.
     */
    @Override
    @SuppressLint("CheckResult")
    public Observable<ArrayList<UserInRoom>> getPlayersInRoom(int pointsToWin, int secondsPerRound) {
        return observeRoom(pointsToWin, secondsPerRound)
                .map(snapshot -> {
                    ArrayList<UserInRoom> players = new ArrayList<>();
                    if (snapshot.exists()) {
                        Log.v("PlayersChanged", String.valueOf(snapshot.getChildrenCount()));
                        for (DataSnapshot each : snapshot.getChildren()) {
                            UserInRoom userInRoom = each.getValue(UserInRoom.class);
                            players.add(userInRoom);
                        }
                    }
                    return players;
                });
    }


    /**
     * Emits the full node when attached and again after every change. A cancelled listener ends
     * the stream with an IllegalStateException carrying the database message. Disposing removes
     * the listener.
     */
    private Observable<DataSnapshot> observeRoom(int pointsToWin, int secondsPerRound) {
        return Observable.create(emitter -> {
                    // For example, pointsToWin 10 and secondsPerRound 30 resolve to ROOMS, then
                    // the language, then 10, then 30, which is the same node that addMe,
                    // maintainPresence and ejectMe write under.
                    DatabaseReference reference = database.getReference(ROOMS)
                            .child(App.getLanguage())
                            .child(String.valueOf(pointsToWin))
                            .child(String.valueOf(secondsPerRound));
                    ValueEventListener listener = reference.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            Log.v("Observing", "Room");
                            emitter.onNext(snapshot);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            emitter.onError(new IllegalStateException(error.getMessage()));
                        }
                    });
                    // Without this the listener would keep firing into a disposed emitter and stay
                    // attached after unsubscription.
                    emitter.setCancellable(() -> reference.removeEventListener(listener));
                }
        );
    }

    @Override
    public Single<String> observeGameIdToJoin(String myId) {
        // Succeeds with the first value found under starters/myId. Nothing is emitted while the
        // entry is absent, and a cancelled read ends it with an error.
        return Single.create(emitter -> {
            ValueEventListener listener = database.getReference(STARTERS)
                    .child(myId)
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                String gameIdToJoin = dataSnapshot.getValue(String.class);
                                // The entry is deleted before emitting so the game id is
                                // consumed once. Later events cannot emit again, because a Single
                                // succeeds only once.
                                database.getReference(STARTERS).child(myId).removeValue();
                                emitter.onSuccess(gameIdToJoin);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            emitter.onError(databaseError.toException());
                        }
                    });
            // Disposal also happens once the Single succeeds, so the listener is detached right
            // after the game id is delivered.
            emitter.setCancellable(() -> database.getReference(STARTERS).child(myId).removeEventListener(listener));
        });

    }


    /**
     * Emits true or false from the special .info/connected path when attached and again whenever
     * the client's link to the database changes.
     */
    @Override
    public Observable<Boolean> monitorDisconnect(String myId, Context context) {
        return Observable.create(emitter -> {
            ValueEventListener listener = database.getReference(".info/connected").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    boolean connected = snapshot.getValue(Boolean.class);
                    emitter.onNext(connected);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
            emitter.setCancellable(() -> database.getReference(".info/connected").removeEventListener(listener));
        });
    }


    /**
     * Interval emits first after one full period, so the first write lands 15 seconds in, not at
     * once. Writes continue until the returned Disposable is disposed.
     */
    @Override
    public Disposable maintainPresence(int pointsToWin, int secondsPerRound, String myId) {
        // Refreshes the presence timestamp every 15 seconds
        return Observable.interval(15, TimeUnit.SECONDS)
                .subscribe(aLong -> {
                    Log.v("Presence", "Maintained");
                    // ServerValue.TIMESTAMP is filled in with the server's clock on write, so
                    // presence times from different devices share one clock.
                    database.getReference(ROOMS)
                            .child(App.getLanguage())
                            .child(String.valueOf(pointsToWin))
                            .child(String.valueOf(secondsPerRound))
                            .child(myId)
                            .child(PRESENCE)
                            .setValue(ServerValue.TIMESTAMP);
                });
    }

    /**
     * Returns the cached list when it has entries. Otherwise it reads the list collection under
     * the language's bots document, turns each Bot into a JOINED UserInRoom with score 0 and time
     * 0, stores the result in bots and emits it. A failed read ends in the task's exception.
     */
    @Override
    @SuppressLint("CheckResult")
    public Single<List<UserInRoom>> getAllBots() {
        return Single.create(emitter -> {
            if (bots != null && bots.size() != 0) {
                emitter.onSuccess(bots);
            } else {
                firestore
                        .collection(App.getLanguage())
                        .document("bots")
                        .collection("list")
                        .get()
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful())
                                emitter.onError(task.getException());
                            else {
                                if (task.getResult() != null) {
                                    // The cache is replaced only after a successful read, so a
                                    // failed call keeps the earlier value and the next call reads
                                    // again.
                                    bots = new ArrayList<>();
                                    List<Bot> botList = task.getResult().toObjects(Bot.class);
                                    for (Bot bot : botList) {
                                        // Ids come from the list size before each add, so three
                                        // bots become bot0, bot1 and bot2 in result order.
                                        bots.add(new UserInRoom("JOINED", bot.profile_picture, "bot" + bots.size(), bot.name, 0, 0L));
                                    }
                                    // An empty collection leaves bots as an empty list. The size
                                    // check at the top treats that like null, so the next call
                                    // reads Firestore again.
                                    if (bots.size() > 0) {
                                        emitter.onSuccess(bots);
                                    } else {
                                        emitter.onError(new IllegalStateException("BotsAreSomehowEmpty"));
                                    }
                                }
                            }
                        });

            }
        });
    }


    /**
     * Writes this player's node with status JOINED and score 0, completing once the database
     * acknowledges the write or failing with the task's exception. setValue replaces the whole
     * node.
     */
    @Override
    public Completable addMe(String myName, String token, String myId, String myPicturePath, Context context, int pointsToWin, int secondsPerRound) {
        return Completable.create(emitter -> {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The join time is epoch milliseconds from the device clock, unlike the server-side
            // timestamp that presence uses.
            long timestamp = calendar.getTimeInMillis();
            UserInRoom me = new UserInRoom("JOINED", myPicturePath, myId, myName, 0, timestamp);
            database.getReference(ROOMS)
                    .child(App.getLanguage())
                    .child(String.valueOf(pointsToWin))
                    .child(String.valueOf(secondsPerRound))
                    .child(myId)
                    .setValue(me)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                emitter.onComplete();
                            } else
                                emitter.onError(task.getException());
                        }
                    });
        });
    }




    /**
     * Deletes this player's child inside a transaction on the room node. The handler may run more
     * than once if the node changes meanwhile, and setting the child to null each time gives the
     * same result. The outcome is only logged, so the caller gets no success or failure signal.
     */
    @Override
    public void ejectMe(String myId, int pointsToWin, int secondsPerRound) {
        DatabaseReference reference = database.getReference(ROOMS)
                .child(App.getLanguage())
                .child(String.valueOf(pointsToWin))
                .child(String.valueOf(secondsPerRound));
        reference.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                currentData.child(myId).setValue(null);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                Log.v("GameInitiatorPresenter", "Finished");
            }
        });
    }
}
