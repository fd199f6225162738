// Stand-in for Firebase Dynamic Links' DynamicLink builders. The short link is made locally:
// https://<domain>/<code> with the deep link and the other parameters as query parameters, named
// as in a long Dynamic Link (link, apn, amv, st, sd, si).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private Uri link;
        private String domain;
        private SocialMetaTagParameters social;
        private AndroidParameters android;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters social) {
            this.social = social;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters android) {
            this.android = android;
            return this;
        }

        /**
         * Unlike Firebase, which asks the Dynamic Links service for an opaque short code, this
         * stub builds the link locally: the path is the hex hashCode of the deep link, and the
         * deep link and the other parameters ride along as query parameters.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            Uri.Builder uri = new Uri.Builder().scheme("https").authority(domain)
                    .appendPath(Integer.toHexString(String.valueOf(link).hashCode()))
                    .appendQueryParameter("link", String.valueOf(link));
            if (android != null) {
                uri.appendQueryParameter("apn", android.packageName);
                uri.appendQueryParameter("amv", String.valueOf(android.minimumVersion));
            }
            if (social != null) {
                append(uri, "st", social.title);
                append(uri, "sd", social.description);
                append(uri, "si", social.imageUrl == null ? null : social.imageUrl.toString());
            }
            Uri shortLink = uri.build();
            // The task only waits for a later turn of the main looper, with no network call, so it
            // never fails, whereas the service call can.
            return FirebaseDynamicLinks.completeLater(() -> shortLink);
        }

        private static void append(Uri.Builder uri, String name, String value) {
            if (value != null) uri.appendQueryParameter(name, value);
        }
    }

    public static final class SocialMetaTagParameters {
        private final String title;
        private final String description;
        private final Uri imageUrl;

        private SocialMetaTagParameters(Builder builder) {
            title = builder.title;
            description = builder.description;
            imageUrl = builder.imageUrl;
        }

        public static final class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(this);
            }
        }
    }

    public static final class AndroidParameters {
        private final String packageName;
        private final int minimumVersion;

        private AndroidParameters(Builder builder) {
            packageName = builder.packageName;
            minimumVersion = builder.minimumVersion;
        }

        public static final class Builder {
            private final String packageName;
            private int minimumVersion;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(this);
            }
        }
    }
}
