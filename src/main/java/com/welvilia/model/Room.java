/*
 * Empty model with only a no-argument constructor and no fields.
 */
package com.welvilia.model;

public class Room {

    public Room()
    {

    }

}
