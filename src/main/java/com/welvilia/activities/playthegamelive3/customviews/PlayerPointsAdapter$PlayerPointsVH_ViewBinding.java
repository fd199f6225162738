/*
 * Connects a PlayerPointsAdapter.PlayerPointsVH to its row. The constructor stores the profile
 * image and points text found by ID, and unbind clears them and throws if it is called twice.
 */
package com.welvilia.activities.playthegamelive3.customviews;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvilia.R;

public class PlayerPointsAdapter$PlayerPointsVH_ViewBinding implements Unbinder {
  private PlayerPointsAdapter.PlayerPointsVH target;

  @UiThread
  public PlayerPointsAdapter$PlayerPointsVH_ViewBinding(PlayerPointsAdapter.PlayerPointsVH target,
      View source) {
    this.target = target;

    // Throws when either view is missing from the row or has another type.
    target.profile = Utils.findRequiredViewAsType(source, R.id.profile, "field 'profile'", ImageView.class);
    target.points = Utils.findRequiredViewAsType(source, R.id.points, "field 'points'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlayerPointsAdapter.PlayerPointsVH target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profile = null;
    target.points = null;
  }
}
