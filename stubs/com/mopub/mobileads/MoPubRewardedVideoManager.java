// Stand-in for the MoPub SDK's MoPubRewardedVideoManager: the process-wide rewarded video state.
// Every load fills; a shown video plays through and pays a successful reward. Callbacks are
// posted to the main looper and go to the listener set at that time.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideoManager {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> loaded = new HashSet<>();
    private static MoPubRewardedVideoListener listener;

    private MoPubRewardedVideoManager() {
    }

    public static void setVideoListener(MoPubRewardedVideoListener videoListener) {
        listener = videoListener;
    }

    static boolean hasVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    static void loadVideo(String adUnitId) {
        MAIN.post(() -> {
            loaded.add(adUnitId);
            if (listener != null) listener.onRewardedVideoLoadSuccess(adUnitId);
        });
    }

    static void showVideo(String adUnitId) {
        boolean available = loaded.remove(adUnitId);
        MAIN.post(() -> {
            MoPubRewardedVideoListener l = listener;
            if (l == null) return;
            if (!available) {
                l.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
                return;
            }
            l.onRewardedVideoStarted(adUnitId);
            l.onRewardedVideoCompleted(Collections.singleton(adUnitId), MoPubReward.success("coins", 50));
            l.onRewardedVideoClosed(adUnitId);
        });
    }
}
