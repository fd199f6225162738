/*
 * Static helpers shared across the app: dp/pixel conversion, circle-cropped avatar loading with
 * Glide, and reads and writes of the current user's id and picture in the private "USER_ID"
 * preferences file. The stored id feeds getYourUser, which loads the matching Firestore document
 * from "users". It also feeds getMyUserInRoom, which joins the stored id and picture with the
 * display name from Firebase Auth. Other helpers set the Auth display name, log Firebase Analytics
 * events, update one field of a user document and register a notification channel.
 */
package com.welvilia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.welvilia.helpers.Constants;
import com.welvilia.model.User;
import com.welvilia.model.UserInRoom;

import io.reactivex.Single;

import java.util.Calendar;

public class Utills {
    /**
     * Key in the "USER_ID" preferences file under which the profile picture string is kept; read
     * by getMyProfilePicture and written by setProfilePicture.
     */
    public static final String PROFILE_PICTURE = "PROFILE_PICTURE";

    /**
     * Scales by densityDpi/160, so 16 dp on a 480 dpi screen gives 16 × 3 = 48 px; the int cast
     * truncates, so 5 dp at 240 dpi (scale 1.5) gives 7 px, not 8.
     */
    public static int convertDpToPixel(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float scale = metrics.densityDpi / 160f;
        return (int) (dp * scale);
    }

    /**
     * Inverse of convertDpToPixel but without truncation: 48 px at 480 dpi gives 16.0 dp, and 7 px
     * at 240 dpi gives about 4.67 dp.
     */
    public static float convertPixelsToDp(Context context, float px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.densityDpi / 160f;
        return px / density;
    }

