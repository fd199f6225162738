package com.welvilia.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds four lists, first through forth, by reference, with no copying or null checks.
 */
public class Triplet {
    public ArrayList<HashMap<String, Object>> first;
    public ArrayList<Integer> second;
    public ArrayList<HashMap<String, Object>> third;
    public ArrayList<String> forth;

    public Triplet(ArrayList<HashMap<String, Object>> first, ArrayList<Integer> second,
                   ArrayList<HashMap<String, Object>> third, ArrayList<String> forth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.forth = forth;
    }
}
