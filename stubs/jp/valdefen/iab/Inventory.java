/*
 * Stand-in for the maker's Google Play billing client (jp.valdefen.iab), which these machines do
 * not have: the items owned when the inventory was queried.
 */
package jp.valdefen.iab;

import java.util.HashMap;

public class Inventory
{
    private final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory(Iterable<String> ownedSkus) {
        for (String sku : ownedSkus) {
            purchases.put(sku, new Purchase(sku));
        }
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
