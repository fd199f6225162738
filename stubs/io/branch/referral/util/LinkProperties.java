// Stand-in for the Branch SDK's LinkProperties.
package io.branch.referral.util;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class LinkProperties {
    private String feature;
    /**
     * Insertion-ordered, unlike the Branch SDK's own class, which keeps control parameters in a
     * plain HashMap.
     */
    private final LinkedHashMap<String, String> controlParams = new LinkedHashMap<>();

    public LinkProperties setFeature(String feature) {
        this.feature = feature;
        return this;
    }

    public LinkProperties addControlParameter(String key, String value) {
        controlParams.put(key, value);
        return this;
    }

    public String getFeature() {
        return feature;
    }

    public HashMap<String, String> getControlParams() {
        return controlParams;
    }
}
