package com.google.firebase.auth;

/** Test-only: the next Auth request fails, as one does when the network drops. */
public final class Network {
    private Network() {
    }

    public static void dropNextRequest() {
        FirebaseAuth.failNext = true;
    }
}
