/*
 * Holds five long amounts and carries them between screens as a Parcelable. All five are written
 * as one long array and read back by position.
 */
package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One amount of a card type (amount paid, in-game amount, promotion: from getCardList) or of a
 * Scoin package (value spent, price: from the game).
 */
public class AmountInfo implements Parcelable {

    /**
     * Fields that are not set stay 0. For example, a card-type amount fills amount, ingameAmount
     * and promotion and leaves value and price at 0.
     */
    public long amount;
    public long ingameAmount;
    public long promotion;
    public long value;
    public long price;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The array order is amount, ingameAmount, promotion, value, price; createFromParcel reads
        // indexes 0 to 4 in that same order.
        out.writeLongArray(new long[]{amount, ingameAmount, promotion, value, price});
    }

    public static final Creator<AmountInfo> CREATOR = new Creator<AmountInfo>() {
        @Override
        public AmountInfo createFromParcel(Parcel in) {
            // createLongArray reads back the length that writeLongArray stored, so an array
            // written here always has five entries.
            long[] values = in.createLongArray();
            AmountInfo info = new AmountInfo();
            info.amount = values[0];
            info.ingameAmount = values[1];
            info.promotion = values[2];
            info.value = values[3];
            info.price = values[4];
            return info;
        }

        @Override
        public AmountInfo[] newArray(int size) {
            return new AmountInfo[size];
        }
    };
}
