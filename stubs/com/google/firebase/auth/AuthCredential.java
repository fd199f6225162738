// Stand-in for Firebase Auth's AuthCredential: holds the Google token that identifies the account.
package com.google.firebase.auth;

public class AuthCredential {

    final String token;

    AuthCredential(String token) {
        this.token = token;
    }
}
