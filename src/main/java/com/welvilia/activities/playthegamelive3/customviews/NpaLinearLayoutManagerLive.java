/*
 * Lays out rows like a LinearLayoutManager but turns off predictive item animations.
 */
package com.welvilia.activities.playthegamelive3.customviews;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NpaLinearLayoutManagerLive extends LinearLayoutManager {

    public NpaLinearLayoutManagerLive(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
    /**
     * Returning false makes RecyclerView skip its pre-layout pass for predictive animations.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
