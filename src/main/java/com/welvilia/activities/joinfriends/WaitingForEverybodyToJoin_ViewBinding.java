/*
 * Wires the views of the WaitingForEverybodyToJoin screen into its fields and clears them again. A
 * constructor looks up each view by resource id under a root view and assigns it to the matching
 * field of the target. unbind() then nulls those same fields and drops the target reference, so a
 * second call fails rather than running silently.
 */
package com.welvilia.activities.joinfriends;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvilia.R;

public class WaitingForEverybodyToJoin_ViewBinding implements Unbinder {
  private WaitingForEverybodyToJoin target;

  @UiThread
  public WaitingForEverybodyToJoin_ViewBinding(WaitingForEverybodyToJoin target) {
    // With no root given, the activity window's decor view is used, so every id below is searched
    // in the whole window content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WaitingForEverybodyToJoin_ViewBinding(WaitingForEverybodyToJoin target, View source) {
    this.target = target;

    // Each lookup fails at once if the id is absent under source or the view is not of the given
    // class, so a layout change breaks binding here rather than later at first use.
    target.joinedFriends = Utils.findRequiredViewAsType(source, R.id.joined_friends, "field 'joinedFriends'", RecyclerView.class);
    target.winnerGets = Utils.findRequiredViewAsType(source, R.id.winner_gets_coins, "field 'winnerGets'", TextView.class);
    target.resend = Utils.findRequiredViewAsType(source, R.id.resend, "field 'resend'", Button.class);
    target.resendText = Utils.findRequiredViewAsType(source, R.id.resent_text, "field 'resendText'", TextView.class);
    target.shareLink = Utils.findRequiredViewAsType(source, R.id.share_link, "field 'shareLink'", Button.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.startGame = Utils.findRequiredViewAsType(source, R.id.start, "field 'startGame'", Button.class);
    target.linkView = Utils.findRequiredViewAsType(source, R.id.link, "field 'linkView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WaitingForEverybodyToJoin target = this.target;
    // The target reference is the only record of a live binding, so a second unbind sees null and
    // throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every bound field lets the views be collected even while the activity object itself
    // is still referenced.
    target.joinedFriends = null;
    target.winnerGets = null;
    target.resend = null;
    target.resendText = null;
    target.shareLink = null;
    target.title = null;
    target.startGame = null;
    target.linkView = null;
  }
}
