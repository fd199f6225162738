/*
 * Binds GameLive3's view fields to views in its window by resource id with ButterKnife, then
 * releases them. The constructor looks up each id under a source view and stores the typed view on
 * the target. unbind nulls all of the same fields and the stored target, so it runs once, after
 * construction. The set of ids matches the GameView binding, except that internetConnectionError
 * takes the place of the text_layout field.
 */
package com.welvilia.activities.playthegamelive3;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvilia.R;
import com.mopub.mobileads.MoPubView;

public class GameLive3_ViewBinding implements Unbinder {
  private GameLive3 target;

  @UiThread
  public GameLive3_ViewBinding(GameLive3 target) {
    // Searches the activity's whole window through its decor view, so this must run after the
    // content view is set. Before that, the first required id is missing and the lookup throws.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GameLive3_ViewBinding(GameLive3 target, View source) {
    this.target = target;

    // Each call throws if the id is absent or its view is not the stated class, and the quoted
    // string names the field in the error. The order of lookups does not change the result.
    target.answersList = Utils.findRequiredViewAsType(source, R.id.answers_submitted, "field 'answersList'", RecyclerView.class);
    target.cards = Utils.findRequiredViewAsType(source, R.id.cards, "field 'cards'", RecyclerView.class);
    target.submit = Utils.findRequiredViewAsType(source, R.id.submit, "field 'submit'", Button.class);
    target.waitingForOthers = Utils.findRequiredViewAsType(source, R.id.waitForOthers, "field 'waitingForOthers'", ProgressBar.class);
    target.waitingForOthersText = Utils.findRequiredViewAsType(source, R.id.waitingForOthersText, "field 'waitingForOthersText'", TextView.class);
    target.seconds = Utils.findRequiredViewAsType(source, R.id.seconds, "field 'seconds'", TextView.class);
    target.moPubView = Utils.findRequiredViewAsType(source, R.id.adview, "field 'moPubView'", MoPubView.class);
    target.coinsAmount = Utils.findRequiredViewAsType(source, R.id.coins_amount, "field 'coinsAmount'", TextView.class);
    target.coinAnim = Utils.findRequiredViewAsType(source, R.id.coin_10, "field 'coinAnim'", ImageView.class);
    target.report = Utils.findRequiredViewAsType(source, R.id.report, "field 'report'", ImageButton.class);
    target.cardFits = Utils.findRequiredViewAsType(source, R.id.card_doesnt_fit_perfectly_text, "field 'cardFits'", TextView.class);
    target.inventory1 = Utils.findRequiredViewAsType(source, R.id.inventory_1, "field 'inventory1'", TextView.class);
    target.inventoryRefresher = Utils.findRequiredViewAsType(source, R.id.inventory_refresher, "field 'inventoryRefresher'", TextView.class);
    target.power_1 = Utils.findRequiredViewAsType(source, R.id.power_1, "field 'power_1'", ImageButton.class);
    target.powerRefresher = Utils.findRequiredViewAsType(source, R.id.power_refresher, "field 'powerRefresher'", ImageButton.class);
    target.internetConnectionError = Utils.findRequiredViewAsType(source, R.id.internet_connection_error, "field 'internetConnectionError'", TextView.class);
    target.pointsList = Utils.findRequiredViewAsType(source, R.id.points_list, "field 'pointsList'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GameLive3 target = this.target;
    // A second call throws, since the first one left the reference null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once these are nulled, the activity no longer points at these views, and code that reads
    // them after unbind gets null.
    target.answersList = null;
    target.cards = null;
    target.submit = null;
    target.waitingForOthers = null;
    target.waitingForOthersText = null;
    target.seconds = null;
    target.moPubView = null;
    target.coinsAmount = null;
    target.coinAnim = null;
    target.report = null;
    target.cardFits = null;
    target.inventory1 = null;
    target.inventoryRefresher = null;
    target.power_1 = null;
    target.powerRefresher = null;
    target.internetConnectionError = null;
    target.pointsList = null;
  }
}
