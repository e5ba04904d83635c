/*
 * Stand-in for the maker's Google Play billing client (jp.valdefen.iab), which these machines do
 * not have: one owned item.
 */
package jp.valdefen.iab;

public class Purchase
{
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
