/*
 * Shows the current user's support issues in a swipe-to-refresh list. The list is fetched through
 * apiClient under requestTag when the view is created, when the user swipes, and whenever a
 * DataChangedEvent arrives on EventBus. Each reply refills the shared issues list, which both the
 * adapter and the row click handler read, and decides which of the list, empty view, error view
 * and spinner is visible. The create button and text open ComposeSupportActivity, and tapping a
 * row opens ListSupportChatActivity with that issue's id. EventBus registration lasts from
 * onAttach to onDetach.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.valraren.gamesdk.ComposeSupportActivity;
import com.valraren.gamesdk.ListSupportChatActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapters.IssueAdapter;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.models.SupportIssue;
import com.valraren.gamesdk.models.events.DataChangedEvent;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinSwipeRefreshLayout;
import com.valraren.gamesdk.widgets.ScoinTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportListFragment extends BaseFragment {

    private IssueAdapter issueAdapter;

    private ScoinSwipeRefreshLayout refreshLayout;

    private ListView listView;

    private ScoinButton createButton;

    private ScoinTextView createText;

    private ProgressBarCircularIndeterminate progressBar;

    private View emptyView;

    private View errorView;

    /**
     * Cleared and refilled in place on each successful reply. Row clicks index into it by
     * position, so it must hold the same items, in the same order, that the adapter shows.
     */
    private List<SupportIssue> issues = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_support, container, false);
        createButton = (ScoinButton)rootView.findViewById(R.id.btn_create);
        createText = (ScoinTextView)rootView.findViewById(R.id.tv_create);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ComposeSupportActivity.class);
                startActivity(intent);
            }
        });

        createText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ComposeSupportActivity.class);
                startActivity(intent);
            }
        });

        listView = (ListView) rootView.findViewById(R.id.lv_support);
        progressBar = (ProgressBarCircularIndeterminate) rootView.findViewById(R.id.loading);

        emptyView = rootView.findViewById(R.id.empty_view);
        errorView = rootView.findViewById(R.id.error_view);

        // Both views start hidden until the first reply decides which state to show.
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        refreshLayout = (ScoinSwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        refreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2,
                R.color.swipe_color_3, R.color.swipe_color_4);
        // A swipe cancels any pending request under requestTag and fetches again; the spinner is
        // turned off by whichever listener answers.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadIssues();
                refreshLayout.setRefreshing(true);
            }
        });
        refreshLayout.setListView(listView);
        // The first fetch starts here, before the click listener is set, and its reply arrives
        // later on the main thread.
        loadIssues();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to issues because the adapter is built from that same
                // list. The issue id travels under the "pos" extra.
                SupportIssue issue = issues.get(position);
                Intent intent = new Intent(context,
                        ListSupportChatActivity.class);
                intent.putExtra("pos", issue.id);
                context.startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("LIST_ISSUE");
        AnalyticsTracker.trackScreen(getActivity(), "LIST_ISSUE");
    }

    @Override
    protected void onReady() {

    }

    /**
     * Registering in onAttach and unregistering in onDetach keeps event delivery to the period
     * when a host activity exists; without the unregister, the bus would keep calling a detached
     * fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    /**
     * Handles the issue list reply. The refresh spinner is stopped before parsing, so it stops
     * even when the reply is malformed.
     */
    private Response.Listener<JSONObject> issuesListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("SupportListFragment", response.toString());
                refreshLayout.setRefreshing(false);
                try {
                    // The key is "Status" with a capital S, and any positive value counts as
                    // success: 1 parses the list, while 0 or a negative value shows the error
                    // view. A missing key throws JSONException, which leaves every view except the
                    // spinner as it was.
                    int statusCode = response.getInt("Status");
                    if (statusCode > 0) {
                        EventTracker.trackEvent("GET_LIST_ISSUE", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("GET_LIST_ISSUE", "SUCCESS", "");

                        issues.clear();
                        issues.addAll(SupportIssue.parseList(response));
                        // An empty result shows the empty view but leaves the list view's
                        // visibility and adapter unchanged.
                        if (issues != null && issues.size() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            errorView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                            // A new adapter is built on every successful reply. It wraps the same
                            // issues list and receives the current user id.
                            issueAdapter = new IssueAdapter(context, issues, apiClient,
                                    deviceInfo.getUserId());
                            listView.setAdapter(issueAdapter);
                            issueAdapter.notifyDataSetChanged();
                        } else {
                            progressBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            errorView.setVisibility(View.GONE);
                        }
                    } else {
                        // optString gives an empty string when the message is absent, so the
                        // tracking label is never null.
                        String errMessage = response.optString("message");
                        EventTracker.trackEvent("GET_LIST_ISSUE", "ERROR", ""+errMessage);
                        AnalyticsTracker.trackEvent("GET_LIST_ISSUE", "ERROR", ""+errMessage);
                        errorView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Handles transport failures. It shows the error view and a toast but does not clear issues,
     * so rows already loaded remain in the list view.
     */
    private Response.ErrorListener issuesErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("GET_LIST_ISSUE", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("GET_LIST_ISSUE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("GET_LIST_ISSUE", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_LIST_ISSUE", "CONNECTION_ERROR", "");
                }
                errorView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Cancelling everything queued under requestTag first keeps a slower, older reply from
     * overwriting a newer one. This also cancels any other request this fragment has pending under
     * the same tag.
     */
    private void reloadIssues() {
        apiClient.cancelRequests(requestTag);
        loadIssues();
    }

    private void loadIssues() {
        apiClient.getIssues(requestTag, deviceInfo.getUserId(), issuesListener(), issuesErrorListener());
    }

    /**
     * EventBus calls methods with this name on the main thread. Any DataChangedEvent triggers a
     * reload, without showing the swipe spinner.
     */
    public void onEventMainThread(DataChangedEvent event) {
        reloadIssues();
    }

}
