package eu.ixtetro.BillingTools;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU, as the inventory query found them.
 */
public class InAppItems {

    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // Keyed by SKU: a later purchase of the same SKU replaces the earlier one.
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
