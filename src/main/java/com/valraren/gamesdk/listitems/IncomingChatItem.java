/*
 * Draws a support message as a bubble on the left. The static bind() fills in the text, time and
 * picture, and OutgoingChatItem uses the same method for its own layout.
 */
package com.valraren.gamesdk.listitems;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.models.Conversation;

/** A message from support in a conversation: a bubble on the left. */
public class IncomingChatItem implements ChatItem {

    private final Conversation conversation;

    public IncomingChatItem(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public int getViewType() {
        // Kind 0, against OutgoingChatItem's 1, so a recycled row always comes from
        // list_chat_incoming.
        return 0;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        return bind(convertView != null ? convertView : inflater.inflate(R.layout.list_chat_incoming, null), conversation);
    }

    /** Shows the message's text, time and picture (when it has one) in a bubble. */
    static View bind(View row, Conversation conversation) {
        ((TextView) row.findViewById(R.id.tv_chat_message)).setText(conversation.message);
        ((TextView) row.findViewById(R.id.tv_chat_time)).setText(conversation.time);
        // Visibility is set both ways because rows are recycled; otherwise a reused row that once
        // held a picture would keep showing it.
        ImageView image = (ImageView) row.findViewById(R.id.iv_chat_image);
        image.setVisibility(TextUtils.isEmpty(conversation.image) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(conversation.image)) {
            // decodeByteArray returns null for bytes that aren't an image, which blanks the
            // picture but leaves the view visible.
            byte[] bytes = Base64.decode(conversation.image, Base64.DEFAULT);
            image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
        return row;
    }
}
