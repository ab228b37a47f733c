// Stand-in for the billing helper's inventory: the purchases a user owns.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    private final List<Purchase> purchases = new ArrayList<Purchase>();

    public Inventory(List<Purchase> purchases) {
        this.purchases.addAll(purchases);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
