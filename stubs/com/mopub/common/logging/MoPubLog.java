// Stand-in for the MoPub SDK's MoPubLog: writes to logcat.
package com.mopub.common.logging;

import android.util.Log;

public class MoPubLog {
    private MoPubLog() {
    }

    public static void i(String message) {
        Log.i("MoPub", message);
    }
}
