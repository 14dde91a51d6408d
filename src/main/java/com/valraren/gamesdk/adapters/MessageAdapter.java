/*
 * Adds nothing to ChatItemAdapter; each message item supplies its own row and its view type.
 */
package com.valraren.gamesdk.adapters;

import android.content.Context;

import com.valraren.gamesdk.listitems.ChatItem;

import java.util.List;

/** The messages of a conversation: incoming (type 0) or outgoing (type 1) rows. */
public class MessageAdapter extends ChatItemAdapter {

    public MessageAdapter(Context context, List<ChatItem> items) {
        super(context, items);
    }
}
