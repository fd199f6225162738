package com.welvilia.activities.playthegame.mvp.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Subclass of {@link LinearLayoutManager} that always returns {@code false} for
 * {@link #supportsPredictiveItemAnimations()} no matter how it's configured.
 */

public class NpaLinearLayoutManager extends LinearLayoutManager {

  public NpaLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    super(context, orientation, reverseLayout);
  }

  /**
   * Returning false turns off predictive item animations, so RecyclerView never asks this manager
   * for a pre-layout pass.
   */
  @Override
  public boolean supportsPredictiveItemAnimations() {
    return false;
  }
}
