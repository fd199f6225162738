/*
 * Binds the views of a SignUp activity to its fields by id and clears them again. Each lookup goes
 * through findRequiredViewAsType, which fails at once, naming the field, if the id is missing or
 * the view has another type. unbind nulls every bound field and may run only once, because a
 * second call finds target already null and throws.
 */
package com.welvilia;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SignUp_ViewBinding implements Unbinder {
  private SignUp target;

  @UiThread
  public SignUp_ViewBinding(SignUp target) {
    // The one-argument form searches the whole window starting at its decor view, so the layout
    // must be set before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignUp_ViewBinding(SignUp target, View source) {
    this.target = target;

    target.setProfilePicture = Utils.findRequiredViewAsType(source, R.id.set_profile_picture, "field 'setProfilePicture'", Button.class);
    target.birthday = Utils.findRequiredViewAsType(source, R.id.birthday, "field 'birthday'", EditText.class);
    target.male = Utils.findRequiredViewAsType(source, R.id.male, "field 'male'", Button.class);
    target.female = Utils.findRequiredViewAsType(source, R.id.female, "field 'female'", Button.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_login, "field 'progressBar'", ProgressBar.class);
    target.progress_text = Utils.findRequiredViewAsType(source, R.id.progress_text, "field 'progress_text'", TextView.class);
    target.submit = Utils.findRequiredViewAsType(source, R.id.submit, "field 'submit'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignUp target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.setProfilePicture = null;
    target.birthday = null;
    target.male = null;
    target.female = null;
    target.progressBar = null;
    target.progress_text = null;
    target.submit = null;
  }
}
