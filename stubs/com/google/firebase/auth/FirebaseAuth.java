// Stand-in for Firebase Auth: e-mail/password and Google accounts kept in memory for this process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    // Both maps are only touched on the main looper, where every request is answered.
    private final Map<String, FirebaseUser> byEmail = new HashMap<>();
    private final Map<String, FirebaseUser> byGoogleToken = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;
    /** Only tests set it: the next request fails, as one does when the network drops. */
    static volatile boolean failNext;

    @NonNull
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The listener is called (on the main looper) at once with the current state, then on each sign-in and sign-out. */
    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        notifyLater(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    @NonNull
    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        return later(() -> {
            String key = email.trim().toLowerCase(Locale.ROOT);
            if (!key.matches("[^@\\s]+@[^@\\s]+")) {
                throw new FirebaseAuthException("The email address is badly formatted.");
            }
            if (byEmail.containsKey(key)) {
                throw new FirebaseAuthException("The email address is already in use by another account.");
            }
            if (password.length() < 6) {
                throw new FirebaseAuthException("The given password is invalid. [ Password should be at least 6 characters ]");
            }
            FirebaseUser user = new FirebaseUser(email.trim(), password);
            byEmail.put(key, user);
            return signIn(user);
        });
    }

    @NonNull
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        return later(() -> {
            FirebaseUser user = existing(email);
            if (!password.equals(user.password)) {
                throw new FirebaseAuthException("The password is invalid or the user does not have a password.");
            }
            return signIn(user);
        });
    }

    /** A Google credential's id token identifies the account: the first sign-in with a token creates it. */
    @NonNull
    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        return later(() -> {
            FirebaseUser user = byGoogleToken.get(credential.token);
            if (user == null) {
                user = new FirebaseUser(null, null);
                byGoogleToken.put(credential.token, user);
            }
            return signIn(user);
        });
    }

    /** Nothing is mailed; the request only fails for an unknown address. */
    @NonNull
    public Task<Void> sendPasswordResetEmail(@NonNull String email) {
        return later(() -> {
            existing(email);
            Log.i("FirebaseAuth", "password reset e-mail for " + email);
            return null;
        });
    }

    public void signOut() {
        currentUser = null;
        for (AuthStateListener listener : listeners) notifyLater(listener);
    }

    private FirebaseUser existing(String email) throws FirebaseAuthException {
        FirebaseUser user = byEmail.get(email.trim().toLowerCase(Locale.ROOT));
        if (user == null) {
            throw new FirebaseAuthException("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        return user;
    }

    private AuthResult signIn(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) notifyLater(listener);
        return () -> user;
    }

    private void notifyLater(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    interface Request<T> {
        T run() throws FirebaseAuthException;
    }

    /** Runs the request on the main looper and completes the returned Task with its outcome. */
    static <T> Task<T> later(Request<T> request) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (failNext) {
                    failNext = false;
                    throw new FirebaseAuthException("A network error (such as timeout, interrupted connection or unreachable host) has occurred.");
                }
                source.setResult(request.run());
            } catch (FirebaseAuthException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
