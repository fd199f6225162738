package com.welvilia.model;

/**
 * A theme players suggest for a new deck. The public fields are the stored keys theme, votes and
 * tobemade (true once the deck is being made).
 */
public class SuggestedDeck {

    public String theme;
    public int votes;
    public boolean tobemade;

    public SuggestedDeck(String theme, int votes, boolean tobemade) {
        this.theme = theme;
        this.votes = votes;
        this.tobemade = tobemade;
    }
}
