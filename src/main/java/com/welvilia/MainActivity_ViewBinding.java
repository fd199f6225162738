/*
 * Fills MainActivity's fifteen view fields from a view tree by resource id and nulls them in
 * unbind, after which this binding cannot be used again. Construction fails if any id is absent or
 * belongs to a view of another type, so the layout must contain every id listed here.
 */
package com.welvilia;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Falls back to the window's decor view, which holds the activity's layout only after
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // The description string names the field in the exception thrown when a lookup fails.
    target.progressText = Utils.findRequiredViewAsType(source, R.id.progress_text, "field 'progressText'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    // Several field names differ from their ids: coinAnim comes from coin_for_animation,
    // playOnline from play and coinsAmount from coins_number.
    target.coinAnim = Utils.findRequiredViewAsType(source, R.id.coin_for_animation, "field 'coinAnim'", ImageView.class);
    target.playWithFriends = Utils.findRequiredViewAsType(source, R.id.play_with_friends, "field 'playWithFriends'", Button.class);
    target.removeAds = Utils.findRequiredViewAsType(source, R.id.remove_ads, "field 'removeAds'", Button.class);
    target.playOnline = Utils.findRequiredViewAsType(source, R.id.play, "field 'playOnline'", Button.class);
    target.coinsPlus = Utils.findRequiredViewAsType(source, R.id.coins_plus, "field 'coinsPlus'", ImageButton.class);
    target.coinImage = Utils.findRequiredViewAsType(source, R.id.coin_image, "field 'coinImage'", ImageView.class);
    target.coinsAmount = Utils.findRequiredViewAsType(source, R.id.coins_number, "field 'coinsAmount'", TextView.class);
    target.moreCards = Utils.findRequiredViewAsType(source, R.id.more_cards, "field 'moreCards'", Button.class);
    target.buyPremium = Utils.findRequiredViewAsType(source, R.id.buy_premium, "field 'buyPremium'", Button.class);
    target.reportBug = Utils.findRequiredViewAsType(source, R.id.report_bug, "field 'reportBug'", ImageButton.class);
    target.help = Utils.findRequiredViewAsType(source, R.id.help, "field 'help'", Button.class);
    target.settings = Utils.findRequiredViewAsType(source, R.id.settings, "field 'settings'", ImageButton.class);
    target.coins50 = Utils.findRequiredViewAsType(source, R.id.coins_50, "field 'coins50'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // target doubles as the cleared flag: it is nulled before the fields, so a second unbind
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views; the activity must not use
    // them afterwards.
    target.progressText = null;
    target.progressBar = null;
    target.coinAnim = null;
    target.playWithFriends = null;
    target.removeAds = null;
    target.playOnline = null;
    target.coinsPlus = null;
    target.coinImage = null;
    target.coinsAmount = null;
    target.moreCards = null;
    target.buyPremium = null;
    target.reportBug = null;
    target.help = null;
    target.settings = null;
    target.coins50 = null;
  }
}
