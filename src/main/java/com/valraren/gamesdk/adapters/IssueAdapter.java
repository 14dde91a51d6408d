/*
 * Turns the support questions into rows of title and time, reusing recycled rows. Unlike the other
 * list adapters, a row's id is the question's own id, so the id a list click reports is the
 * question's id and not its position.
 */
package com.valraren.gamesdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.core.AccountApi;
import com.valraren.gamesdk.models.SupportIssue;

import java.util.List;

/** The rows of the support list: each question's title and the time it was asked. */
public class IssueAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<SupportIssue> issues;

    /** The list's API client and user id are passed too; the rows need neither. */
    public IssueAdapter(Context context, List<SupportIssue> issues, AccountApi apiClient, String userId) {
        this.inflater = LayoutInflater.from(context);
        this.issues = issues;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means a new row; otherwise the old row's texts are overwritten with
        // this question's.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_support_item, parent, false);
        }
        // The time is shown as the text it already is, with no date formatting.
        SupportIssue issue = issues.get(position);
        ((TextView) convertView.findViewById(R.id.tv_issue_title)).setText(issue.title);
        ((TextView) convertView.findViewById(R.id.tv_issue_time)).setText(issue.time);
        return convertView;
    }

    @Override
    public int getCount() {
        return issues.size();
    }

    @Override
    public Object getItem(int position) {
        return issues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return issues.get(position).id;
    }
}
