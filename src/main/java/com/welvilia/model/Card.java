package com.welvilia.model;

/**
 * A sentence card. suggested_cards is a comma-separated list of answer ids; reports counts how
 * often players reported the card.
 */
public class Card {

    public String text;
    public String suggested_cards;
    public int reports;

    public Card() {
    }

    public Card(String text, String suggested_cards, int reports) {
        this.text = text;
        this.suggested_cards = suggested_cards;
        this.reports = reports;
    }
}
