/*
 * Carries a quest's id and game name across an Intent or Bundle by Android's Parcelable protocol.
 */
package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

/** The quest a notification points to, handed to the companion app's quest screen. */
public class QuestModel implements Parcelable {

    public int id;
    public String gameName;

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields go in as id then gameName; createFromParcel must read them in this same
        // order, or the int and the string are misread.
        out.writeInt(id);
        out.writeString(gameName);
    }

    public static final Creator<QuestModel> CREATOR = new Creator<QuestModel>() {
        @Override
        public QuestModel createFromParcel(Parcel in) {
            QuestModel model = new QuestModel();
            model.id = in.readInt();
            model.gameName = in.readString();
            return model;
        }

        @Override
        public QuestModel[] newArray(int size) {
            return new QuestModel[size];
        }
    };
}
