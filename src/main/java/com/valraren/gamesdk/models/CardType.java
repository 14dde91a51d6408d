/*
 * Turns the getCardList answer into CardType objects, each with its AmountInfo list; toString
 * gives the text shown in a spinner.
 */
package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A kind of scratch card the server takes, as getCardList gives it in "data". */
public class CardType {

    public int id;
    public String name;
    public String notice;
    /**
     * Starts empty; fromJson appends one entry per element of "amounts".
     */
    public List<AmountInfo> amounts = new ArrayList<AmountInfo>();

    public CardType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public static List<CardType> fromJson(JSONObject response) throws JSONException {
        List<CardType> types = new ArrayList<CardType>();
        // "data", "id", "name", "amounts", "amount" and "ingame_amount" are required: any one
        // missing throws JSONException and no list is returned. A missing "notice" gives "" and a
        // missing "promotion" gives 0.
        JSONArray data = response.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            CardType type = new CardType(item.getInt("id"), item.getString("name"));
            type.notice = item.optString("notice");
            JSONArray amounts = item.getJSONArray("amounts");
            for (int j = 0; j < amounts.length(); j++) {
                AmountInfo amount = new AmountInfo();
                // Only three fields are set, so value and price stay 0. For example,
                // {"amount":10000,"ingame_amount":100} gives 10000, 100 and promotion 0.
                amount.amount = amounts.getJSONObject(j).getLong("amount");
                amount.ingameAmount = amounts.getJSONObject(j).getLong("ingame_amount");
                amount.promotion = amounts.getJSONObject(j).optLong("promotion");
                type.amounts.add(amount);
            }
            types.add(type);
        }
        return types;
    }

    /** The name, which the spinner shows. */
    @Override
    public String toString() {
        return name;
    }
}
