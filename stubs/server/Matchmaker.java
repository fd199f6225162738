// Stands in for the game's server, which the app leaves the online matchmaking to. It watches
// rooms3/<lang>/<points>/<seconds>/<uid>; once a room holds 3 or more players it moves up to 6 of
// them into a new live game games3/<id> {users, points_to_win, seconds, cards_order} and writes
// starters/<uid> = id for each, all in one transaction. It runs inside the Realtime Database
// stand-in, which starts it with its first instance.
package server;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Matchmaker {
    private static final String TAG = "Matchmaker";
    private static final int MIN_PLAYERS = 3;
    private static final int MAX_PLAYERS = 6;
    private static boolean started;

    private Matchmaker() {
    }

    public static synchronized void start(FirebaseDatabase database) {
        if (started) return;
        started = true;
        database.getReference("rooms3").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot rooms) {
                for (DataSnapshot lang : rooms.getChildren()) {
                    for (DataSnapshot points : lang.getChildren()) {
                        for (DataSnapshot seconds : points.getChildren()) {
                            int players = 0;
                            boolean stale = false;
                            for (DataSnapshot entry : seconds.getChildren()) {
                                if (entry.hasChild("id")) players++;
                                else stale = true;
                            }
                            if (players >= MIN_PLAYERS || stale) {
                                match(database, lang.getKey(), points.getKey(), seconds.getKey());
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private static void match(FirebaseDatabase database, String lang, String points, String seconds) {
        String gameId = database.getReference("games3").push().getKey();
        database.getReference().runTransaction(new Transaction.Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public Transaction.Result doTransaction(MutableData root) {
                MutableData room = root.child("rooms3").child(lang).child(points).child(seconds);
                Map<String, Object> entries = room.getValue(Map.class);
                if (entries == null) return Transaction.abort();
                List<String> waiting = new ArrayList<>();
                for (Map.Entry<String, Object> e : new TreeMap<>(entries).entrySet()) {
                    if (e.getValue() instanceof Map && ((Map<?, ?>) e.getValue()).get("id") != null) {
                        waiting.add(e.getKey());
                    } else {
                        // A presence stamp written after its player had already left the room.
                        room.child(e.getKey()).setValue(null);
                    }
                }
                if (waiting.size() < MIN_PLAYERS) return Transaction.success(root);
                Integer cards = root.child("cards_number").child(lang).getValue(Integer.class);
                if (cards == null) {
                    Log.w(TAG, "No cards_number/" + lang + ": players left waiting");
                    return Transaction.success(root);
                }
                Map<String, Object> users = new HashMap<>();
                for (String uid : waiting.subList(0, Math.min(MAX_PLAYERS, waiting.size()))) {
                    Map<String, Object> user = new HashMap<>((Map<String, Object>) entries.get(uid));
                    user.put("status", "JOINED");
                    user.put("points", 0);
                    users.put(uid, user);
                    room.child(uid).setValue(null);
                    root.child("starters").child(uid).setValue(gameId);
                }
                Map<String, Object> game = new HashMap<>();
                game.put("users", users);
                game.put("points_to_win", Integer.valueOf(points));
                game.put("seconds", Integer.valueOf(seconds));
                game.put("cards_order", cardsOrder(cards));
                root.child("games3").child(gameId).setValue(game);
                Log.i(TAG, "games3/" + gameId + " for " + users.keySet());
                return Transaction.success(root);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot data) {
            }
        });
    }

    /** Card ids 1..count shuffled, as "n,n,...", the format the app writes for friends games. */
    private static String cardsOrder(int count) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 1; i <= count; i++) ids.add(i);
        Collections.shuffle(ids);
        StringBuilder order = new StringBuilder();
        for (Integer id : ids) {
            if (order.length() > 0) order.append(',');
            order.append(id);
        }
        return order.toString();
    }
}
