/*
 * Wires SettingsActivity's six button fields to the views with matching ids and clears them again.
 * The one-argument constructor searches the activity window's decor view. unbind nulls every field
 * and works once; a second call throws IllegalStateException.
 */
package com.welvilia.activities;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvilia.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // The decor view is the window's root, so every view set by setContentView lies beneath it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    this.target = target;

    target.points5 = Utils.findRequiredViewAsType(source, R.id.points_5, "field 'points5'", Button.class);
    target.points10 = Utils.findRequiredViewAsType(source, R.id.points_10, "field 'points10'", Button.class);
    target.points15 = Utils.findRequiredViewAsType(source, R.id.points_15, "field 'points15'", Button.class);
    target.fast = Utils.findRequiredViewAsType(source, R.id.speed_fast, "field 'fast'", Button.class);
    target.normal = Utils.findRequiredViewAsType(source, R.id.speed_normal, "field 'normal'", Button.class);
    target.slow = Utils.findRequiredViewAsType(source, R.id.speed_slow, "field 'slow'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsActivity target = this.target;
    // target is nulled by the first unbind, which is how a repeated call is detected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.points5 = null;
    target.points10 = null;
    target.points15 = null;
    target.fast = null;
    target.normal = null;
    target.slow = null;
  }
}
