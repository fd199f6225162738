// Stand-in for the Firebase Realtime Database SDK: transaction handler and results.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        /**
         * Called once here, under the lock; the SDK may call it repeatedly.
         */
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final MutableData data;

        private Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(true, resultData);
    }

    public static Result abort() {
        return new Result(false, null);
    }
}
