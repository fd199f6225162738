// Stand-in for the MoPub SDK's SdkConfiguration. Nothing is fetched at initialization, so the ad
// unit it names is not kept.
package com.mopub.common;

public class SdkConfiguration {
    private SdkConfiguration() {
    }

    public static class Builder {
        public Builder(String adUnitId) {
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
