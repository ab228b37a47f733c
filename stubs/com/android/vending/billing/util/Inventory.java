// Stand-in for the billing helper's inventory: the purchases a user owns.
package com.android.vending.billing.util;

import java.util.List;

public class Inventory {

    private final List<Purchase> purchases;

    public Inventory(List<Purchase> purchases) {
        this.purchases = purchases;
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
