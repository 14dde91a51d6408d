/*
 * Fills a spinner with SupportType items; ArrayAdapter writes each item's toString into the text
 * view of the given row layout.
 */
package com.valraren.gamesdk.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.valraren.gamesdk.models.SupportType;

import java.util.List;

/** The kinds of support question in a spinner: one row per kind, showing its label. */
public class ItemTypeAdapter extends ArrayAdapter<SupportType> {

    public ItemTypeAdapter(Context context, int resource, List<SupportType> types) {
        super(context, resource, types);
    }
}
