package com.welvilia.model;

/**
 * A sentence card offered in a check list: getCode gives its id and getName its text.
 * suggested_cards is the card's comma-separated list of answer ids.
 */
public class CardsForAnswerAdding {

    public String id;
    public String suggested_cards;
    private final String text;
    private boolean selected;

    public CardsForAnswerAdding(String id, String text, String suggested_cards, boolean selected) {
        this.id = id;
        this.text = text;
        this.suggested_cards = suggested_cards;
        this.selected = selected;
    }

    public String getCode() {
        return id;
    }

    public String getName() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
