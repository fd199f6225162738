/*
 * Binds a SnackView's x, camera and gallery image buttons to the views with matching ids in a
 * source view, which defaults to the SnackView itself, and sets them back to null on unbind. A
 * missing or wrongly typed view throws at binding. Unbind clears target before the fields, so a
 * repeat call throws.
 */
package com.welvilia.customviews;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvilia.R;

public class SnackView_ViewBinding implements Unbinder {
  private SnackView target;

  @UiThread
  public SnackView_ViewBinding(SnackView target) {
    this(target, target);
  }

  @UiThread
  public SnackView_ViewBinding(SnackView target, View source) {
    this.target = target;

    target.x = Utils.findRequiredViewAsType(source, R.id.x, "field 'x'", ImageButton.class);
    target.camera = Utils.findRequiredViewAsType(source, R.id.camera, "field 'camera'", ImageButton.class);
    target.gallery = Utils.findRequiredViewAsType(source, R.id.gallery, "field 'gallery'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SnackView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.x = null;
    target.camera = null;
    target.gallery = null;
  }
}
