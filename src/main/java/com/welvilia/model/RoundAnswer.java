/*
 * Answer given in a round, holding the card, a name, a timestamp and a user id; toMap copies them
 * under their field names.
 */
package com.welvilia.model;

import java.util.HashMap;
import java.util.Map;

public class RoundAnswer {

    public String card;
    public String name;
    public long timestamp;
    public String userId;

    public RoundAnswer(){

    }
    public RoundAnswer(String card, String name, long timestamp, String userId) {
        this.card = card;
        this.name = name;
        this.timestamp = timestamp;
        this.userId = userId;
    }

    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("card", card);
        result.put("name", name);
        // timestamp is a primitive, so it defaults to 0 when unset and is stored in the map as a
        // boxed Long.
        result.put("timestamp", timestamp);
        result.put("userId", userId);

        return result;
    }


}
