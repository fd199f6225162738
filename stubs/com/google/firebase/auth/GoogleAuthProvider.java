// Stand-in for Firebase Auth's GoogleAuthProvider.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Keeps one token, preferring idToken; Firebase keeps both.
 */
public class GoogleAuthProvider {

    @NonNull
    public static AuthCredential getCredential(@Nullable String idToken, @Nullable String accessToken) {
        if (idToken == null && accessToken == null) {
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        }
        return new AuthCredential(idToken != null ? idToken : accessToken);
    }
}
