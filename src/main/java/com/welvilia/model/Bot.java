package com.welvilia.model;

/**
 * A computer player read from the bots list.
 */
public class Bot {

    public String name;
    public String profile_picture;

    public Bot() {
    }
}
