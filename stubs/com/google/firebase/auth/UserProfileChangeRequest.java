// Stand-in for Firebase Auth's UserProfileChangeRequest (display name only).
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class UserProfileChangeRequest {

    final String displayName;

    private UserProfileChangeRequest(String displayName) {
        this.displayName = displayName;
    }

    public static class Builder {
        private String displayName;

        @NonNull
        public Builder setDisplayName(@Nullable String displayName) {
            this.displayName = displayName;
            return this;
        }

        @NonNull
        public UserProfileChangeRequest build() {
            // A setter never called and setDisplayName(null) both give null here, unlike Firebase,
            // where null clears the name.
            return new UserProfileChangeRequest(displayName);
        }
    }
}
