/*
 * Suggestion of a word for a card, holding an id, the card text, the suggested word and a users_id
 * string; toMap copies all four fields under their field names, including id.
 */
package com.welvilia.model;

import java.util.HashMap;
import java.util.Map;

public class SuggestedCard {

    public String id;

    public String card_text;

    public String suggested_word;

    /**
     * Held as a single String, not a collection.
     */
    public String users_id;


    public SuggestedCard() {
    }


    public SuggestedCard(String id, String card_text, String suggested_word, String users_id) {
        this.id = id;
        this.card_text = card_text;
        this.suggested_word = suggested_word;
        this.users_id = users_id;
    }


    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("card_text", card_text);
        result.put("suggested_word", suggested_word);
        result.put("users_id", users_id);

        return result;
    }
}
