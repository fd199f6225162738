// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    /** The code never turns developer mode on. */
    public boolean isDeveloperModeEnabled() {
        return false;
    }
}
