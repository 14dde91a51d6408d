/*
 * Parses the SMS answer into MobileNetwork objects, each built with the carrier's name and filled
 * with SmsOption entries from its "options" array, keeping the server's order throughout.
 */
package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** getSmsSyntax's answer: the carriers in "data", each with its "options". */
public class SmsSyntaxResponse {

    private final List<MobileNetwork> networks = new ArrayList<MobileNetwork>();

    public static SmsSyntaxResponse fromJson(JSONObject response) throws JSONException {
        SmsSyntaxResponse syntax = new SmsSyntaxResponse();
        JSONArray data = response.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            // name, options and each option's code, syntax, short_code, amount and price use the
            // throwing getters, so one missing key fails the whole parse with JSONException; only
            // description may be absent and becomes an empty string.
            MobileNetwork network = new MobileNetwork(data.getJSONObject(i).getString("name"));
            JSONArray options = data.getJSONObject(i).getJSONArray("options");
            for (int j = 0; j < options.length(); j++) {
                JSONObject option = options.getJSONObject(j);
                network.getSmsOptions().add(new SmsOption(option.getString("code"), option.getString("syntax"),
                        option.optString("description"), option.getInt("short_code"), option.getInt("amount"), option.getString("price")));
            }
            syntax.networks.add(network);
        }
        return syntax;
    }

    public List<MobileNetwork> getNetworks() {
        // Returns the list itself, not a copy, so a caller's changes show here.
        return networks;
    }
}
