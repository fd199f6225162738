// Stand-in for Firebase Remote Config: the values are the defaults set from an XML resource. There
// is no server, so a fetch succeeds and brings nothing new, or fails when a test says so.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private final FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings();
    private volatile Map<String, String> values = Collections.emptyMap();
    /** Whether a fetch fails, as it does without a connection; only tests change it. */
    static volatile boolean fetchFails;

    @NonNull
    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Reads {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>}. */
    public void setDefaults(int resourceId) {
        Map<String, String> map = new HashMap<>();
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        try {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) map.put(key, value);
                    key = null;
                    value = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("FirebaseRemoteConfig", "Encountered an error while parsing the defaults XML file.", e);
            return;
        } finally {
            parser.close();
        }
        values = map;
    }

    @NonNull
    public Task<Void> fetch() {
        return fetch(43200);
    }

    @NonNull
    public Task<Void> fetch(long cacheExpirationSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            // Fails only when fetchFails is set, never from the network as Firebase's fetch can.
            if (fetchFails) source.setException(new FirebaseException("The fetch failed: no connection"));
            else source.setResult(null);
        });
        return source.getTask();
    }

    /** False: a fetch never brings values to activate. */
    public boolean activateFetched() {
        return false;
    }

    public boolean getBoolean(@NonNull String key) {
        String value = values.get(key);
        return value != null && TRUE.matcher(value).matches();
    }

    public long getLong(@NonNull String key) {
        String value = values.get(key);
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @NonNull
    public String getString(@NonNull String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    @NonNull
    public FirebaseRemoteConfigInfo getInfo() {
        // Only the settings are given; Firebase's info also reports the last fetch time and
        // status, which this stub lacks.
        return () -> settings;
    }
}
