// Stand-in for the in-app billing sample's inventory (the billing library can't be had here): owns
// only what the billing stand-in counts as paid, which is nothing unless a test says otherwise.
package com.android.vending.billing;

import java.util.Set;

public class Inventory {
    private final Set<String> mOwnedSkus;

    Inventory(Set<String> ownedSkus) { mOwnedSkus = ownedSkus; }

    public boolean hasPurchase(String sku) { return mOwnedSkus.contains(sku); }
}
