/*
 * Holds one SMS top-up offer, its values fixed by the constructor with no setters, as
 * SmsSyntaxResponse builds them from the server's options.
 */
package com.valraren.gamesdk.models;

/** One SMS top-up of a carrier: the message (syntax) to send to the short code, its price and amount. */
public class SmsOption {

    private String code;
    private String syntax;
    private String description;
    /**
     * Kept as an int, unlike the string shortCode of PaymentItem.
     */
    private int shortCode;
    private int amount;
    /**
     * The server's price string, kept without parsing.
     */
    private String price;

    public SmsOption(String code, String syntax, String description, int shortCode, int amount, String price) {
        this.code = code;
        this.syntax = syntax;
        this.description = description;
        this.shortCode = shortCode;
        this.amount = amount;
        this.price = price;
    }

    public String getCode() {
        return code;
    }

    public String getSyntax() {
        return syntax;
    }

    public String getDescription() {
        return description;
    }

    public int getShortCode() {
        return shortCode;
    }

    public int getAmount() {
        return amount;
    }

    public String getPrice() {
        return price;
    }
}
