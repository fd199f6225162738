package com.welvilia.app.repository;

/**
 * Contract for loading cards, one card's suggested answers, and answers.
 */
public interface ContentLoad {
    void loadCards();
    void loadSuggestedAnswersForCard(String card);
    void loadAnswers();
}
