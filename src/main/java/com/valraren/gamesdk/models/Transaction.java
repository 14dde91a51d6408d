/*
 * Turns the getTransactionHistory answer into a list of transactions in the order of its "data"
 * array; each time can go straight to AssetReader.formatDate.
 */
package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A transaction of the account as getTransactionHistory gives it in "data": time in milliseconds. */
public class Transaction {

    public String name;
    public long time;
    public long amount;

    public static List<Transaction> parseList(JSONObject response) {
        List<Transaction> transactions = new ArrayList<Transaction>();
        JSONArray data = response.optJSONArray("data");
        // A missing or non-array "data" gives an empty list; a missing name reads as an empty
        // string and a missing time or amount as 0.
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            Transaction transaction = new Transaction();
            transaction.name = item.optString("name");
            transaction.time = item.optLong("time");
            transaction.amount = item.optLong("amount");
            transactions.add(transaction);
        }
        return transactions;
    }
}
