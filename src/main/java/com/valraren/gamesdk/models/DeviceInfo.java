/*
 * Parses the getDeviceHistory answer into one DeviceInfo per logged-in device, in the server's
 * order.
 */
package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A device that logged in to the account, as getDeviceHistory gives it in "data": time in milliseconds. */
public class DeviceInfo {

    public String name;
    public long time;

    public static List<DeviceInfo> parseList(JSONObject response) {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        // A missing "data" gives an empty list instead of null.
        JSONArray data = response.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            DeviceInfo device = new DeviceInfo();
            device.name = item.optString("device_name");
            // A missing "time" gives 0.
            device.time = item.optLong("time");
            devices.add(device);
        }
        return devices;
    }
}
