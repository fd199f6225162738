package com.google.firebase.remoteconfig;

/** Test-only: whether a Remote Config fetch fails, as it does without a connection. */
public final class Fetch {
    private Fetch() {
    }

    public static void fail(boolean fails) {
        FirebaseRemoteConfig.fetchFails = fails;
    }
}
