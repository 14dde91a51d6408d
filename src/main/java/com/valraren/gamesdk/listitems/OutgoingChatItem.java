/*
 * Draws a message the player sent, binding through IncomingChatItem.bind with the outgoing layout.
 */
package com.valraren.gamesdk.listitems;

import android.view.LayoutInflater;
import android.view.View;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.models.Conversation;

/** A message the player sent in a conversation: a bubble on the right. */
public class OutgoingChatItem implements ChatItem {

    private final Conversation conversation;

    /** The conversation screen passes the session's access token too; the bubble needs only the message. */
    public OutgoingChatItem(Conversation conversation, String accessToken) {
        this.conversation = conversation;
    }

    @Override
    public int getViewType() {
        // Kind 1 keeps outgoing rows from being recycled into incoming bubbles.
        return 1;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // bind looks up the same view ids, so list_chat_outgoing must have tv_chat_message,
        // tv_chat_time and iv_chat_image.
        return IncomingChatItem.bind(convertView != null ? convertView : inflater.inflate(R.layout.list_chat_outgoing, null), conversation);
    }
}
