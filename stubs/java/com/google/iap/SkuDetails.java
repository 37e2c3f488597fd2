// Stand-in for the billing helper's product details: sku, price text, price in micros and
// currency, as the store's catalog (IabHelper.openStore) gives them.
package com.google.iap;

public class SkuDetails {

    private final String sku;
    private final String price;
    private final String priceMicros;
    private final String currencyCode;

    SkuDetails(String sku, String price, String priceMicros, String currencyCode) {
        this.sku = sku;
        this.price = price;
        this.priceMicros = priceMicros;
        this.currencyCode = currencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceMicros() {
        return priceMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + sku + " " + price + " " + priceMicros + " " + currencyCode + ")";
    }
}
