/*
 * Reads a payment answer with deserialize, reports it to the game as JSON through toString, and
 * carries it between components as a Parcelable.
 */
package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** The outcome of a payment: the server's error_code and message, and the amount and id of the transaction. */
public class ScoinTransResult implements Parcelable {

    public int errorCode;
    public String message;
    public long amount;
    public String transId;

    public static ScoinTransResult deserialize(JSONObject response) {
        ScoinTransResult result = new ScoinTransResult();
        // A missing error_code reads as 0 and a missing message as an empty string.
        result.errorCode = response.optInt("error_code");
        result.message = response.optString("message");
        JSONObject data = response.optJSONObject("data");
        // Without a "data" object, amount stays 0 and transId stays null.
        if (data != null) {
            result.amount = data.optLong("amount");
            result.transId = data.optString("trans_id");
        }
        return result;
    }

    /** The transaction as JSON, the form the game receives. */
    @Override
    public String toString() {
        try {
            // Only trans_id and amount reach the game, not errorCode or message; a null transId
            // leaves its key out, so a result without "data" gives {"amount":0}.
            return new JSONObject().put("trans_id", transId).put("amount", amount).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order int, string, long, string; createFromParcel must read them back in the same order.
        out.writeInt(errorCode);
        out.writeString(message);
        out.writeLong(amount);
        out.writeString(transId);
    }

    public static final Creator<ScoinTransResult> CREATOR = new Creator<ScoinTransResult>() {
        @Override
        public ScoinTransResult createFromParcel(Parcel in) {
            ScoinTransResult result = new ScoinTransResult();
            result.errorCode = in.readInt();
            result.message = in.readString();
            result.amount = in.readLong();
            result.transId = in.readString();
            return result;
        }

        @Override
        public ScoinTransResult[] newArray(int size) {
            return new ScoinTransResult[size];
        }
    };
}
