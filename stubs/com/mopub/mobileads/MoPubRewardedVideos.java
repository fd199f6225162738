// Stand-in for the MoPub SDK's MoPubRewardedVideos (see MoPubRewardedVideoManager).
package com.mopub.mobileads;

public class MoPubRewardedVideos {
    private MoPubRewardedVideos() {
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return MoPubRewardedVideoManager.hasVideo(adUnitId);
    }

    /**
     * Every load fills here; MoPub can report no fill.
     */
    public static void loadRewardedVideo(String adUnitId) {
        MoPubRewardedVideoManager.loadVideo(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId) {
        MoPubRewardedVideoManager.showVideo(adUnitId);
    }
}
