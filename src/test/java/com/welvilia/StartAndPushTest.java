/*
 * Checks the app's start and its push handling. Each test resets the shared back end through
 * TestSupport and builds a fresh messaging service. It then calls the service directly with
 * RemoteMessages or tokens and inspects what the shadow NotificationManager holds and which intent
 * each notification's PendingIntent carries. Token tests poll Firestore through TestSupport's
 * waiting helpers. The update-push test replays the login activity's lifecycle to see it forward a
 * signed-in user.
 */
package com.welvilia;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.welvilia.activities.joinfriends.WaitingForEverybodyToJoin;
import com.welvilia.app.App;
import com.welvilia.helpers.FirebaseMessagingServiceHelper;
import com.welvilia.helpers.OnClearFromRecentService;
import com.welvilia.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.Map;

import static com.welvilia.TestSupport.firestoreUser;
import static com.welvilia.TestSupport.settle;
import static com.welvilia.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndPushTest {
    /**
     * Robolectric's application for this run; tests cast it to App and use its system services and
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private FirebaseMessagingServiceHelper service;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Only create() is run, so onMessageReceived and onNewToken are called straight on the
        // instance without a start command.
        service = Robolectric.buildService(FirebaseMessagingServiceHelper.class).create().get();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers a push with a notification part and returns the notification posted under id. */
    private Notification push(String body, String clickAction, Map<String, String> data, int id) {
        // Callers pass the id they expect the service to post under, e.g. 0 for a START_GAME
        // invite and 1000 for other pushes; a wrong id finds no notification and the check below
        // fails.
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification(body, clickAction), data));
        Notification notification = notifications().getNotification(id);
        assertEquals(body, shadowOf(notification).getContentText());
        return notification;
    }

    private static Intent opened(Notification notification) {
        // getSavedIntent returns the intent the PendingIntent was built with, so the target
        // activity and extras can be checked without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void appStartBuildsTheGraph() {
        assertTrue(app instanceof App);
        // Resolving the request queue shows that the component App built at start can supply it.
        assertNotNull(((App) app).component().requestQueue());
    }

    @Test
    public void newTokenIsStoredForTheSignedInUserOnly() {
        User me = TestSupport.signIn("Tess", 100);
        service.onNewToken("fresh-token");
        // The token write is asynchronous, so the test polls the Firestore profile until it holds
        // the new token.
        waitUntil(() -> "fresh-token".equals(firestoreUser(me.uid).token));
        FirebaseAuth.getInstance().signOut();
        // With no signed-in user the token must not be stored anywhere.
        service.onNewToken("signed-out-token");
        // settle gives any stray write time to land before the stored token is checked to be
        // unchanged.
        settle();
        assertEquals("fresh-token", firestoreUser(me.uid).token);
    }

    @Test
    public void gameInvitePushOpensTheFriendsRoom() {
        Notification n = push("Ann invites you", "START_GAME", Collections.singletonMap("game_id", "AB12"), 0);
        Intent intent = opened(n);
        assertEquals(WaitingForEverybodyToJoin.class.getName(), intent.getComponent().getClassName());
        assertEquals("AB12", intent.getStringExtra("game_id"));
        // Any other click action shows nothing.
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("x", "OTHER"), null));
        // A size of 1 means the OTHER action posted nothing beyond the invite, and the null data
        // map was accepted.
        assertEquals(1, notifications().size());
    }

    @Test
    public void updatePushOpensLoginWithTheStoreLink() {
        Intent intent = opened(push("New version", null, Collections.singletonMap("update", "1"), 1000));
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.hasExtra("notification") && intent.hasExtra("update"));
        assertEquals("https://play.google.com/store/apps/details?id=com.welvilia", intent.getDataString());
    }

    @Test
    public void otherPushOpensMain() {
        Intent intent = opened(push("Hello", null, null, 1000));
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void tappingTheUpdatePushOpensTheStoreThenTheApp() {
        TestSupport.signIn("Sam", 100);
        Intent tap = opened(push("New version", null, Collections.singletonMap("update", "1"), 1000));
        // setup runs create, start and resume; with the update extra the login screen opens the
        // store at once, which is read back here as the next started activity.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, tap).setup();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.welvilia", store.getDataString());
        settle();
        // After the store intent nothing else is queued, so the login check has not yet sent the
        // signed-in user on.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Back from the store: the login check runs and the signed-in user goes home.
        login.pause().stop().restart().start().resume();
        settle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Ending the activity here keeps it from running on into the next test.
        login.pause().stop().destroy();
    }

    @Test
    public void swipingTheTaskAwayClearsTheBackgroundNotification() {
        push("Ann invites you", "START_GAME", Collections.singletonMap("game_id", "AB12"), 0);
        push("Hello", null, null, 1000);
        ServiceController<OnClearFromRecentService> clear =
                Robolectric.buildService(OnClearFromRecentService.class, new Intent()).create().startCommand(0, 1);
        clear.get().onTaskRemoved(new Intent());
        // Only the background notification under id 1000 is cancelled; the invite under id 0
        // stays.
        assertNull(notifications().getNotification(1000));
        assertNotNull(notifications().getNotification(0));
        assertTrue(shadowOf(clear.get()).isStoppedBySelf());
    }
}
