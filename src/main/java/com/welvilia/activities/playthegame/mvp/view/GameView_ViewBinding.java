/*
 * Binds GameView's view fields to child views by resource id with ButterKnife, then releases them.
 * The constructor looks up each id under a source view and assigns the typed result to the
 * matching field on the target. unbind sets every one of those same fields to null and drops the
 * target, so it must follow construction and may run only once.
 */
package com.welvilia.activities.playthegame.mvp.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvilia.R;
import com.mopub.mobileads.MoPubView;

public class GameView_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null here is what marks the bindings as
   * already released.
   */
  private GameView target;

  @UiThread
  public GameView_ViewBinding(GameView target) {
    // Passes the target as its own source, so the ids are searched inside the GameView's own
    // hierarchy; this requires GameView to be a View.
    this(target, target);
  }

  @UiThread
  public GameView_ViewBinding(GameView target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent under source or its view is not the given class, and
    // the quoted string names the field in that error. The layout must therefore contain all of
    // these ids before binding.
    target.submit = Utils.findRequiredViewAsType(source, R.id.submit, "field 'submit'", Button.class);
    target.cards = Utils.findRequiredViewAsType(source, R.id.cards, "field 'cards'", RecyclerView.class);
    target.answersList = Utils.findRequiredViewAsType(source, R.id.answers_submitted, "field 'answersList'", RecyclerView.class);
    target.waitingForOthers = Utils.findRequiredViewAsType(source, R.id.waitForOthers, "field 'waitingForOthers'", ProgressBar.class);
    target.waitingForOthersText = Utils.findRequiredViewAsType(source, R.id.waitingForOthersText, "field 'waitingForOthersText'", TextView.class);
    target.seconds = Utils.findRequiredViewAsType(source, R.id.seconds, "field 'seconds'", TextView.class);
    target.moPubView = Utils.findRequiredViewAsType(source, R.id.adview, "field 'moPubView'", MoPubView.class);
    target.coinsAmount = Utils.findRequiredViewAsType(source, R.id.coins_amount, "field 'coinsAmount'", TextView.class);
    target.coin_anim = Utils.findRequiredViewAsType(source, R.id.coin_10, "field 'coin_anim'", ImageView.class);
    target.report = Utils.findRequiredViewAsType(source, R.id.report, "field 'report'", ImageButton.class);
    target.cardFits = Utils.findRequiredViewAsType(source, R.id.card_doesnt_fit_perfectly_text, "field 'cardFits'", TextView.class);
    target.inventory_1 = Utils.findRequiredViewAsType(source, R.id.inventory_1, "field 'inventory_1'", TextView.class);
    target.inventory_refresher = Utils.findRequiredViewAsType(source, R.id.inventory_refresher, "field 'inventory_refresher'", TextView.class);
    target.power_1 = Utils.findRequiredViewAsType(source, R.id.power_1, "field 'power_1'", ImageButton.class);
    target.power_refresher = Utils.findRequiredViewAsType(source, R.id.power_refresher, "field 'power_refresher'", ImageButton.class);
    // The field text gets a LinearLayout from text_layout, not a TextView.
    target.text = Utils.findRequiredViewAsType(source, R.id.text_layout, "field 'text'", LinearLayout.class);
    target.pointsList = Utils.findRequiredViewAsType(source, R.id.points_list, "field 'pointsList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GameView target = this.target;
    // Guards against a second unbind: the first call leaves this.target null, so repeating it
    // throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the reference before clearing the fields is what arms the guard above for any later
    // call.
    this.target = null;

    // After this, code that reads these fields gets null instead of a view from a released layout.
    target.submit = null;
    target.cards = null;
    target.answersList = null;
    target.waitingForOthers = null;
    target.waitingForOthersText = null;
    target.seconds = null;
    target.moPubView = null;
    target.coinsAmount = null;
    target.coin_anim = null;
    target.report = null;
    target.cardFits = null;
    target.inventory_1 = null;
    target.inventory_refresher = null;
    target.power_1 = null;
    target.power_refresher = null;
    target.text = null;
    target.pointsList = null;
  }
}
