// Stand-in for the MoPub SDK's ConsentDialogListener.
package com.mopub.common.privacy;

import androidx.annotation.NonNull;

import com.mopub.mobileads.MoPubErrorCode;

public interface ConsentDialogListener {
    void onConsentDialogLoaded();

    void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode);
}
