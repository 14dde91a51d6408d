package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A pull-to-refresh layout whose list need not be its direct child: with setListView, a pull
 * refreshes only when that list is scrolled to its top.
 */
public class ScoinSwipeRefreshLayout extends SwipeRefreshLayout {

    private ListView listView;

    public ScoinSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ScoinSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public boolean canChildScrollUp() {
        return listView != null ? listView.canScrollVertically(-1) : super.canChildScrollUp();
    }
}
