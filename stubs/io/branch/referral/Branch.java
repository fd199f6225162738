// Stand-in for the Branch SDK: one instance per process. The referring params are the query
// parameters of the link that opened the app, links are built locally (BranchUniversalObject),
// and referral credits are kept in memory. Callbacks are posted to the main looper.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    /** Referral credits of this user; tests in this package may set them. */
    int credits;
    private int creditsAtLastLoad;
    private String identity;

    private Branch() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) instance = new Branch();
        return instance;
    }

    public static Branch getInstance() {
        return getAutoInstance(null);
    }

    public static Branch getInstance(Context context) {
        return getAutoInstance(context);
    }

    public void initSession(BranchReferralInitListener listener, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
            params.put("+clicked_branch_link", data != null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> listener.onInitFinished(params, null));
    }

    public void setIdentity(String userIdentity) {
        identity = userIdentity;
    }

    public void logout() {
        identity = null;
    }

    /** Completed actions earn credits for the referrer, on Branch's side; nothing changes here. */
    public void userCompletedAction(String action) {
    }

    /** Reports whether the credits changed since the last load or redeem. */
    public void loadRewards(BranchReferralStateChangedListener listener) {
        boolean changed = credits != creditsAtLastLoad;
        creditsAtLastLoad = credits;
        main.post(() -> listener.onStateChanged(changed, null));
    }

    public int getCredits() {
        return credits;
    }

    public void redeemRewards(int count, BranchReferralStateChangedListener listener) {
        int redeemed = Math.min(count, credits);
        credits -= redeemed;
        creditsAtLastLoad = credits;
        if (redeemed > 0) main.post(() -> listener.onStateChanged(true, null));
        else main.post(() -> listener.onStateChanged(false, new BranchError("No credits to redeem")));
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchReferralStateChangedListener {
        void onStateChanged(boolean changed, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }
}
