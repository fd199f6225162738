// Stand-in for the MoPub SDK's PersonalInfoManager. No consent is needed, so the dialog is never
// due; loading it still succeeds and showing it displays nothing.
package com.mopub.common.privacy;

import android.os.Handler;
import android.os.Looper;

public class PersonalInfoManager {
    public PersonalInfoManager() {
    }

    public boolean shouldShowConsentDialog() {
        return false;
    }

    public void loadConsentDialog(ConsentDialogListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onConsentDialogLoaded);
    }

    public void showConsentDialog() {
    }
}
