/*
 * Card deck record holding a list of card strings, a picture, a name and a card count; toMap
 * copies the four fields under keys equal to their field names.
 */
package com.welvilia.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Deck  {

    public List<String> cards;
    public String picture;
    public String name;
    /**
     * Stored as given and never derived from cards.size().
     */
    public int cards_number;


    public Deck() {}

    public Deck(List<String> cards, String picture, String name, int cards_number) {
        this.cards = cards;
        this.picture = picture;
        this.name = name;
        this.cards_number = cards_number;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // cards must be non-null here. Each item is followed by ", ", so picture "p" with cards
        // ["a","b"] gives "p, a, b, ".
        builder.append(picture).append(", ");

        for (String card : cards)
            builder.append(card).append(", ");


        return builder.toString();
    }

    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("cards", cards);
        result.put("picture", picture);
        result.put("cards_number", cards_number);
        result.put("name", name);
        return result;
    }
}
