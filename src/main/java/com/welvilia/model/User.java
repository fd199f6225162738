/*
 * User profile record holding counters such as wins, coins and power values, profile details, a
 * messaging token, deck lists stored as single strings, and three boolean flags. The no-argument
 * constructor leaves every field at its default. toMap copies all seventeen fields under keys
 * equal to their field names.
 */
package com.welvilia.model;

import java.util.HashMap;
import java.util.Map;

public class User {

    public String uid;
    public int wins;
    public int powerRefresher;
    public String name;
    public String profile_picture;
    public long birthday;
    public String gender;
    /**
     * Numeric fields are primitives, so they default to 0 when unset and are boxed when put in the
     * map.
     */
    public int coins;
    public int power1;
    public String token;
    public String decks;
    public String paused_decks;
    public String decks_themed;
    public String paused_decks_themed;
    /**
     * The flags are boxed Boolean. After the no-argument constructor they stay null, and toMap
     * puts that null in the map. The full constructor always sets them to true or false.
     */
    public Boolean ads;
    public Boolean allDecks;
    public Boolean freeGames;

    public User(){

    }

    /**
     * The parameter order differs from the field order: token comes second, and gender comes
     * before birthday. Positional callers must follow this signature.
     */
    public User(String uid, String token, int wins, String name, String profile_picture, int coins,
                String decks, String paused_decks, String gender, long birthday, int power1,
                int powerRefresher, String decks_themed, String paused_decks_themed, boolean ads,
                boolean allDecks, boolean freeGames) {
        this.uid = uid;
        this.wins = wins;
        this.token = token;
        this.name = name;
        this.profile_picture = profile_picture;
        this.coins = coins;
        this.decks = decks;
        this.paused_decks = paused_decks;
        this.birthday = birthday;
        this.gender = gender;
        this.power1 = power1;
        this.powerRefresher = powerRefresher;
        this.decks_themed = decks_themed;
        this.paused_decks_themed = paused_decks_themed;
        this.ads = ads;
        this.allDecks = allDecks;
        this.freeGames = freeGames;
    }

    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("token", token);
        result.put("wins", wins);
        result.put("name", name);
        result.put("coins", coins);
        result.put("decks", decks);
        result.put("paused_decks", paused_decks);
        result.put("profile_picture", profile_picture);
        result.put("birthday", birthday);
        result.put("gender", gender);
        result.put("power1", power1);
        result.put("powerRefresher", powerRefresher);
        result.put("decks_themed", decks_themed);
        result.put("paused_decks_themed", paused_decks_themed);
        result.put("ads", ads);
        result.put("allDecks", allDecks);
        result.put("freeGames", freeGames);
        return result;
    }

}
