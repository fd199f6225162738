/*
 * Holds the setup all tests share. A static initializer points the app's FCM sends at the send
 * server started here, before any test reads those properties. reset() clears private singletons
 * and statics by reflection and reopens both databases' rules, so each test starts from the same
 * back end. signIn() creates an account the way sign-up would. The waiting helpers drive
 * Robolectric's paused main looper while real background threads finish, and await() and read()
 * build on waitUntil to turn Firebase tasks and listeners into plain return values.
 */
package com.welvilia;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.app.App;
import com.welvilia.model.User;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.branch.referral.Branch;
import server.FcmSendServer;
import server.Matchmaker;

import static org.junit.Assert.fail;

/** What every test shares: a fresh back end, a signed-in player, and waiting for the app. */
public final class TestSupport {
    /**
     * Counter that makes each signIn email unique across the run, e.g. two accounts named Tess get
     * the suffixes 1 and 2.
     */
    private static final AtomicInteger USERS = new AtomicInteger();

    static {
        // Before Constants is loaded: the app's FCM sends go to the local stand-in, with its key.
        System.setProperty("fcm.url", FcmSendServer.start());
        System.setProperty("fcm.key", FcmSendServer.SERVER_KEY);
    }

    private TestSupport() {
    }

    /** Starts the stand-ins anew from the seed file and clears the app's statics. */
    public static void reset() {
        try {
            // The fields are private, so they are set through reflection; a wrong field name
            // throws and is turned into an AssertionError that fails the test.
            setStatic(FirebaseDatabase.class, "instance", null);
            setStatic(FirebaseDatabase.class, "connected", true);
            ((List<?>) getStatic(FirebaseDatabase.class, "registrations")).clear();
            setStatic(Matchmaker.class, "started", false);
            setStatic(FirebaseFirestore.class, "instance", null);
            setStatic(Branch.class, "instance", null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Both databases are opened to every read and write, undoing any Rules.deny a previous
        // test set.
        com.google.firebase.database.Rules.allowAll();
        com.google.firebase.firestore.Rules.allowAll();
        // Signing out means a test only has a user if it calls signIn itself.
        FirebaseAuth.getInstance().signOut();
        FcmSendServer.received().clear();
        // These App fields are static and would otherwise keep whatever a previous test set, so
        // each is put back to a fixed value.
        App.append = "";
        App.ads = true;
        App.token = null;
        App.freeGames = false;
        App.isFirstSessionFromBranch = false;
    }

    /** Creates an account, its Firestore profile and the app's saved id, as sign-up leaves them. */
    public static User signIn(String name, int coins) {
        String email = name.toLowerCase() + USERS.incrementAndGet() + "@example.com";
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // await fails the test if account creation fails, so execution only goes on with the uid
        // of a new account.
        String uid = await(auth.createUserWithEmailAndPassword(email, "secret123")).getUser().getUid();
        Utills.setUsername(auth, name);
        // The token is derived from the uid, e.g. uid abc gives token-abc, so different users'
        // tokens differ.
        User user = new User(uid, "token-" + uid, 0, name, "Empty", coins, "0,1,2,3", "", "male",
                0L, 0, 0, "", "", true, false, false);
        await(FirebaseFirestore.getInstance().collection("users").document(uid).set(user));
        Context context = RuntimeEnvironment.getApplication();
        // The saved id is what the app reads as the current player, so screens opened afterwards
        // act for this uid.
        Utills.setMyId(context, uid);
        Utills.setProfilePicture(context, "Empty");
        return user;
    }

    /** The Realtime Database's data at path, read once as a screen reads it. */
    public static DataSnapshot read(String path) {
        AtomicReference<DataSnapshot> snapshot = new AtomicReference<>();
        // A single-value listener fires once; onCancelled does nothing, so a refused read leaves
        // the snapshot null and waitUntil fails at its deadline.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                snapshot.set(data);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitUntil(() -> snapshot.get() != null);
        return snapshot.get();
    }

    public static User firestoreUser(String uid) {
        return await(FirebaseFirestore.getInstance().collection("users").document(uid).get()).toObject(User.class);
    }

    public static <T> T await(com.google.android.gms.tasks.Task<T> task) {
        waitUntil(task::isComplete);
        // A failed task becomes an AssertionError carrying its exception, so a caller never
        // receives a result from a failed read or write.
        if (!task.isSuccessful()) throw new AssertionError(task.getException());
        return task.getResult();
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 15 seconds of real time; each pass runs the main looper, then sleeps 10
        // ms so background threads can deliver callbacks for the next pass to run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not reached in time");
            ShadowLooper.idleMainLooper();
            sleep(10);
        }
        // One last idle runs work posted by the callback that made the condition true.
        ShadowLooper.idleMainLooper();
    }

    /** Lets queued work settle: the main looper and short background tasks. */
    public static void settle() {
        // Twenty passes of 10 ms give about 200 ms; unlike waitUntil it has no condition and never
        // fails.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag keeps it visible to the caller; the helper just returns
            // early.
            Thread.currentThread().interrupt();
        }
    }

    private static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
