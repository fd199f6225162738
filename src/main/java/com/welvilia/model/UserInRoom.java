/*
 * Player entry in a room, holding status, picture, id, name, a presence value and points. It is
 * Parcelable so it can travel inside a Game's parcelled users map. Its equals and hashCode depend
 * on the id alone, so two entries with the same id match in sets and as map keys even if their
 * points or status differ.
 */
package com.welvilia.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class UserInRoom implements Parcelable {

    public String status;
    public String picture;
    public String id;
    public String name;
    public long presence;
    public int points;

    public UserInRoom(){

    }

    public UserInRoom(String status, String picture, String id, String name, int points, long presence) {
        this.status = status;
        this.picture = picture;
        this.id = id;
        this.name = name;
        this.points = points;
        this.presence = presence;
    }

    /**
     * Reads in exactly the order writeToParcel writes: four strings, then the long, then the int.
     * Changing only one side misaligns every later field.
     */
    protected UserInRoom(Parcel in) {
        status = in.readString();
        picture = in.readString();
        id = in.readString();
        name = in.readString();
        presence = in.readLong();
        points = in.readInt();
    }

    public static final Creator<UserInRoom> CREATOR = new Creator<UserInRoom>() {
        @Override
        public UserInRoom createFromParcel(Parcel in) {
            return new UserInRoom(in);
        }

        @Override
        public UserInRoom[] newArray(int size) {
            return new UserInRoom[size];
        }
    };

    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("picture", picture);
        result.put("id", id);
        result.put("name", name);
        result.put("points", points);
        result.put("presence", presence);
        return result;
    }


    @NonNull
    @Override
    public String toString() {
        // For example, name "Bo" with 3 points gives "Bo 3"; a null name prints as "null".
        return name + " " + points;
    }

    // Two users are equal when both have the same non-null id
    @Override
    public boolean equals(@Nullable Object obj) {

        if(obj == null)
            return false;

        if(!(obj instanceof UserInRoom))
            return false;

        UserInRoom item = (UserInRoom)obj;

        // Status, points and the other fields play no part in the comparison.
        if(id!= null && item.id !=null)
            return id.equals(item.id);

        else return false;

    }

    @Override
    public int hashCode() {
        // Built from the id alone, as equals is
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(picture);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeLong(presence);
        dest.writeInt(points);
    }
}
