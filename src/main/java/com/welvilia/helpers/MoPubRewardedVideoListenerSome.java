/*
 * No-op implementation of every MoPub rewarded-video callback, so an instance or subclass can
 * override only the events it needs; by itself it reacts to nothing, including load failures and
 * completed rewards.
 */
package com.welvilia.helpers;

import androidx.annotation.NonNull;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Set;

public class MoPubRewardedVideoListenerSome implements MoPubRewardedVideoListener {
    @Override
    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {

    }

    @Override
    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {

    }

    @Override
    public void onRewardedVideoStarted(@NonNull String adUnitId) {

    }

    @Override
    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {

    }

    @Override
    public void onRewardedVideoClicked(@NonNull String adUnitId) {

    }

    @Override
    public void onRewardedVideoClosed(@NonNull String adUnitId) {

    }

    /**
     * Receives all ad unit ids the reward applies to; nothing is granted here.
     */
    @Override
    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {

    }
}
