/*
 * Connects a BirthdayDialogView's submit button, close image button and date picker to the views
 * with matching ids in a source view, and clears them again on unbind. The one-argument
 * constructor uses the dialog view itself as the source. A missing or wrongly typed view throws
 * during binding.
 */
package com.welvilia.customviews;

import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvilia.R;

public class BirthdayDialogView_ViewBinding implements Unbinder {
  private BirthdayDialogView target;

  @UiThread
  public BirthdayDialogView_ViewBinding(BirthdayDialogView target) {
    this(target, target);
  }

  @UiThread
  public BirthdayDialogView_ViewBinding(BirthdayDialogView target, View source) {
    this.target = target;

    target.submit = Utils.findRequiredViewAsType(source, R.id.submit, "field 'submit'", Button.class);
    target.x = Utils.findRequiredViewAsType(source, R.id.x, "field 'x'", ImageButton.class);
    target.datePicker = Utils.findRequiredViewAsType(source, R.id.datePicker, "field 'datePicker'", DatePicker.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BirthdayDialogView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields makes a second unbind call fail the check above.
    this.target = null;

    target.submit = null;
    target.x = null;
    target.datePicker = null;
  }
}
