/*
 * A SwipeRefreshLayout that asks a given ListView, not its direct child, whether a pull should
 * refresh. setListView must be called to get this behaviour.
 */
package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/** A pull-to-refresh layout that starts a refresh only while its list is scrolled to the top. */
public class ScoinSwipeRefreshLayout extends SwipeRefreshLayout {

    public ScoinSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListView(final ListView listView) {
        setOnChildScrollUpCallback(new OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                // -1 asks about scrolling up. While the list can still scroll up, the layout
                // leaves the gesture to the list and does not refresh.
                return listView.canScrollList(-1);
            }
        });
    }
}
