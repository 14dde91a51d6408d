/*
 * Turns the policy answer into a list of title and content pairs, one per element of its "data"
 * array, in the array's order.
 */
package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A rule of a payment method, as getTopupPolicy gives them in "data". */
public class PolicyItem {

    public String title;
    public String content;

    public static List<PolicyItem> fromJson(JSONObject response) throws JSONException {
        List<PolicyItem> items = new ArrayList<PolicyItem>();
        // Throws JSONException when "data" is missing or not an array, and getJSONObject does the
        // same for an element that is no object; a missing title or content becomes an empty
        // string instead.
        JSONArray data = response.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            PolicyItem item = new PolicyItem();
            item.title = data.getJSONObject(i).optString("title");
            item.content = data.getJSONObject(i).optString("content");
            items.add(item);
        }
        return items;
    }
}
