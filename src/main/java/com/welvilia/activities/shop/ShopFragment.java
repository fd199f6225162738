/*
 * Shows the in-app shop and carries each purchase through to the user's account record. The
 * two-argument constructor fetches remote config, reads a discount percentage and builds the
 * product ids with a matching suffix. It then connects the Play billing client, loads product
 * details and the already-owned purchases into the products adapter, and listens for buy clicks
 * from that adapter. Purchase results arrive in onPurchasesUpdated, which maps each id back to its
 * base name and either updates the Firestore user document or consumes a coin pack and adds its
 * coins. The connected flag, the cached id list and the shared billing client tie these callbacks
 * together.
 */
package com.welvilia.activities.shop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welvilia.R;
import com.welvilia.Utills;
import com.welvilia.app.App;
import com.welvilia.model.Product;
import com.welvilia.model.User;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShopFragment extends Fragment implements PurchasesUpdatedListener {
    private FirebaseFirestore firestore;
    private String id;
    /**
     * Built once by getSkuList and then reused, so the discount passed on the first call fixes the
     * ids for the fragment's lifetime.
     */
    private List<String> skuList;
    private RecyclerView products;
    private FirebaseRemoteConfig firebaseRemoteConfig;
    private Disposable shopLoadingDisposable;
    BillingClient billingClient;
    /**
     * Set true when a billing connection finishes with OK and false on disconnect; buy clicks
     * check it to choose between launching the flow directly and reconnecting first.
     */
    boolean connected = false;
    ProductsAdapter productsAdapter;
    /**
     * Null until onCreateView runs, while billing callbacks start from the constructor, so every
     * use checks for null.
     */
    ProgressBar loading;

    Context mContext;

    /**
     * Sets no fields and starts no loading; only the two-argument constructor prepares the shop.
     */
    public ShopFragment() {
    }

    /**
     * Starts the remote config fetch at construction, before any view exists, and keeps the
     * subscription so onDestroy can dispose it; on a fetch error the message is shown as a toast
     * and billing is never started.
     */
    @SuppressLint("ValidFragment")
    public ShopFragment(Context context, String id) {
        Utills.logToAnalytics("ViewedShop", context);
        mContext = context;
        this.id = id;
        firestore = FirebaseFirestore.getInstance();
        productsAdapter = new ProductsAdapter(context);
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        shopLoadingDisposable = getRemoteConfig()
                .subscribe(
                        () -> {
                            initiateShop(id);
                        },
                        error -> {
                            Toast.makeText(context,
                                    error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        });
    }

    /**
     * Wraps the asynchronous fetch so the Completable completes or errors once the fetch task
     * finishes; the fetch itself starts only when something subscribes.
     */
    public Completable getRemoteConfig() {
        return Completable.create(emitter -> firebaseRemoteConfig.fetch()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        emitter.onComplete();
                    } else {
                        emitter.onError(task.getException());
                    }
                })
        );
    }

    public void initiateShop(String id) {
        // A null or blank id leaves no user document to credit, so billing is not started and the
        // event is recorded instead.
        if (id != null && id.trim().length() > 0) {
            // Positive values select ids with a dot suffix and negative ones an underscore suffix,
            // see getSkuList.
            long percentageDiscount = firebaseRemoteConfig.getLong("percentage_discount");
            initiateBilling(percentageDiscount);
        } else {
            Toast.makeText(mContext, R.string.something_is_wrong,
                    Toast.LENGTH_LONG).show();
            submitToAnalytics("LosingMoney");
        }
    }

    /**
     * Subscription to buy clicks, created once product details arrive and disposed in onDestroy.
     */
    Disposable onBuyProductDisposable;

    public void initiateBilling(long percentageDiscount) {
        // The fragment itself is the purchases listener, so finished billing flows come back to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(mContext).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    connected = true;
                    List skuList = getSkuList(percentageDiscount);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    // Owned purchases are read once here and captured by the click handler below,
                    // so the already-bought check uses this snapshot rather than a fresh query.
                    Purchase.PurchasesResult purchasesResult = billingClient
                            .queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> alreadyOwnedProducts = purchasesResult.getPurchasesList();

                    billingClient.querySkuDetailsAsync(params.build(),
                            (responseCode1, skuDetailsList) -> {
                                List<Product> productList = convertSkuDetailsToProducts(skuDetailsList,
                                        percentageDiscount);
                                productsAdapter.updateData(productList,
                                        alreadyOwnedProducts);
                                if (loading != null) {
                                    loading.setVisibility(View.GONE);
                                }
                                //handle buy clicks on the products
                                onBuyProductDisposable = productsAdapter.getOnBuyProducts()
                                        .subscribe(product -> {
                                            // connected may have turned false since setup, through
                                            // onBillingServiceDisconnected.
                                            if (connected) {
                                                // Compares base names, so owning the undiscounted id
                                                // also blocks buying its discounted copy.
                                                if (alreadyBoughtOnDiscount(alreadyOwnedProducts,
                                                        product)) {
                                                    Toast.makeText(mContext,
                                                            R.string.you_already_purchased_this_item,
                                                            Toast.LENGTH_SHORT).show();
                                                } else {
                                                    logPurchase();
                                                    BillingFlowParams flowParams = BillingFlowParams
                                                            .newBuilder()
                                                            .setSkuDetails(product.getSkuDetails())
                                                            .build();
                                                    billingClient.launchBillingFlow(getActivity(),
                                                            flowParams);
                                                }
                                            } else {
                                                //reconnect first and then try to buy
                                                Toast.makeText(mContext,
                                                        "Reconnecting to Google Play Services",
                                                        Toast.LENGTH_SHORT).show();
                                                if (loading != null) {
                                                    loading.setVisibility(View.VISIBLE);
                                                }
                                                reconnect(product.getSkuDetails());
                                            }
                                        });
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }
        });
    }

    /**
     * Returns true when any owned purchase has the same base name as the product, e.g. owned
     * premium and product premium.10 both reduce to premium; an empty owned list gives false.
     */
    final boolean alreadyBoughtOnDiscount(List<Purchase> alreadyOwnedProducts,
                                                 Product product) {
        for (Purchase purchase : alreadyOwnedProducts) {
            if (getReplaced(product.getSku()).equals(getReplaced(purchase.getSku()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps ids back to base names: premium.10 becomes premium and 500_coins_20 becomes 500_coins.
     * Every occurrence of each pattern is removed, in the order listed.
     */
    public static String getReplaced(String replaceString) {
        replaceString = replaceString.replace("_10", "");
        replaceString = replaceString.replace("_20", "");
        replaceString = replaceString.replace("_30", "");
        replaceString = replaceString.replace("_40", "");
        replaceString = replaceString.replace(".10", "");
        replaceString = replaceString.replace(".20", "");
        replaceString = replaceString.replace(".30", "");
        return replaceString;
    }

    public List<Product> convertSkuDetailsToProducts(List<SkuDetails> skuDetailsList,
                                                     long percentageDiscount) {
        List<Product> products = new ArrayList<>();
        for (SkuDetails skDetail : skuDetailsList) {
            Product product = new Product(skDetail);
            // Example: a title Premium (Some App) becomes Premium; a title with no parenthesis is
            // kept whole.
            int index = product.getTitle().indexOf("(");
            if (index != -1) {
                //drop everything from the first "(" in the title
                product.setTitle(product.getTitle().substring(0, index).trim());
            }
            products.add(product);
        }
        // Orders products by their position in the id list, so they appear in the order getSkuList
        // adds them; an id not in the list gets index -1 and sorts ahead of all others.
        Collections.sort(products,
                (o1, o2) -> Integer.compare(getSkuList(percentageDiscount).indexOf(o1.getSku()),
                        getSkuList(percentageDiscount).indexOf(o2.getSku())));
        return products;
    }

    /**
     * Starts a fresh connection on the existing client and, once it reports OK, launches the
     * purchase for the clicked product straight away.
     */
    final void reconnect(final SkuDetails skuDetails) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    connected = true;
                    if (loading != null) {
                        loading.setVisibility(View.GONE);
                    }
                    logPurchase();
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    billingClient.launchBillingFlow(getActivity(), flowParams);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Example: discount 10 gives premium.10, discount -20 gives premium_20, and zero leaves the
     * ids bare. The first result is cached in skuList, so later calls return it whatever discount
     * they pass.
     */
    final List<String> getSkuList(long percentageDiscount) {
        if (skuList != null) {
            return skuList;
        }
        String packageNameAddition = "";
        if (percentageDiscount > 0) {
            packageNameAddition = "." + percentageDiscount;
        } else if (percentageDiscount < 0) {
            packageNameAddition = "_" + (-percentageDiscount);
        }
        skuList = new ArrayList<>();
        skuList.add("premium" + packageNameAddition);
        skuList.add("all_decks" + packageNameAddition);
        skuList.add("free_games_forever" + packageNameAddition);
        skuList.add("remove_ads" + packageNameAddition);
        skuList.add("500_coins" + packageNameAddition);
        skuList.add("3000_coins" + packageNameAddition);
        skuList.add("7500_coins" + packageNameAddition);
        skuList.add("18750_coins" + packageNameAddition);
        skuList.add("50000_coins" + packageNameAddition);
        return skuList;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_money, container, false);
        loading = rootView.findViewById(R.id.loadingDecks);
        // The spinner stays visible until product details arrive and the billing callback hides
        // it.
        loading.setVisibility(View.VISIBLE);
        products = rootView.findViewById(R.id.productList);
        products.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter was created in the constructor and may already hold products by the time the
        // view exists.
        products.setAdapter(productsAdapter);

        return rootView;
    }

    /**
     * Records a payment request plus an event whose name carries the whole days since first
     * launch.
     */
    public void logPurchase() {
        submitToAnalytics("RequestedToPay");
        // Example: 3.5 days elapsed is 302,400,000 ms, which divides down to 3, giving
        // RequestedToPayAfter3Days; with no stored date the default 0 counts from the epoch.
        int daysSinceFirstLaunch =
                (int) (((System.currentTimeMillis() -
                        getActivity().getSharedPreferences("first_launch_date",
                                Context.MODE_PRIVATE).getLong("date", 0)) / 1000 / 60 / 60 / 24));
        submitToAnalytics("RequestedToPayAfter" + daysSinceFirstLaunch + "Days");
    }

    /**
     * Logs an event under the given name; the item id and name in the bundle are the same fixed
     * values for every tag.
     */
    public void submitToAnalytics(String tag) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "08");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "GAME FINISHED");
        firebaseAnalytics.logEvent(tag, bundle);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // Only an OK result with a purchase list is processed; ITEM_ALREADY_OWNED shows a toast
        // and any other code produces no feedback.
        if (responseCode == BillingClient.BillingResponse.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            Toast.makeText(mContext, R.string.you_already_purchased_this_item,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void handlePurchase(Purchase purchase) {
        Utills.logToAnalytics("Purchased" + purchase.getSku(), getActivity());
        // Switching on the base name lets discounted and undiscounted ids of one product share a
        // case; an id matching no case is logged but otherwise ignored.
        String sku = getReplaced(purchase.getSku());
        switch (sku) {
            case "premium":
                purchasePremiumAccount();
                refreshPurchasedItems();
                break;
            case "all_decks":
                purchaseAllDecks();
                refreshPurchasedItems();
                break;
            case "remove_ads":
                purchaseRemoveAds();
                refreshPurchasedItems();
                break;
            case "free_games_forever":
                purchaseFreeGamesForever();
                refreshPurchasedItems();
                break;
            // Coin packs are consumed so they can be bought again, and coins are added only from
            // the consume callback.
            case "500_coins":
            case "3000_coins":
            case "7500_coins":
            case "18750_coins":
            case "50000_coins":
                consumePurchase(purchase, 0);
                break;
        }
    }

    /**
     * Reads the client's current owned purchases and passes them to the adapter after a one-time
     * item is granted.
     */
    private void refreshPurchasedItems() {
        Purchase.PurchasesResult purchasesResult = billingClient
                .queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        productsAdapter.updatePurchases(purchases);
    }

    /**
     * Retries a failed consume with count plus one while count is at most 4, so a first call with
     * 0 makes up to six attempts; the coin amount is then taken from the id.
     */
    private void consumePurchase(Purchase purchase, int count) {
        billingClient.consumeAsync(purchase.getPurchaseToken(), (responseCode, purchaseToken) -> {
            if (responseCode != BillingClient.BillingResponse.OK && count <= 4) {
                consumePurchase(purchase, count + 1);
            } else {
                // The number before the first underscore is the amount: 500_coins and 500_coins.10
                // both give 500.
                int coins = Integer.parseInt(purchase.getSku().substring(0,
                        purchase.getSku().indexOf("_")));
                purchaseCoins(coins);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection is ended only when the client reports ready; both subscriptions are
        // disposed so no further buy clicks or config results reach this fragment.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
        if (onBuyProductDisposable != null) {
            onBuyProductDisposable.dispose();
        }
        if (shopLoadingDisposable != null) {
            shopLoadingDisposable.dispose();
        }
    }

    /**
     * Each one-time grant sets one field on the users document keyed by id and shows a toast only
     * on success.
     */
    private void purchaseRemoveAds() {
        firestore.collection("users").document(id).update("ads", false)
                .addOnSuccessListener(aVoid ->
                        Toast.makeText(getActivity(), R.string.removed_ads,
                                Toast.LENGTH_LONG).show());
    }

    private void purchaseAllDecks() {
        firestore.collection("users").document(id).update("allDecks", true)
                .addOnSuccessListener(aVoid ->
                        Toast.makeText(getActivity(), R.string.all_decks_unlocked,
                                Toast.LENGTH_LONG).show());
    }

    private void purchaseFreeGamesForever() {
        firestore.collection("users").document(id).update("freeGames", true)
                .addOnSuccessListener(aVoid ->
                        Toast.makeText(getActivity(), R.string.free_games_forever_purchased,
                                Toast.LENGTH_LONG).show());
    }

    /**
     * Hides the premium prompt locally, then reads the user document, turns on all three premium
     * flags plus the process-wide App.freeGames, and writes the whole object back with set.
     */
    private void purchasePremiumAccount() {
        getActivity().getSharedPreferences("RATE_US", Context.MODE_PRIVATE).edit()
                .putBoolean("SHOW_PREMIUM", false).apply();
        firestore.collection("users").document(id).get().addOnCompleteListener(task -> {
            DocumentSnapshot docSnapshot = task.getResult();
            if (docSnapshot != null && docSnapshot.exists()) {
                User newUser = docSnapshot.toObject(User.class);
                newUser.ads = false;
                newUser.allDecks = true;
                newUser.freeGames = true;
                App.freeGames = true;
                firestore.collection("users").document(id).set(newUser)
                        .addOnSuccessListener(aVoid ->
                                Toast.makeText(getActivity(), R.string.congrats_premium,
                                        Toast.LENGTH_LONG).show())
                        .addOnFailureListener(e -> Toast.makeText(getActivity(),
                                R.string.error_occured_please_contact_support,
                                Toast.LENGTH_LONG).show());
            } else {
                // When the document is missing the purchase is not applied, and the id is sent to
                // analytics instead.
                Bundle bundle = new Bundle();
                bundle.putString("id", id);
                Utills.logToAnalytics("LosingPeoplesMoney", getActivity(),
                        bundle);
            }
        });
    }

    /**
     * Reads the stored coin total and writes back the sum, e.g. 1200 stored plus a 500 pack stores
     * 1700.
     */
    private void purchaseCoins(int coins) {
        firestore.collection("users").document(id).get().addOnCompleteListener(task -> {
            // A failed read shows an error and records two events, the second carrying the user
            // id.
            if (!task.isSuccessful()) {
                Toast.makeText(getActivity(), R.string.something_is_wrong,
                        Toast.LENGTH_LONG).show();
                Utills.logToAnalytics("LosingMoney", getActivity());
                Bundle bundle = new Bundle();
                bundle.putString("id", id);
                Utills.logToAnalytics("UserLostId", getActivity(), bundle);
            } else {
                if (task.getResult() != null && task.getResult().exists()) {
                    User newUser = task.getResult().toObject(User.class);
                    firestore.collection("users").document(id)
                            .update("coins", newUser.coins + coins)
                            .addOnSuccessListener(aVoid
                                    -> Toast.makeText(getActivity(), R.string.coins_added,
                                    Toast.LENGTH_SHORT).show());
                } else {
                    // A read that succeeds but finds no document shows the same error and records
                    // one event.
                    Toast.makeText(getActivity(), R.string.something_is_wrong,
                            Toast.LENGTH_LONG).show();
                    Utills.logToAnalytics("LosingMoney", getActivity());
                }
            }
        });
    }
}
