/*
 * Shows a notification's title, a detail line and a "new" marker. getDetail is the one hook
 * QuestItem overrides to change the detail line, so both row kinds inflate the same layout.
 */
package com.valraren.gamesdk.listitems;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.models.NotificationModel;

/** A news notification's row: its title and text, marked new until it is read. */
public class NewsItem implements ChatItem {

    /**
     * Protected so QuestItem.getDetail can read gameName.
     */
    protected final NotificationModel model;

    public NewsItem(NotificationModel model) {
        this.model = model;
    }

    @Override
    public int getViewType() {
        // News rows are kind 0 and QuestItem rows are kind 1.
        return 0;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_notification_item, null);
        ((TextView) view.findViewById(R.id.txt_title)).setText(model.title);
        ((TextView) view.findViewById(R.id.txt_content)).setText(getDetail());
        // Set both ways because a recycled row may have come from an unread notification.
        view.findViewById(R.id.txt_new).setVisibility(model.isRead ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * Returns the content here; subclasses pick another field.
     */
    protected String getDetail() {
        return model.content;
    }
}
