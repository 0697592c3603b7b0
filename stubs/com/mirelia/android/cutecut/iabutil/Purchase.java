// Stand-in for the In-app Billing helper's purchase record (SKU + developer payload).
package com.mirelia.android.cutecut.iabutil;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    /**
     * This stub takes the SKU and payload directly. The real record parses them from the purchase
     * JSON and signature.
     */
    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
