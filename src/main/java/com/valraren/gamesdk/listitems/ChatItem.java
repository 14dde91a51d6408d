/*
 * Lets an adapter build every row of a mixed list the same way: getViewType picks the kind and
 * getView inflates or reuses a row.
 */
package com.valraren.gamesdk.listitems;

import android.view.LayoutInflater;
import android.view.View;

/** A row of a list that mixes kinds of rows: notifications, or the messages of a conversation. */
public interface ChatItem {

    /** The row's kind, from 0 up, for the adapter's view types. */
    int getViewType();

    /**
     * Reuses convertView when it is not null; it must be a row of the same view type.
     */
    View getView(LayoutInflater inflater, View convertView);
}
