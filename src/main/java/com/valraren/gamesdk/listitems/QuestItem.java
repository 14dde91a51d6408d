/*
 * Reuses NewsItem's row, changing only its view type and the detail line.
 */
package com.valraren.gamesdk.listitems;

import com.valraren.gamesdk.models.NotificationModel;

/** A quest notification's row: its title and the game of the quest, marked new until it is read. */
public class QuestItem extends NewsItem {

    public QuestItem(NotificationModel model) {
        super(model);
    }

    @Override
    public int getViewType() {
        // Kind 1, so quest rows are never recycled from news rows.
        return 1;
    }

    @Override
    protected String getDetail() {
        // The detail line shows gameName instead of content.
        return model.gameName;
    }
}
