// Stand-in for the in-app billing sample's purchase record (the billing library can't be had here).
package com.android.vending.billing;

public class Purchase {
    private final String mSku;

    Purchase(String sku) { mSku = sku; }

    public String getSku() { return mSku; }
}
