/*
 * Shows a list of bitmaps in a RecyclerView and removes one when its button is pressed. The
 * adapter works on the caller's own list, so a removal here also shrinks the list the caller
 * keeps. The listener is told afterwards, so it sees the new size.
 */
package com.valraren.gamesdk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valraren.gamesdk.R;

import java.util.List;

/** The thumbnails of the pictures attached to a question; each one's remove button drops it and tells the listener. */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.Holder> {

    public interface AttachmentRemoveListener {
        void onRemove();
    }

    private final List<Bitmap> bitmaps;
    private final Context context;
    private final AttachmentRemoveListener listener;

    public AttachmentAdapter(List<Bitmap> bitmaps, Context context, AttachmentRemoveListener listener) {
        this.bitmaps = bitmaps;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.list_attachment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.image.setImageBitmap(bitmaps.get(position));
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time instead of using the bound position, because
                // after earlier removals the bound position no longer matches the item's place in
                // the list.
                bitmaps.remove(holder.getAdapterPosition());
                // No update is pending before notifyItemRemoved, so this still returns the index
                // just removed; for the third of five pictures, both calls use 2.
                notifyItemRemoved(holder.getAdapterPosition());
                listener.onRemove();
            }
        });
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View remove;

        Holder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_attachment);
            remove = itemView.findViewById(R.id.btn_remove_attachment);
        }
    }
}
