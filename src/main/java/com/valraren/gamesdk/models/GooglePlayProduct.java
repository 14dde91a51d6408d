/*
 * Describes a Google Play product and carries it between screens as a Parcelable.
 */
package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

/** A product the game sells on Google Play: its sku, the in-game amount and the price in VND. */
public class GooglePlayProduct implements Parcelable {

    public String sku;
    public int amount;
    /**
     * Kept as text, exactly as given, and never parsed as a number here.
     */
    public String price;

    public GooglePlayProduct(String sku, int amount, String price) {
        this.sku = sku;
        this.amount = amount;
        this.price = price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written as sku, amount, price; createFromParcel passes the reads straight to the
        // constructor, whose arguments Java evaluates left to right in that same order.
        out.writeString(sku);
        out.writeInt(amount);
        out.writeString(price);
    }

    public static final Creator<GooglePlayProduct> CREATOR = new Creator<GooglePlayProduct>() {
        @Override
        public GooglePlayProduct createFromParcel(Parcel in) {
            return new GooglePlayProduct(in.readString(), in.readInt(), in.readString());
        }

        @Override
        public GooglePlayProduct[] newArray(int size) {
            return new GooglePlayProduct[size];
        }
    };
}
