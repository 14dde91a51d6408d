/*
 * Draws the rows of a payment list from PaymentItems. It inflates its own row layout and fills the
 * amount and price texts for each position.
 */
package com.valraren.gamesdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.models.IconInfo;
import com.valraren.gamesdk.models.PaymentItem;
import com.valraren.gamesdk.utils.AssetReader;

import java.util.List;

/**
 * The rows of a payment list: the amount in the game's currency, and the price (the store's text
 * when there is one). It keeps the list it was given, so edits show after notifyDataSetChanged.
 */
public class ScoinAmountAdapter extends ArrayAdapter<PaymentItem> {

    private final IconInfo icon;

    public ScoinAmountAdapter(IconInfo icon, Context context, List<PaymentItem> items) {
        // Passes resource id 0, because getView inflates list_payment_item itself and never uses
        // ArrayAdapter's default view.
        super(context, 0, items);
        this.icon = icon;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_payment_item, parent, false);
        }
        // The currency suffix is added only when icon is non-null. Without a display price, the
        // price string is parsed as a long and then formatted, so a non-numeric price throws
        // NumberFormatException.
        PaymentItem item = getItem(position);
        ((TextView) view.findViewById(R.id.txt_amount)).setText(AssetReader.formatAmount(item.getAmount()) + (icon == null ? "" : " " + icon.currency));
        ((TextView) view.findViewById(R.id.txt_price)).setText(item.getDisplayPrice() != null ? item.getDisplayPrice()
                : AssetReader.formatAmount(Long.parseLong(item.getPrice())));
        return view;
    }
}
