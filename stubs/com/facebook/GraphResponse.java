// Stand-in for the Facebook SDK's GraphResponse, which is not served here: the answer of a Graph
// request, its JSON object (null when the request failed).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    public JSONObject getJSONObject() {
        return object;
    }
}
