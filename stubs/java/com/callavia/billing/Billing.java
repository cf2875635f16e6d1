/*
 * Stand-in for Play billing, which cannot be had here. Its store answers every purchase as unpaid
 * (billing not supported); the app's own code never replaces it.
 */
package com.callavia.billing;

import android.app.Activity;

public class Billing {

    public interface PurchaseListener {
        void onPurchaseFinished(boolean bPaid, String sSku);
    }

    public interface Store {
        void purchase(Activity activity, String sSku, PurchaseListener listener);
    }

    /** the store that answers purchases; this stand-in's answers unpaid */
    public static Store store = new Store() {
        public void purchase(Activity activity, String sSku, PurchaseListener listener) {
            listener.onPurchaseFinished(false, sSku);
        }
    };

    public static void purchase(Activity activity, String sSku, PurchaseListener listener) {
        store.purchase(activity, sSku, listener);
    }
}
