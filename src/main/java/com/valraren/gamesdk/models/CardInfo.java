/*
 * Pairs a package name with its AmountInfo list and parcels both, reading them back in the order
 * they were written.
 */
package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/** A package the game sells: its name and its amounts. */
public class CardInfo implements Parcelable {

    public String name;
    public List<AmountInfo> amounts;

    public CardInfo(String name, List<AmountInfo> amounts) {
        this.name = name;
        this.amounts = amounts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        // writeTypedList writes the count and then each AmountInfo through its own writeToParcel;
        // a null list is written as -1 and read back as null.
        out.writeTypedList(amounts);
    }

    public static final Creator<CardInfo> CREATOR = new Creator<CardInfo>() {
        @Override
        public CardInfo createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the name is read before the list, matching
            // the write order.
            return new CardInfo(in.readString(), in.createTypedArrayList(AmountInfo.CREATOR));
        }

        @Override
        public CardInfo[] newArray(int size) {
            return new CardInfo[size];
        }
    };
}
