/*
 * Looks up the activity's seven views by id and stores them in its fields, then clears them on
 * unbind. findRequiredViewAsType throws if an id is missing from the layout or its view has
 * another type, and the description string names the field in that error.
 */
package com.welvilia.activities.game_initiator.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvilia.R;

public class GameInitiatorActivity_ViewBinding implements Unbinder {
  private GameInitiatorActivity target;

  @UiThread
  public GameInitiatorActivity_ViewBinding(GameInitiatorActivity target) {
    // With no root given, the search starts from the window's decor view, so the content view must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GameInitiatorActivity_ViewBinding(GameInitiatorActivity target, View source) {
    this.target = target;

    target.joinedFriends = Utils.findRequiredViewAsType(source, R.id.joined_friends, "field 'joinedFriends'", ListView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progress_bar_waiting, "field 'progress'", ProgressBar.class);
    target.progressText = Utils.findRequiredViewAsType(source, R.id.text_waiting, "field 'progressText'", TextView.class);
    target.countdown = Utils.findRequiredViewAsType(source, R.id.countdown, "field 'countdown'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.x = Utils.findRequiredViewAsType(source, R.id.x, "field 'x'", ImageButton.class);
    target.winnerGets = Utils.findRequiredViewAsType(source, R.id.winner_gets_coins, "field 'winnerGets'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GameInitiatorActivity target = this.target;
    // A second unbind throws, because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.joinedFriends = null;
    target.progress = null;
    target.progressText = null;
    target.countdown = null;
    target.title = null;
    target.x = null;
    target.winnerGets = null;
  }
}
