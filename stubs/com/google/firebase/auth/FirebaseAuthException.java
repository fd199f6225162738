// Stand-in for Firebase Auth's FirebaseAuthException: the failure of a sign-in or account request.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    FirebaseAuthException(@NonNull String message) {
        super(message);
    }
}
