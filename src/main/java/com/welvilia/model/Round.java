/*
 * One round: the card text, answers keyed by string, the winner's name and id, and a start value.
 * toMap copies all five fields under their own names.
 */
package com.welvilia.model;

import java.util.HashMap;
import java.util.Map;

public class Round {
    public String card_text;
    public HashMap<String, RoundAnswer> additions;
    public String player_name_winner;
    public String player_id_winner;
    public long round_started;

    public Round() {
    }

    /**
     * The parameter order puts roundStarted before player_id_winner, which differs from the field
     * order.
     */
    public Round(String card_text, HashMap<String, RoundAnswer> additions, String player_name_winner,
                 Long roundStarted, String player_id_winner) {
        this.card_text = card_text;
        this.additions = additions;
        this.player_name_winner = player_name_winner;
        // The boxed roundStarted is unboxed into a long, so passing null throws
        // NullPointerException.
        this.round_started = roundStarted;
        this.player_id_winner = player_id_winner;
    }

    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        result.put("card_text", card_text);
        result.put("additions", additions);
        result.put("player_name_winner", player_name_winner);
        result.put("player_id_winner", player_id_winner);
        result.put("round_started", round_started);
        return result;
    }


}