    public static void displayUserProfile(String profilePicture, final Context context, ImageView imageView) {
        // "Empty" is the default getMyProfilePicture returns when no picture was saved, so a user
        // without a stored picture gets the bundled face icon, circle-cropped like a real photo.
        if (profilePicture == null || profilePicture.equals("Empty")) {
            Glide.with(context).load(R.drawable.ic_face_black_48dp).apply(RequestOptions.circleCropTransform()).into(imageView);
        } else {
            // Returning true from onLoadFailed tells Glide the listener has handled the failure;
            // returning false from onResourceReady leaves Glide to put the loaded image into the
            // view as usual.
            RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            };
            RequestBuilder<Drawable> loadImage = Glide.with(context).load(profilePicture).listener(requestListener);
            RequestBuilder<Drawable> placeholder = Glide.with(context).load(R.drawable.ic_face_black_48dp).apply(RequestOptions.circleCropTransform());
            // Both the picture and the fallback are circle-cropped; if loading the picture string
            // fails, the error() request loads the bundled face icon in its place.
            loadImage.error(placeholder).apply(RequestOptions.circleCropTransform()).into(imageView);
        }

    }

    /**
     * Nothing runs until the Single is subscribed; each subscription rereads the stored id and
     * starts a fresh Firestore read.
     */
    public static Single<User> getYourUser(Context context) {
        return Single.create(emitter -> {
            SharedPreferences prefs = context.getSharedPreferences("USER_ID", Context.MODE_PRIVATE);
            String userId = prefs.getString("ID", " ");
            // " " is the default getString returns when no id is stored, the same value getMyId
            // returns, so an unsaved id ends the Single with an error before any Firestore call.
            if (userId.equals(" ")) {
                emitter.onError(new IllegalStateException("User Id not saved"));
            } else {
                FirebaseFirestore.getInstance().collection("users").document(userId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // The Single completes from the Firestore completion callback: a
                        // successful read is mapped to User, while a failed task passes its
                        // exception to onError.
                        if (task.isSuccessful() && task.getResult() != null) {
                            emitter.onSuccess(task.getResult().toObject(User.class));
                        } else {
                            emitter.onError(task.getException());
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the current player's entry with state JOINED, the stored picture and id, the Auth
     * display name, 0, and the current time in epoch milliseconds; with no stored id or picture,
     * the fallbacks " " and "Empty" go in as they are.
     */
    @NonNull
    public static UserInRoom getMyUserInRoom(Context context) {
        return new UserInRoom(Constants.GameConst.JOINED, Utills.getMyProfilePicture(context),
                Utills.getMyId(context), Utills.getUserName(), 0, Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Returns " " when setMyId has never been called; callers can compare against that value as
     * getYourUser does.
     */
    public static String getMyId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USER_ID", Context.MODE_PRIVATE);
        return prefs.getString("ID", " ");
    }

    public static String getMyProfilePicture(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USER_ID", Context.MODE_PRIVATE);
        return prefs.getString(PROFILE_PICTURE, "Empty");
    }

    /**
     * Removes each / ' . # $ [ and ] from the text and keeps all other characters in order, e.g.
     * "a.b/c#1" becomes "abc1". Each character is escaped because . $ [ and ] are regex
     * metacharacters; the contains checks only skip a replaceAll when that character is absent. A
     * null argument throws NullPointerException at the first contains.
     */
    public static String removeSpecialChars(String originalText) {
        if (originalText.contains("/")) {
            originalText = originalText.replaceAll("\\/", "");
        }
        if (originalText.contains("'")) {
            originalText = originalText.replaceAll("\\'", "");
        }
        if (originalText.contains(".")) {
            originalText = originalText.replaceAll("\\.", "");
        }
        if (originalText.contains("#")) {
            originalText = originalText.replaceAll("\\#", "");
        }
        if (originalText.contains("$")) {
            originalText = originalText.replaceAll("\\$", "");
        }
        if (originalText.contains("[")) {
            originalText = originalText.replaceAll("\\[", "");
        }
        if (originalText.contains("]")) {
            originalText = originalText.replaceAll("\\]", "");
        }
        return originalText;
    }

    public static String getUserName() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = firebaseAuth.getCurrentUser();
        // With nobody signed in, the fixed text "No user found" is returned as the name and a
        // Crashlytics breadcrumb is logged rather than throwing.
        if (user == null) {
            Crashlytics.log("NoUserFound");
            return "No user found";
        } else {
            return user.getDisplayName();
        }
    }

    /**
     * The profile update is started but its Task is not observed, so this returns before the new
     * name is saved and the caller hears of no failure; with nobody signed in it only logs to
     * Crashlytics.
     */
    public static void setUsername(String newUsername) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user == null) {
            Crashlytics.log("NoUserFoundSetUsername");
        } else {
            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                    .setDisplayName(newUsername)
                    .build();
            user.updateProfile(profileUpdates);
        }

    }

    /**
     * Same as getUserName() but reads the current user from the given FirebaseAuth instance and
     * logs under its own tag.
     */
    public static String getUserName(FirebaseAuth instance) {
        FirebaseUser user = instance.getCurrentUser();
        if (user == null) {
            Crashlytics.log("NoUserFoundGetUsername");
            return "No user found";
        } else {
            return user.getDisplayName();
        }
    }

    /**
     * Same as setUsername(String) but works on the given FirebaseAuth instance.
     */
    public static void setUsername(FirebaseAuth instance, String newUsername) {
        FirebaseUser user = instance.getCurrentUser();
        if (user == null) {
            Crashlytics.log("NoUserFoundSetUsername");
        } else {
            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                    .setDisplayName(newUsername)
                    .build();
            user.updateProfile(profileUpdates);
        }
    }

    /**
     * Shares the "USER_ID" file with the id; commit() writes synchronously, blocking until the
     * file is saved.
     */
    public static void setProfilePicture(Context context, String profilePicture) {
        SharedPreferences prefs = context.getSharedPreferences("USER_ID", Context.MODE_PRIVATE);
        prefs.edit().putString(PROFILE_PICTURE, profilePicture).commit();
    }

    /**
     * Stored under "ID" in the file getMyId and getYourUser read; saving " " would make both treat
     * the id as missing.
     */
    public static void setMyId(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences("USER_ID", Context.MODE_PRIVATE);
        prefs.edit().putString("ID", id).commit();
    }

    /**
     * Kept in its own "DECK_NUMBER" file under a key of the same name; each call overwrites the
     * previous count.
     */
    public static void updateNumberOfDecksSeen(int numberOfDecks, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DECK_NUMBER", Context.MODE_PRIVATE);
        prefs.edit().putInt("DECK_NUMBER", numberOfDecks).commit();
    }

    /**
     * The overloads without a Bundle send an empty one, so the event is logged with no parameters.
     */
    public static void logToAnalytics(String eventName, Context context) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public static void logToAnalytics(String eventName, Context context, Bundle bundle) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public static void logToAnalytics(String eventName, FirebaseAnalytics mFirebaseAnalytics) {
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public static void logToAnalytics(String eventName, FirebaseAnalytics mFirebaseAnalytics, Bundle bundle) {
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Firestore update() changes only the named field and fails if the document does not exist;
     * the returned Task lets the caller wait on or react to the write.
     */
    public static Task<Void> updateUserField(String fieldName, Object value, FirebaseFirestore firestore, String userId) {
        Log.v("Update", fieldName + " : " + value);
        return firestore.collection("users").document(userId).update(fieldName, value);
    }

    public static NotificationManager createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26); on older versions no channel
        // is created and the manager is returned as is. Notifications must name the channel id
        // "all" to be posted on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("all",
                    "Words Against Humanity", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return notificationManager;
    }
}
