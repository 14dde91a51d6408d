/*
 * Parses the getNotifications answer into NotificationModel objects and carries each one between
 * screens as a Parcelable. Field-by-field writes and reads keep the same order.
 */
package com.valraren.gamesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A notification of this device as getNotifications gives it in "Data": news ("NEWS") or a quest. */
public class NotificationModel implements Parcelable {

    public int id;
    public String type;
    public String title;
    public String content;
    public String gameName;
    public boolean isRead;

    /** The notifications of the answer, or null when it has no "Data". */
    public static List<NotificationModel> getList(JSONObject response) {
        // This answer uses capitalised keys ("Data", "Id", and so on), unlike the lowercase "data"
        // of the other answers.
        JSONArray data = response.optJSONArray("Data");
        if (data == null) {
            return null;
        }
        List<NotificationModel> list = new ArrayList<NotificationModel>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            NotificationModel model = new NotificationModel();
            // Missing keys fall back to 0, "" and false.
            model.id = item.optInt("Id");
            model.type = item.optString("Type");
            model.title = item.optString("Title");
            model.content = item.optString("Content");
            model.gameName = item.optString("GameName");
            // A missing "IsRead" gives false, so NewsItem marks the row as new.
            model.isRead = item.optBoolean("IsRead");
            list.add(model);
        }
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(type);
        out.writeString(title);
        out.writeString(content);
        out.writeString(gameName);
        // A Parcel has no boolean write here, so the flag is stored as 1 or 0.
        out.writeInt(isRead ? 1 : 0);
    }

    public static final Creator<NotificationModel> CREATOR = new Creator<NotificationModel>() {
        @Override
        public NotificationModel createFromParcel(Parcel in) {
            NotificationModel model = new NotificationModel();
            model.id = in.readInt();
            model.type = in.readString();
            model.title = in.readString();
            model.content = in.readString();
            model.gameName = in.readString();
            // Any value other than 1 reads as unread.
            model.isRead = in.readInt() == 1;
            return model;
        }

        @Override
        public NotificationModel[] newArray(int size) {
            return new NotificationModel[size];
        }
    };
}
