/*
 * Fills a spinner from a list of CardType through ArrayAdapter, which labels each row with the
 * item's toString; getCardType returns the typed item at a spinner position.
 */
package com.valraren.gamesdk.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.valraren.gamesdk.models.CardType;

import java.util.List;

/** The card types of the spinner, each shown by its name. */
public class CardTypeAdapter extends ArrayAdapter<CardType> {

    public CardTypeAdapter(Context context, int layoutRes, List<CardType> cardTypes) {
        super(context, layoutRes, cardTypes);
    }

    public CardType getCardType(int position) {
        return getItem(position);
    }
}
