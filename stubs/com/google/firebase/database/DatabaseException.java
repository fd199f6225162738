// Stand-in for the Firebase Realtime Database SDK: its unchecked exception.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
