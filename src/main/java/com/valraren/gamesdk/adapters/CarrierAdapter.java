/*
 * Fills a spinner with MobileNetwork items through ArrayAdapter, which shows each item's toString
 * in the given row layout.
 */
package com.valraren.gamesdk.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.valraren.gamesdk.models.MobileNetwork;

import java.util.List;

/** The carriers of the spinner, each shown by its name. */
public class CarrierAdapter extends ArrayAdapter<MobileNetwork> {

    public CarrierAdapter(Context context, int layoutRes, List<MobileNetwork> carriers) {
        super(context, layoutRes, carriers);
    }
}
