/*
 * Adds nothing to ChatItemAdapter; the notification items build their own rows and give their view
 * types.
 */
package com.valraren.gamesdk.adapters;

import android.content.Context;

import com.valraren.gamesdk.listitems.ChatItem;

import java.util.List;

/** Rows of the notification list: news (type 0) or quests (type 1). */
public class NotificationAdapter extends ChatItemAdapter {

	public NotificationAdapter(Context context, List<ChatItem> items) {
		super(context, items);
	}
}
