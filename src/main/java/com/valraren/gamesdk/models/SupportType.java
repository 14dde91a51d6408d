/*
 * Pairs the code sent to the server with the text shown for one support-type choice.
 */
package com.valraren.gamesdk.models;

/** A kind of support question: the code the server receives and the label the spinner shows. */
public class SupportType {

    public String code;
    public String label;

    public SupportType(String code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public String toString() {
        // An ArrayAdapter shows each item's toString, so the spinner lists the label.
        return label;
    }
}
