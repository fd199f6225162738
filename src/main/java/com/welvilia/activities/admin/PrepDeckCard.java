/*
 * Plain value holder whose package-visible fields are set once by the constructor: card text,
 * suggested cards string, selected flag, deck ID and card index.
 */
package com.welvilia.activities.admin;

public class PrepDeckCard {
    String card;
    String suggested_cards;
    Boolean selected;
    String id_deck;
    Integer card_deck_index;

    public PrepDeckCard(String card, String suggested_cards, Boolean selected, String id_deck, Integer card_deck_index) {
        this.card = card;
        this.suggested_cards = suggested_cards;
        this.selected = selected;
        this.id_deck = id_deck;
        this.card_deck_index = card_deck_index;
    }
}
