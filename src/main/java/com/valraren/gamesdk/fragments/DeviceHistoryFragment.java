/*
 * Shows the devices tied to the current device id, fetched once the fragment is ready. onReady
 * opens a progress dialog and calls apiClient.getDeviceHistory. The success listener caches the
 * raw response, dismisses the dialog, then fills the ListView, redirects to AuthenActivity on
 * error code -2, or shows the empty label. The adapter is kept in a field so a recreated view
 * shows the last loaded list at once.
 */
package com.valraren.gamesdk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valraren.gamesdk.AuthenActivity;
import com.valraren.gamesdk.R;
import com.valraren.gamesdk.adapters.DeviceListAdapter;
import com.valraren.gamesdk.core.LoginConfig;
import com.valraren.gamesdk.utils.AssetReader;
import com.valraren.gamesdk.models.DeviceInfo;
import com.valraren.gamesdk.utils.AnalyticsTracker;
import com.valraren.gamesdk.utils.EventTracker;
import com.valraren.gamesdk.widgets.ScoinTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryFragment extends BaseFragment {

    private ListView deviceList;
    private List<DeviceInfo> devices;
    private DeviceListAdapter deviceAdapter;
    private ScoinTextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_device_history, container, false);
        deviceList = (ListView) rootView.findViewById(R.id.lv_device);
        // Reattaches the adapter from an earlier successful load when the view is rebuilt; on
        // first creation it is still null.
        if (deviceAdapter != null) {
            deviceList.setAdapter(deviceAdapter);
        }
        emptyText = (ScoinTextView) rootView.findViewById(R.id.txt_empty);
        // Label text set in code replaces whatever the layout supplies.
        emptyText.setText("Chưa có thiết bị nào");
        return rootView;
    }

    @Override
    protected void onSetup() {
        EventTracker.trackScreen("DEVICE_HISTORY");
        AnalyticsTracker.trackScreen(getActivity(), "DEVICE_HISTORY");
    }

    @Override
    protected void onReady() {
        // Either listener dismisses this dialog.
        showProgressDialog("", true);
        requestDevices();
    }

    private void requestDevices() {
        // The request is keyed by the device id, and requestTag is also the key under which the
        // response is cached.
        apiClient.getDeviceHistory(
                this.requestTag,
                deviceInfo.getDeviceId(),
                createSuccessListener(),
                createErrorListener()

        );
    }

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleDevicesResponse(response);
            }

            public void handleDevicesResponse(JSONObject response) {
                responseCache.put(requestTag, response.toString());
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        EventTracker.trackEvent("GET_DEVICE_HISTORY", "SUCCESS", "");
                        AnalyticsTracker.trackEvent("GET_DEVICE_HISTORY", "SUCCESS", "");
                        // The empty label is hidden on any success. If the parsed list is empty,
                        // the list is cleared and the label shown again.
                        emptyText.setVisibility(View.GONE);
                        // A null result and an empty list are handled the same way.
                        devices = DeviceInfo.parseList(response);
                        if (devices != null && devices.size() > 0) {
                            // Each success builds a new adapter that replaces the old one instead
                            // of updating it.
                            deviceAdapter = new DeviceListAdapter(context, devices);
                            deviceList.setAdapter(deviceAdapter);
                            deviceAdapter.notifyDataSetChanged();
                        } else {
                            deviceList.setAdapter(null);
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    } else if (errorCode == -2) {
                        // Send the user back to the login screen with the configured login methods
                        try {
                            // Reads config.sdk from this package's assets to get the login
                            // methods. The cast needs getLoginMethods to return an ArrayList. Any
                            // failure here, including a cast or JSON error, is only printed, and
                            // the user stays on this screen.
                            String configString = AssetReader.readFile(context.getPackageName(), "config.sdk");
                            LoginConfig config = LoginConfig.fromJson(new JSONObject(configString));
                            final Intent intent = new Intent(context, AuthenActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("com.valraren.gamesdk.login.methods", (ArrayList<String>) config.getLoginMethods());
                            intent.putExtras(bundle);
                            // Started from the fragment's context; this screen is not finished.
                            context.startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (!status && errorCode == 1) {
                        emptyText.setVisibility(View.VISIBLE);
                        EventTracker.trackEvent("GET_DEVICE_HISTORY", "ERROR", "1");
                        AnalyticsTracker.trackEvent("GET_DEVICE_HISTORY", "ERROR", "1");
                    }
                } catch (JSONException e) {
                    // A missing status or error_code stops handling here, leaving the list and
                    // label as they were.
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null && !((Activity) context).isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    EventTracker.trackEvent("GET_DEVICE_HISTORY", "CONNECTION_ERROR", error.getMessage());
                    AnalyticsTracker.trackEvent("GET_DEVICE_HISTORY", "CONNECTION_ERROR", error.getMessage());
                } else {
                    EventTracker.trackEvent("GET_DEVICE_HISTORY", "CONNECTION_ERROR", "");
                    AnalyticsTracker.trackEvent("GET_DEVICE_HISTORY", "CONNECTION_ERROR", "");
                }

                // On a transport failure the empty label is shown, while any adapter set earlier
                // stays attached.
                emptyText.setVisibility(View.VISIBLE);
            }
        };
    }

}
