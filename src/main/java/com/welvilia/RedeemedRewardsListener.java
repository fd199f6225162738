/*
 * Handles Branch's reply to the reward redemption started by MainActivity.checkBranchRewards. On
 * success it shows the activity's credits dialog. In a session opened from a Branch link, it also
 * pushes a notification to App.token and logs an analytics event.
 */
package com.welvilia;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvilia.app.App;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;

class RedeemedRewardsListener implements Branch.BranchReferralStateChangedListener {
    final MainActivity activity;

    RedeemedRewardsListener(MainActivity mainActivity) {
        activity = mainActivity;

    }


    @Override
    public void onStateChanged(boolean changed, BranchError error) {
        if (error != null) {
            Log.v("ERROR", error.getMessage());
        } else {
            activity.showCreditsDialog();
            // Only the first session opened from a Branch link sends the notification. A failure
            // while building the JSON is logged.
            if (App.isFirstSessionFromBranch) {
                try {
                    activity.sendNotification(App.token);
                    Bundle bundle = new Bundle();

                    FirebaseAnalytics.getInstance(activity).logEvent("received_coins_player", bundle);
                } catch (JSONException e) {
                    Log.e("ERROR", e.getLocalizedMessage());
                }
            }
        }
    }
}
