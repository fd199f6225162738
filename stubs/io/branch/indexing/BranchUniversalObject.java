// Stand-in for the Branch SDK's BranchUniversalObject. generateShortUrl builds the link locally:
// https://welvilia.app.link/<canonical id>?<metadata>&$og_title=..&~feature=..&<control params>,
// so the link, once it opens the app, gives those back as Branch's referring params.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class BranchUniversalObject {
    private String canonicalIdentifier;
    private String title;
    private String description;
    private String imageUrl;
    private final Map<String, String> metadata = new LinkedHashMap<>();

    public enum CONTENT_INDEX_MODE { PUBLIC, PRIVATE }

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject setContentDescription(String description) {
        this.description = description;
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    /** Indexing concerns search only; the link does not depend on it. */
    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE mode) {
        // The mode is ignored here, while the Branch SDK stores it on the object.
        return this;
    }

    public BranchUniversalObject addContentMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    /**
     * Unlike the Branch SDK, which asks Branch's servers for a short link, this builds the full
     * link locally, makes no network call, ignores the context and always passes a null error.
     */
    public void generateShortUrl(Context context, LinkProperties linkProperties,
                                 Branch.BranchLinkCreateListener listener) {
        Uri.Builder uri = Uri.parse("https://welvilia.app.link").buildUpon();
        if (canonicalIdentifier != null) uri.appendEncodedPath(Uri.encode(canonicalIdentifier, "/"));
        Map<String, String> params = new LinkedHashMap<>(metadata);
        params.put("$og_title", title);
        params.put("$og_description", description);
        params.put("$og_image_url", imageUrl);
        params.put("~feature", linkProperties.getFeature());
        params.putAll(linkProperties.getControlParams());
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) uri.appendQueryParameter(param.getKey(), param.getValue());
        }
        String url = uri.build().toString();
        new Handler(Looper.getMainLooper()).post(() -> listener.onLinkCreate(url, null));
    }
}
