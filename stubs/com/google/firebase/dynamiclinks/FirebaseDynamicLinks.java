// Stand-in for Firebase Dynamic Links: links are built locally from what the code sets, and a
// link that opened the app is read back from the Intent's data.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /**
     * Succeeds with null when the Intent has no data. Otherwise the link is the data's "link"
     * parameter (a short link made by buildShortDynamicLink) or, without one, the data itself.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        PendingDynamicLinkData result = null;
        if (data != null) {
            String link = data.isHierarchical() ? data.getQueryParameter("link") : null;
            result = new PendingDynamicLinkData(link != null ? Uri.parse(link) : data);
        }
        return completeLater(result);
    }

    static <T> Task<T> completeLater(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(result));
        return source.getTask();
    }
}
