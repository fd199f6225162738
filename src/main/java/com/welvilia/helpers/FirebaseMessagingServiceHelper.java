/*
 * Handles Firebase Cloud Messaging events: a refreshed token is written to the signed-in user's
 * record, and each incoming message with a notification part becomes a local notification.
 * onMessageReceived routes by click action and data. A "START_GAME" click action opens the
 * join-waiting screen for the game id in the data, and any other click action is dropped. With no
 * click action, an "update" data key opens login with a store link, and anything else opens the
 * main screen. Every path first registers the "all" channel through createNotificationChannel.
 * Game notifications use id 0; the other two share id 1000.
 */
package com.welvilia.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welvilia.LoginActivity;
import com.welvilia.MainActivity;
import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.activities.joinfriends.WaitingForEverybodyToJoin;

import java.util.Map;

public class FirebaseMessagingServiceHelper extends FirebaseMessagingService {


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.v("ReceivedMessage", remoteMessage.toString());

        // Data-only messages are ignored, even when they carry an "update" key.
        if(remoteMessage.getNotification() == null){
            return;
        }

        if (remoteMessage.getNotification().getClickAction() != null) {
            // Any click action other than "START_GAME" posts nothing.
            if (remoteMessage.getNotification().getClickAction().equals("START_GAME")) {
                sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getData());
            }
        } else {
            if(remoteMessage.getData().containsKey("update")){
                showUpdateNotification(remoteMessage);
            } else showMainScreenNotification(remoteMessage);
        }
    }

    /**
     * Tapping the update notification opens LoginActivity with "notification" and "update" extras
     * and the store page URL as its data.
     */
    void showUpdateNotification(RemoteMessage remoteMessage) {
        NotificationManager notificationManager = createNotificationChannel();


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_status_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setChannelId("all")
                .setContentText(remoteMessage.getNotification().getBody());


        Intent notificationIntent;

            notificationIntent = new Intent(this, LoginActivity.class);
            notificationIntent.putExtra("notification", "notification");
            notificationIntent.putExtra("update", "update");
            notificationIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.welvilia"));

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With flags 0, if an equal PendingIntent already exists, it is returned unchanged with
        // its old extras.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentIntent(pendingIntent);
        // Id 1000 is shared with showMainScreenNotification, so each post replaces the previous
        // one. OnClearFromRecentService cancels this id.
        notificationManager.notify(1000, builder.build());
    }

    /**
     * Looks the same as the update notification, but tapping it opens MainActivity with no extras.
     */
    void showMainScreenNotification(RemoteMessage remoteMessage) {
        NotificationManager notificationManager = createNotificationChannel();


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_status_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(true)
                .setChannelId("all")
                .setContentText(remoteMessage.getNotification().getBody());


        Intent notificationIntent;


            notificationIntent = new Intent(this, MainActivity.class);


        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentIntent(pendingIntent);
        notificationManager.notify(1000, builder.build());
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */

    private void sendNotification(String messageBody, Map<String, String> data) {


        // The game id comes from the data payload; if the key is absent, null is passed on as the
        // extra.
        String gameId = data.get(Constants.IntentConst.GAME_ID);

        Intent intent = new Intent(this, WaitingForEverybodyToJoin.class);
        intent.putExtra(Constants.IntentConst.GAME_ID, gameId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TOP closes any activities above an existing waiting screen in the task instead of
        // stacking a second copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        NotificationManager notificationManager = createNotificationChannel();


        // Id 0 keeps game invites separate from the id 1000 notifications, and a newer invite
        // replaces the older one.
        notificationManager.notify(0, getNotification(messageBody, intent));
    }




    private Notification getNotification(String messageBody, Intent intent) {
        // FLAG_UPDATE_CURRENT with the fixed request code 0 makes a newer invite overwrite the
        // extras, so the pending intent carries the game id of the latest invite.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_status_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setChannelId("all")
                .setVibrate(new long[] {500, 500, 500, 500, 500})
                .setLights(Color.BLUE, 1, 1)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent).build();
    }


    /**
     * Runs before every post. On Android 8.0 and later, creating a channel whose id already exists
     * only updates its name, so the "all" channel is not duplicated. On older versions, the
     * builder's channel id has no effect.
     */
    private NotificationManager createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel mChannel = new NotificationChannel("all", "Words Against Humanity", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
        }
        return notificationManager;
    }


    /**
     * Stores the new FCM token on the signed-in user's document.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // With no signed-in user, the new token is not stored here.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            String myId = Utills.getMyId(this);
            Utills.updateUserField("token", token, FirebaseFirestore.getInstance(), myId);
        }
    }
}
