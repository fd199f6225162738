package com.google.firebase.firestore;

/** Test-only: security rules that refuse a path and everything under it, as a lost permission does. */
public final class Rules {
    private Rules() {
    }

    public static void deny(String path) {
        FirebaseFirestore.denied.add(path);
    }

    public static void allowAll() {
        FirebaseFirestore.denied.clear();
    }
}
