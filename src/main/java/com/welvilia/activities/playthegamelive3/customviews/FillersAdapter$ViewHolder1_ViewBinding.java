/*
 * Connects a FillersAdapter.ViewHolder1 to its row. The constructor finds the answer text, both
 * icons and the discard button by ID and stores them in the holder, and unbind clears those fields
 * again.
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

public class FillersAdapter$ViewHolder1_ViewBinding implements Unbinder {
  private FillersAdapter.ViewHolder1 target;

  @UiThread
  public FillersAdapter$ViewHolder1_ViewBinding(FillersAdapter.ViewHolder1 target, View source) {
    this.target = target;

    // Throws when a view with this ID is missing or has another type, naming the field in the
    // message.
    target.card = Utils.findRequiredViewAsType(source, R.id.answer, "field 'card'", TextView.class);
    target.iconLeft = Utils.findRequiredViewAsType(source, R.id.icon_left, "field 'iconLeft'", ImageView.class);
    target.iconRight = Utils.findRequiredViewAsType(source, R.id.icon_right, "field 'iconRight'", ImageView.class);
    target.discard = Utils.findRequiredViewAsType(source, R.id.discard, "field 'discard'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FillersAdapter.ViewHolder1 target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.card = null;
    target.iconLeft = null;
    target.iconRight = null;
    target.discard = null;
  }
}
