// Stand-in for the billing helper's SkuDetails (Google Play billing is not here): a product's price as Play shows it.
package com.valraren.gamesdk.util;

public class SkuDetails {

    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
