/*
 * Shows the device's notifications in a pull-to-refresh list and opens each one in a separate
 * companion app. onCreateView wires the views and sends the first list request. The list response
 * rebuilds the notifications models and the matching listItems rows that the adapter draws, then
 * picks the list, empty or error view. onReady separately fetches the companion app's package,
 * activity names and store link into fields that the item click handler reads when routing a tap.
 * A tap marks the item read, reports that to the server under the shared requestTag, and launches
 * the news or quest screen, falling back to a fixed package and then to a store dialog.
 */
package com.valraren.gamesdk.fragments;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapters.NotificationAdapter;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.core.ScoinGameSDK;
import com.valraren.gamesdk.listitems.ChatItem;
import com.valraren.gamesdk.listitems.NewsItem;
import com.valraren.gamesdk.listitems.QuestItem;
import com.valraren.gamesdk.models.NotificationModel;
import com.valraren.gamesdk.models.QuestModel;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.utils.ToastHelper;
import com.valraren.gamesdk.widgets.BadgeView;
import com.valraren.gamesdk.widgets.DialogHelper;
import com.valraren.gamesdk.widgets.ScoinButton;
import com.valraren.gamesdk.widgets.ScoinSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListFragment extends BaseFragment {

    /**
     * Models from the last successful list response. Their positions match listItems and so the
     * adapter rows, which the click handler relies on when it indexes this list by row position.
     */
    private final List<NotificationModel> notifications = new ArrayList<>();
    private View emptyView;
    private View errorView;
    private ScoinButton contactButton;
    private ProgressBarCircularIndeterminate progressBar;
    private ScoinSwipeRefreshLayout refreshLayout;

    private ListView notificationList;
    private NotificationAdapter adapter;

    /**
     * Store link, companion package and its two activity names, filled by the update-check
     * response started in onReady. They stay as empty strings until that response arrives, so a
     * tap before then routes with empty values.
     */
    private String storeLink = "";
    private String scoinPackage = "";
    private String questActivity = "";
    private String newsActivity = "";

    /**
     * Rows the adapter draws, rebuilt from notifications on each successful response: a NewsItem
     * for type NEWS and a QuestItem for every other type, in the same order.
     */
    private List<ChatItem> listItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_list_notification, container, false);

        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        contactButton = (ScoinButton) rootView.findViewById(R.id.btn_contact);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                phoneIntent.setData(Uri.parse("tel:0123456789"));
                startActivity(phoneIntent);
            }
        });

        notificationList = (ListView) rootView.findViewById(R.id.lv_notification);

        progressBar = (ProgressBarCircularIndeterminate) rootView.findViewById(R.id.loading);
        emptyView = rootView.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        errorView = rootView.findViewById(R.id.error_view);
        errorView.setVisibility(View.GONE);

        refreshLayout = (ScoinSwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        refreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
        // Pulling to refresh cancels requests under requestTag and then requests again. The spinner is
        // switched on here and switched off in both response listeners.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNotifications();
                refreshLayout.setRefreshing(true);
            }
        });

        refreshLayout.setListView(notificationList);

        // The first load starts here, before adapter exists. adapter is assigned further down this
        // method, and the list listener calls notifyDataSetChanged on it, so that assignment must
        // be in place before any response is handled.
        requestNotifications();

        notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes notifications directly. This holds because listItems, which
                // backs the adapter, is built from notifications one-for-one in the same order.
                final NotificationModel model = notifications.get(position);
                // The row is marked read locally and redrawn at once, and the server update is
                // sent only for unread rows, so repeated taps send it once. It goes out under
                // requestTag, so a pull-to-refresh before it completes cancels it too.
                if (!model.isRead) {
                    model.isRead = true;
                    adapter.notifyDataSetChanged();
                    apiClient.updateNotification(requestTag, deviceInfo.getDeviceId(), model.id, createUpdateNotificationListener(), createUpdateNotificationErrorListener());
                }

                // Routing tries three targets in turn: the package and activities from the update
                // check, then the fixed com.valraren.scoin package with its own detail activities,
                // then a dialog offering the store link.
                EventTracker.trackEvent("VIEW_NOTIFICATION", "CLICK", "");

                // co app scoin
                if (AssetReader.isAppInstalled(scoinPackage, context)) {
                    Intent intent = new Intent();

                    // TextUtils.equals accepts a null type, so a notification with no type takes
                    // the quest branch. News passes the whole model as notification_item; a quest
                    // gets a new QuestModel carrying only id and gameName as quest_item.
                    if (TextUtils.equals("NEWS", model.type)) {
                        EventTracker.trackEvent("VIEW_NEWS", "CLICK", "HAD SCOIN APP");
                        intent.setComponent(new ComponentName(scoinPackage, newsActivity));
                        // The extras pass the host activity's class name and package to the
                        // launched screen.
                        intent.putExtra("from_inapp", false);
                        intent.putExtra("from_sdk_activity", context.getClass().getName());
                        intent.putExtra("from_inapp_package", context.getPackageName());

                        Bundle dataBundle = new Bundle();
                        dataBundle.putParcelable("notification_item", model);
                        intent.putExtras(dataBundle);
                    } else {
                        EventTracker.trackEvent("DO_QUEST", "CLICK", "HAD SCOIN APP");
                        intent.setComponent(new ComponentName(scoinPackage, questActivity));
                        intent.putExtra("from_inapp", false);
                        intent.putExtra("from_sdk_activity", context.getClass().getName());
                        intent.putExtra("from_inapp_package", context.getPackageName());

                        QuestModel questModel = new QuestModel();
                        questModel.id = model.id;
                        questModel.gameName = model.gameName;

                        Bundle dataBundle = new Bundle();
                        dataBundle.putParcelable("quest_item", questModel);
                        intent.putExtras(dataBundle);
                    }

                    context.startActivity(intent);
                } else {

                    // check default app scoin package
                    if (AssetReader.isAppInstalled("com.valraren.scoin", context)) {

                        // Same extras and payloads as the branch above, but aimed at the fixed
                        // package and its fixed activity names instead of the server-supplied
                        // ones.
                        Intent intent = new Intent();

                        if (TextUtils.equals("NEWS", model.type)) {
                            EventTracker.trackEvent("VIEW_NEWS", "CLICK", "HAD SCOIN APP");
                            intent.setComponent(new ComponentName("com.valraren.scoin", "com.valraren.scoin.NotificationDetailActivity"));
                            intent.putExtra("from_inapp", false);
                            intent.putExtra("from_sdk_activity", context.getClass().getName());
                            intent.putExtra("from_inapp_package", context.getPackageName());

                            Bundle dataBundle = new Bundle();
                            dataBundle.putParcelable("notification_item", model);
                            intent.putExtras(dataBundle);
                        } else {
                            EventTracker.trackEvent("DO_QUEST", "CLICK", "HAD SCOIN APP");
                            intent.setComponent(new ComponentName("com.valraren.scoin", "com.valraren.scoin.QuestDetailActivity"));
                            intent.putExtra("from_inapp", false);
                            intent.putExtra("from_sdk_activity", context.getClass().getName());
                            intent.putExtra("from_inapp_package", context.getPackageName());

                            QuestModel questModel = new QuestModel();
                            questModel.id = model.id;
                            questModel.gameName = model.gameName;

                            Bundle dataBundle = new Bundle();
                            dataBundle.putParcelable("quest_item", questModel);
                            intent.putExtras(dataBundle);
                        }

                        context.startActivity(intent);
                    } else {
                        // Neither app is installed. Confirming opens storeLink with ACTION_VIEW,
                        // and any failure to start it, such as no handler for the URI, is
                        // swallowed; cancelling is only tracked.
                        DialogHelper.showMessageDialog(context, "Thông báo", "Bạn chưa cài app Scoin.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    EventTracker.trackEvent("DIALOG_SCOIN", "INSTALL_APP", "OPEN_GGPLAY");
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(storeLink));
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    // do nothing
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                EventTracker.trackEvent("DIALOG_SCOIN", "INSTALL_APP", "CANCEL");
                            }
                        });
                    }
                }
            }
        });

        // The adapter holds listItems itself, so the listener's clear and add on that same list
        // followed by notifyDataSetChanged update the rows without creating a new adapter.
        adapter = new NotificationAdapter(context, listItems);
        notificationList.setAdapter(adapter);

        return rootView;
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("LIST_NOTIFICATION");
        AnalyticsTracker.trackScreen(getActivity(), "LIST_NOTIFICATION");
    }

    @Override
    protected void onReady() {
        // Fetches the companion-app config read by the click handler. Its listener overwrites
        // storeLink, scoinPackage, questActivity and newsActivity in place.
        apiClient.checkScoinUpdate(createScoinUpdateListener(), createScoinUpdateErrorListener());
    }

    /**
     * Both view-state helpers hide the other views with INVISIBLE rather than GONE, so the layout
     * keeps their space. Both also hide errorView, which clears the error from an earlier failed
     * load.
     */
    private void showList() {
        notificationList.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void showEmptyState() {
        notificationList.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private Response.Listener<JSONObject> createNotificationsListener() {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // cache response
                responseCache.put(requestTag, response.toString());

                // The pull-to-refresh spinner is stopped for every reply, whatever its Status.
                refreshLayout.setRefreshing(false);

                try {
                    // getInt throws if Status is missing; the catch then leaves every view as it
                    // was, progress bar included.
                    int status = response.getInt("Status");
                    if (status > 0) {
                        EventTracker.trackEvent("GET_NOTIFICATION", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("GET_NOTIFICATION", "SUCCESS", "");

                        // Both lists are cleared first so a refresh replaces rows rather than
                        // appending them. A null list from getList leaves them empty, which ends
                        // in the empty state below.
                        notifications.clear();
                        listItems.clear();
                        if (NotificationModel.getList(response) != null)
                            notifications.addAll(NotificationModel.getList(response));

                        if (notifications != null && notifications.size() > 0) {
                            for (NotificationModel model : notifications) {
                                if (TextUtils.equals("NEWS", model.type)) {
                                    listItems.add(new NewsItem(model));
                                } else {
                                    listItems.add(new QuestItem(model));
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();

                    } else {

                        // A non-positive Status shows the error view and hides the progress bar
                        // and empty view, but leaves notificationList and its rows as they were.
                        errorView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // After a success the visibility depends on the adapter count; an error keeps
                    // the error view.
                    if (status > 0 && adapter.getCount() == 0) {
                        showEmptyState();
                    } else if (status > 0) {
                        showList();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createNotificationsErrorListener() {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed request also stops the spinner and hides the progress bar.
                refreshLayout.setRefreshing(false);

                progressBar.setVisibility(View.GONE);
                // With an empty view set, ListView itself shows emptyView whenever the adapter has
                // no rows. Rows from an earlier successful load stay shown.
                notificationList.setEmptyView(emptyView);

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("GET_NOTIFICATION", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("GET_NOTIFICATION", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("GET_NOTIFICATION", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_NOTIFICATION", "CONNECTION_ERROR", "");
                }

                // The same generic toast is shown for every kind of failure; the error message
                // only goes to tracking.
                ToastHelper.show(context, context.getString(R.string.maintain_error_message));
            }
        };
    }

    /**
     * Handles the mark-as-read reply, whose body is cached under the same requestTag key as the
     * list response. On a positive Status it adds 1 to the floating button's badge when the SDK
     * has a button with a badge view. Otherwise only the status code is tracked.
     */
    private Response.Listener<JSONObject> createUpdateNotificationListener() {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // cache response
                responseCache.put(requestTag, response.toString());

                try {
                    int status = response.getInt("Status");
                    if (status > 0) {

                        if (ScoinGameSDK.getInstance().getFloatButton() != null) {
                            BadgeView badgeView = ScoinGameSDK.getInstance().getFloatButton().getBadgeView();
                            if (badgeView != null)
                                badgeView.addCount(1);
                        }

                        EventTracker.trackEvent("UPDATE_NOTIFICATION", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("UPDATE_NOTIFICATION", "SUCCESS", "");
                    } else {
                        EventTracker.trackEvent("UPDATE_NOTIFICATION", "ERROR", "" + status);
                        AnalyticsTracker.trackEvent("UPDATE_NOTIFICATION", "ERROR", "" + status);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * A failed mark-as-read call is only tracked; the row stays marked read locally and is not
     * retried.
     */
    private Response.ErrorListener createUpdateNotificationErrorListener() {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("UPDATE_NOTIFICATION", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("UPDATE_NOTIFICATION", "CONNECTION_ERROR", "");
                }
            }
        };
    }

    /**
     * Cancelling first stops an older list request from delivering after the new one and
     * overwriting its rows. It also drops any pending mark-as-read call sent under the same tag.
     */
    private void refreshNotifications() {
        apiClient.cancelRequests(requestTag);
        requestNotifications();
    }

    private void requestNotifications() {
        apiClient.getNotifications(requestTag, deviceInfo.getDeviceId(), createNotificationsListener(), createNotificationsErrorListener());
    }

    /**
     * Reads the companion-app config into the routing fields. Each field changes only when its key
     * is present, so missing keys keep earlier values.
     */
    private Response.Listener<JSONObject> createScoinUpdateListener() {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // A top-level Link is taken first; a non-empty Data.Link below overrides it.
                    if (response.has("Link"))
                        storeLink = response.getString("Link");

                    // Data is read only when Status, ErrorCode and Data are all present, and the
                    // Status value itself is not checked. If Data is not an object, getJSONObject
                    // throws, the catch skips the success tracking, and only a top-level Link has
                    // been applied.
                    if (response.has("Status") && response.has("ErrorCode") && response.has("Data")) {

                        JSONObject dataObject = response.getJSONObject("Data");
                        if (dataObject.has("Link"))
                            if (!TextUtils.isEmpty(dataObject.getString("Link")))
                                storeLink = dataObject.getString("Link");

                        if (dataObject.has("PackageName"))
                            scoinPackage = dataObject.getString("PackageName");

                        if (dataObject.has("ActivityQuest"))
                            questActivity = dataObject.getString("ActivityQuest");

                        if (dataObject.has("ActivityNews"))
                            newsActivity = dataObject.getString("ActivityNews");
                    }

                    EventTracker.trackEvent("CHECK_APP_SCOIN_UPDATE", "SUCCESS", "");
                    AnalyticsTracker.trackEvent("CHECK_APP_SCOIN_UPDATE", "SUCCESS", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * On a failed check the routing fields keep whatever they held before, so taps route with
     * those values.
     */
    private Response.ErrorListener createScoinUpdateErrorListener() {

        // chi tinh trong truong hop loi ket noi
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("CHECK_APP_SCOIN_UPDATE", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("CHECK_APP_SCOIN_UPDATE", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("CHECK_APP_SCOIN_UPDATE", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("CHECK_APP_SCOIN_UPDATE", "CONNECTION_ERROR", "");
                }
            }
        };
    }

}
