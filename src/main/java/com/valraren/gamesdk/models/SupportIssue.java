/*
 * Turns the getIssues answer into a list of issues, in the order of its "data" array.
 */
package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A support question of the player, as the getIssues answer lists it in "data". */
public class SupportIssue {

    public int id;
    public String title;
    public String time;

    public static List<SupportIssue> parseList(JSONObject response) {
        List<SupportIssue> issues = new ArrayList<SupportIssue>();
        JSONArray data = response.optJSONArray("data");
        // A missing or non-array "data" gives an empty list rather than an error; within an entry
        // a missing id reads as 0 and a missing title or time as an empty string.
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            SupportIssue issue = new SupportIssue();
            issue.id = item.optInt("id");
            issue.title = item.optString("title");
            issue.time = item.optString("time");
            issues.add(issue);
        }
        return issues;
    }
}
