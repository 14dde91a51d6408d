/*
 * Carries the currency's type, value and name between screens as a Parcelable, in a fixed field
 * order.
 */
package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The game's currency as the payment screens show it: type "STRING" makes value a text label,
 * any other type makes value the URL of its icon; currency is its name in messages.
 */
public class IconInfo implements Parcelable {

    public String type;
    public String value;
    public String currency;

    public IconInfo(String type, String value, String currency) {
        this.type = type;
        this.value = value;
        this.currency = currency;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order written here must match the three readString calls in createFromParcel.
        out.writeString(type);
        out.writeString(value);
        out.writeString(currency);
    }

    public static final Creator<IconInfo> CREATOR = new Creator<IconInfo>() {
        @Override
        public IconInfo createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the order type, value,
            // currency.
            return new IconInfo(in.readString(), in.readString(), in.readString());
        }

        @Override
        public IconInfo[] newArray(int size) {
            return new IconInfo[size];
        }
    };
}
