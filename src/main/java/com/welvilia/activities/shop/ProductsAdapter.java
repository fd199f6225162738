/*
 * Lists billing products in a RecyclerView, choosing a dark premium layout or a regular layout per
 * row from the product's SKU. Each SKU is normalised through ShopFragment.getReplaced before every
 * comparison and icon lookup. A row is marked bought when a purchase's normalised SKU matches it.
 * Buy clicks are not handled here but emitted on a PublishSubject that callers obtain from
 * getOnBuyProducts. updateData and updatePurchases replace the stored lists and redraw every row.
 */
package com.welvilia.activities.shop;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.billingclient.api.Purchase;
import com.welvilia.R;
import com.welvilia.model.Product;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ProductViewHolder> {


    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder to pick the
     * layout and holder class.
     */
    private static final int BLACK_BACKGROUND = 1;
    private static final int REGULAR = 2;

    private List<Product> productsList;
    private List<Purchase> purchases;
    private PublishSubject<Product> onBuyProducts;
    /**
     * Maps a normalised SKU to its drawable id, and getProductIcon reads it on every bind.
     */
    private HashMap<String, Integer> icons;

    private Context context;

    /**
     * Both lists start empty, so the adapter shows no rows until updateData is called.
     */
    ProductsAdapter(Context context) {
        this.context = context;
        createIconsMap();
        onBuyProducts = PublishSubject.create();
        productsList = new ArrayList<>();
        purchases = new ArrayList<>();
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The premium layout gets the holder subclass so the ticker views are bound as well.
        if (viewType == BLACK_BACKGROUND) {
            view = LayoutInflater.from(context).inflate(R.layout.premium_item, parent, false);
            return new ProductsAdapter.ProductBlackViewHolder(view);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.regular_item, parent, false);
            return new ProductsAdapter.ProductViewHolder(view);
        }
    }

    @Override public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        Product product = productsList.get(position);
        String replaced = ShopFragment.getReplaced(product.getSku());
        holder.fillInto(product, getProductIcon(replaced));
        // Holders are recycled, so both branches set the visibility of buy and bought explicitly;
        // otherwise a reused row could show the previous product's state.
        if (alreadyBoughtOnDiscount(purchases, replaced)) {
            holder.buy.setText("");
            holder.buy.setVisibility(View.INVISIBLE);
            holder.bought.setVisibility(View.VISIBLE);
        } else {
            holder.buy.setVisibility(View.VISIBLE);
            holder.bought.setVisibility(View.INVISIBLE);
            // Each click emits the product bound to this row onto the subject.
            holder.buy.setOnClickListener(v -> onBuyProducts.onNext(product));
        }
        // Within the dark layout, only "premium" shows the tickers. The coin packs hide them and
        // indent the description by 10dp instead.
        if(holder instanceof ProductBlackViewHolder) {
            if(replaced.equals("premium")) {
                ((ProductBlackViewHolder)holder).displayTickers();
            } else {
                ((ProductBlackViewHolder)holder).hideTickers(dpToPx(10));
            }
        }
    }

    /**
     * Scans the purchases linearly and returns true on the first one whose normalised SKU equals
     * the given one. An empty list gives false.
     */
    private boolean alreadyBoughtOnDiscount(List<Purchase> purchaseList, String replaced) {
        for (Purchase purchase : purchaseList) {
            String sku = ShopFragment.getReplaced(purchase.getSku());
            if (replaced.equals(sku)) return true;
        }
        return false;
    }

    /**
     * Converts using the display density, so 10dp becomes 20px on a screen with density 2.0.
     */
    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());

    }

    @Override
    public int getItemViewType(int position) {
        String sku = ShopFragment.getReplaced(productsList.get(position).getSku());
        // This is a substring test on one space-separated string, not an exact match. "premium",
        // "50000_coins" and "18750_coins" match, while "7500_coins" and "all_decks" do not.
        if (("premium 50000_coins 18750_coins")
                .contains(sku)) {
            return BLACK_BACKGROUND;
        } else {
            return REGULAR;
        }
    }

    @Override
    public int getItemCount() {
        return productsList.size();
    }

    /**
     * Replaces both lists at once and redraws every row, so products and bought marks stay
     * consistent.
     */
    public void updateData(List<Product> productsList, List<Purchase> purchases) {
        this.productsList = productsList;
        this.purchases = purchases;
        notifyDataSetChanged();
    }

    /**
     * Because this is a PublishSubject, a subscriber receives only the clicks made after it
     * subscribes.
     */
    public PublishSubject<Product> getOnBuyProducts() {
        return onBuyProducts;
    }

    /**
     * Keeps the product list and refreshes only the bought state of every row.
     */
    public void updatePurchases(List<Purchase> purchases) {
        this.purchases = purchases;
        notifyDataSetChanged();
    }

    private int getProductIcon(String replacedSku) {
        // The Integer from the map is unboxed, so a SKU missing from the map throws a
        // NullPointerException during binding.
        return icons.get(replacedSku);
    }

    private void createIconsMap() {
        icons = new HashMap<>();
        icons.put("premium", R.drawable.ic_launcher);
        icons.put("all_decks", R.drawable.cards_icon);
        icons.put("free_games_forever", R.drawable.ic_launcher);
        icons.put("remove_ads", R.drawable.ic_block_black_48dp);
        icons.put("500_coins", R.drawable.coin);
        icons.put("3000_coins", R.drawable.coin);
        icons.put("7500_coins", R.drawable.coin);
        icons.put("18750_coins", R.drawable.coin);
        icons.put("50000_coins", R.drawable.coin);
    }

    static class ProductViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.name) TextView name;
        @BindView(R.id.description) TextView description;
        @BindView(R.id.buy) Button buy;
        @BindView(R.id.bought) ImageButton bought;
        @BindView(R.id.icon) ImageView icon;

        public ProductViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * The buy button first shows the price text, and onBindViewHolder may then clear and hide
         * it for bought products.
         */
        public void fillInto(Product product, int productIcon) {
            name.setText(product.getTitle());
            description.setText(product.getDescription());
            buy.setText(product.getPrice());
            icon.setImageResource(productIcon);
        }
    }

    static class ProductBlackViewHolder extends ProductViewHolder {

        @BindView(R.id.ticker1)
        ImageView ticker1;
        @BindView(R.id.ticker2)
        ImageView ticker2;
        @BindView(R.id.ticker3)
        ImageView ticker3;

        /**
         * Binding again on the subclass fills the ticker fields, and also sets the base fields a
         * second time.
         */
        public ProductBlackViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * GONE removes the tickers from the layout. The padding call sets the left padding to the
         * given pixels and zeroes the other three sides.
         */
        public void hideTickers(float padding) {
            ticker1.setVisibility(View.GONE);
            ticker2.setVisibility(View.GONE);
            ticker3.setVisibility(View.GONE);
            description.setPadding((int) padding, 0,0,0);
        }

        public void displayTickers() {
            ticker1.setVisibility(View.VISIBLE);
            ticker2.setVisibility(View.VISIBLE);
            ticker3.setVisibility(View.VISIBLE);
        }
    }
}
