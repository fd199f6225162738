/*
 * Extends the base product-row binding with the three ticker image views of the premium layout,
 * and clears them again before the base fields on unbind.
 */
package com.welvilia.activities.shop;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import com.welvilia.R;

public class ProductsAdapter$ProductBlackViewHolder_ViewBinding extends ProductsAdapter$ProductViewHolder_ViewBinding {
  private ProductsAdapter.ProductBlackViewHolder target;

  @UiThread
  public ProductsAdapter$ProductBlackViewHolder_ViewBinding(
      ProductsAdapter.ProductBlackViewHolder target, View source) {
    // The base constructor binds name, description, buy, bought and icon first, so the holder is
    // complete before the tickers are looked up.
    super(target, source);

    this.target = target;

    // Each lookup throws if the layout lacks the id or the view is not an ImageView, so
    // premium_item must contain all three tickers.
    target.ticker1 = Utils.findRequiredViewAsType(source, R.id.ticker1, "field 'ticker1'", ImageView.class);
    target.ticker2 = Utils.findRequiredViewAsType(source, R.id.ticker2, "field 'ticker2'", ImageView.class);
    target.ticker3 = Utils.findRequiredViewAsType(source, R.id.ticker3, "field 'ticker3'", ImageView.class);
  }

  @Override
  public void unbind() {
    ProductsAdapter.ProductBlackViewHolder target = this.target;
    // A second unbind fails here, before the base class is reached.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ticker1 = null;
    target.ticker2 = null;
    target.ticker3 = null;

    // The base class keeps its own target reference, so its check still passes and it clears the
    // remaining five fields.
    super.unbind();
  }
}
