package com.google.firebase.database;

/** Test-only: security rules that refuse a path and everything under it, as a lost permission does. */
public final class Rules {
    private Rules() {
    }

    public static void deny(String path) {
        FirebaseDatabase.denied.add(path);
    }

    public static void allowAll() {
        FirebaseDatabase.denied.clear();
    }
}
