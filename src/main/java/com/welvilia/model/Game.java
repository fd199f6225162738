/*
 * Game state: players keyed by string, points needed to win, a seconds value, the rounds and a
 * cards order string. toMap copies the fields under their own names. writeToParcel and the Parcel
 * constructor let a Game be passed through Intents or Bundles. Both must handle the fields in the
 * same order: users, points, seconds, rounds, cards order.
 */
package com.welvilia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Game implements Parcelable {

    public Map<String, UserInRoom> users;
    public int points_to_win;
    public int seconds;
    public List<Round> rounds;
    public String cards_order;

    public Game(){}

    public Game(Map<String, UserInRoom> users, int points_to_win, int seconds, List<Round> rounds,
                String cards_order) {
        this.users = users;
        this.points_to_win = points_to_win;
        this.seconds = seconds;
        this.rounds = rounds;
        this.cards_order = cards_order;
    }



    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("users", users);
        result.put("points_to_win", points_to_win);
        result.put("seconds", seconds);
        result.put("rounds", rounds);
        result.put("cards_order", cards_order);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(users);
        // The ints are boxed and written with writeValue, which adds a type tag, so the reader
        // must use readValue and not readInt.
        dest.writeValue(points_to_win);
        dest.writeValue(seconds);
        dest.writeList(rounds);
        dest.writeString(cards_order);
    }



    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Game> CREATOR = new Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel in) {
            return new Game(in);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };

    protected Game(Parcel in) {
        users = new HashMap<>();
        // Passing UserInRoom's class loader lets the map's Parcelable values be recreated.
        in.readMap(users, UserInRoom.class.getClassLoader());

        // The value was written from a primitive int, so it is never null and the unboxing cast
        // holds.
        this.points_to_win = (int) in.readValue(Integer.class.getClassLoader());
        this.seconds = (int) in.readValue(Integer.class.getClassLoader());

        rounds = new ArrayList<>();
        in.readList(rounds, Round.class.getClassLoader());

        // Read last because cards_order was written last.
        this.cards_order = in.readString();
    }



    public Map<String, UserInRoom> getUsers() {
        return users;
    }

    public int getSeconds() {
        return seconds;
    }

    public int pointsToWin() {
        return points_to_win;
    }

    public List<Round> getRounds() {
        return rounds;
    }

    public String getCards_order() {
        return cards_order;
    }

    public void setCards_order(String cards_order) {
        this.cards_order = cards_order;
    }
}
