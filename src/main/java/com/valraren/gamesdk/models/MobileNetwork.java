/*
 * Names a carrier and holds its SMS options, which callers fill in through getSmsOptions.
 */
package com.valraren.gamesdk.models;

import java.util.ArrayList;
import java.util.List;

/** A carrier and its SMS top-ups. */
public class MobileNetwork {

    public String name;
    private final List<SmsOption> smsOptions = new ArrayList<SmsOption>();

    public MobileNetwork(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, not a copy, so callers add options to it directly.
     */
    public List<SmsOption> getSmsOptions() {
        return smsOptions;
    }

    /** The name, which the spinner shows. */
    @Override
    public String toString() {
        return name;
    }
}
