/*
 * Holds one payment option as plain fields that the code building a payment list fills through the
 * setters; nothing is computed or checked here. A new item has null strings and an amount of 0
 * until each setter runs, so a reader such as getDisplayPrice sees null when no store price was
 * set.
 */
package com.valraren.gamesdk.models;

import com.valraren.gamesdk.util.SkuDetails;

/** A row of a payment list: what the player gets (amount) and what it costs (price). */
public class PaymentItem {

    private String type;
    private int amount;
    private String name;
    /**
     * The price stays a string, stored as given rather than parsed as a number.
     */
    private String price;
    private String displayPrice;
    /**
     * The store's SkuDetails for this item, filled only through setSkuDetails.
     */
    private SkuDetails skuDetails;
    private String market;
    private String sku;
    private String code;
    private String syntax;
    private String description;
    /**
     * Held as a string here, whereas SmsOption keeps its short code as an int.
     */
    private String shortCode;

    public void setType(String type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /** The price as the store shows it, when a store gives one. */
    public String getDisplayPrice() {
        return displayPrice;
    }

    public void setDisplayPrice(String displayPrice) {
        this.displayPrice = displayPrice;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSyntax() {
        return syntax;
    }

    public void setSyntax(String syntax) {
        this.syntax = syntax;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }
}
