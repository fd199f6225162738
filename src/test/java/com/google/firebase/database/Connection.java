package com.google.firebase.database;

import java.util.Collections;

/** Test-only: what .info/connected reports, as a lost or regained network sets it. */
public final class Connection {
    private Connection() {
    }

    public static void set(boolean on) {
        FirebaseDatabase.connected = on;
        FirebaseDatabase.write(Collections.emptyMap());
    }
}
