/*
 * Room located by coordinates, holding boxed latitude and longitude (null until set) and its users
 * keyed by string; toMap copies them under "lat", "longt" and "users".
 */
package com.welvilia.model;

import java.util.HashMap;
import java.util.Map;

public class RoomNearBy {

    public Double lat;
    public Double longt;
    public HashMap<String, UserInRoom> users;

    public RoomNearBy() {
    }

    public RoomNearBy(Double lat, Double longt, HashMap<String, UserInRoom> users) {
        this.lat = lat;
        this.longt = longt;
        this.users = users;
    }

    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("lat", lat);
        result.put("longt", longt);
        result.put("users", users);

        return result;
    }




}
