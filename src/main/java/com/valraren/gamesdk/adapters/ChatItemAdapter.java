/*
 * Adapts a list of ChatItems to a ListView by handing each row to its item: the item builds or
 * reuses the view and reports its view type. ListView reuses a recycled view only for rows of the
 * same type, so an item can rely on convertView having come from its own kind.
 */
package com.valraren.gamesdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valraren.gamesdk.listitems.ChatItem;

import java.util.List;

/** A list of ChatItems of two kinds; each row is drawn by its item. */
public class ChatItemAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<ChatItem> items;

    public ChatItemAdapter(Context context, List<ChatItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView(inflater, convertView);
    }

    @Override
    public int getViewTypeCount() {
        // Item view types must be 0 or 1; any other value breaks ListView's recycling.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }
}
