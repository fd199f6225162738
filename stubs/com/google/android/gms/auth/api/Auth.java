// Stand-in for play-services-auth's Auth entry points. The sign-in Intent goes to the device's
// account chooser, which answers with the chosen account as GoogleSignInAccount.EXTRA_* extras.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * Unlike play-services-auth, the sign-in Intent carries only an action with no options, and the
 * result is built from plain string extras.
 */
public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL);
            if (email == null) return new GoogleSignInResult(null, Status.RESULT_CANCELED);
            String photoUrl = data.getStringExtra(GoogleSignInAccount.EXTRA_PHOTO_URL);
            GoogleSignInAccount account = new GoogleSignInAccount(email,
                    data.getStringExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME),
                    photoUrl == null ? null : Uri.parse(photoUrl),
                    data.getStringExtra(GoogleSignInAccount.EXTRA_ID_TOKEN));
            return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
        }
    };

    private Auth() {
    }
}
