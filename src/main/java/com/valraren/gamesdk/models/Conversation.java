/*
 * Parses the getConversation answer into one Conversation per message. The list keeps the server's
 * order, and the list items draw each entry.
 */
package com.valraren.gamesdk.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A message of a support question, as the getConversation answer lists them in "data": the
 * question's title, who wrote it (senderType 1 the player, 0 support), its text, its picture
 * (Base64, may be empty) and its time.
 */
public class Conversation {

    public String title;
    public int senderType;
    public String message;
    public String image;
    public String time;

    public static List<Conversation> parseList(JSONObject response) {
        List<Conversation> messages = new ArrayList<Conversation>();
        // A missing or non-array "data" gives an empty list, never null.
        JSONArray data = response.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            Conversation conversation = new Conversation();
            conversation.title = item.optString("title");
            // A missing "sender_type" reads as 0.
            conversation.senderType = item.optInt("sender_type");
            conversation.message = item.optString("message");
            // A missing "image" gives "", which IncomingChatItem.bind treats as having no picture.
            conversation.image = item.optString("image");
            conversation.time = item.optString("time");
            messages.add(conversation);
        }
        return messages;
    }
}
