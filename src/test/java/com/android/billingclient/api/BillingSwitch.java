package com.android.billingclient.api;

/** Test-only: makes the billing stand-in take payment (or not) and forgets what was bought. */
public final class BillingSwitch {
    private BillingSwitch() {
    }

    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
        synchronized (BillingClient.owned) {
            BillingClient.owned.clear();
        }
    }

    public static int owned() {
        synchronized (BillingClient.owned) {
            return BillingClient.owned.size();
        }
    }
}
