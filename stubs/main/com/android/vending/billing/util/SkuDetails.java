// Stand-in for Google Play in-app billing (not rebuilt here): a product's details as JSON.
package com.android.vending.billing.util;

public class SkuDetails {
    private final String mJson;

    public SkuDetails(String json) {
        // Parses nothing, unlike the real class, which reads price and title.
        mJson = json;
    }

    public String getJsonSkuDetails() {
        return mJson;
    }
}
