// Stands in for the Google Play Billing client (v3 API): connects, knows no products or purchases,
// and answers every billing flow not-OK, unless a test sets them with the setTest... calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ERROR = 6;
    }

    private static List<SkuDetails> skuDetails = new ArrayList<>();
    private static List<Purchase> purchases = new ArrayList<>();
    private static int flowResponseCode = BillingResponseCode.ERROR;
    private static List<Purchase> flowPurchases = null;

    public static void setTestSkuDetails(List<SkuDetails> list) {
        skuDetails = new ArrayList<>(list);
    }

    public static void setTestPurchases(List<Purchase> list) {
        purchases = new ArrayList<>(list);
    }

    public static void setTestFlowAnswer(int responseCode, List<Purchase> list) {
        flowResponseCode = responseCode;
        flowPurchases = list;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Reports setup OK at once on the caller's thread, where the real client connects to Play and
     * answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> asked = new ArrayList<>();
        for (SkuDetails details : skuDetails) {
            if (params.getSkusList().contains(details.getSku())) {
                asked.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), asked);
    }

    /**
     * Shows no purchase screen: it calls the listener with the test's answer before returning,
     * where the real client answers through the listener after the user finishes.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(flowResponseCode,
                flowResponseCode == BillingResponseCode.OK ? "" : "Google Play billing is not available");
        listener.onPurchasesUpdated(result, flowPurchases);
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        purchases.removeIf(p -> p.getPurchaseToken().equals(token));
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), token);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(purchases));
    }
}
