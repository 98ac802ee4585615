/*
 * Binds a caller-owned list of Movie messages to rows inflated from message_row. Each bind sets
 * the row's side and shows only one of its text or picture views. The adapter keeps the list it is
 * given, not a copy, so messages added to that same list appear once the adapter is notified.
 * Movie.loadImage fills in a picture later and then calls notifyDataSetChanged, which rebinds the
 * rows.
 */
package com.drabenia.driver.Activity;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabenia.driver.R;

import java.util.List;

/**
 * Lists the chat's messages: the driver's own on the right, the rider's on the left; an image
 * message shows its picture once loaded.
 */
public class MessageAdapterRecycler extends RecyclerView.Adapter<MessageAdapterRecycler.MessageHolder> {
    private final List<Movie> messages;

    public MessageAdapterRecycler(List<Movie> messages) {
        this.messages = messages;
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final ImageView picture;

        MessageHolder(View row) {
            super(row);
            this.text = row.findViewById(R.id.message_text);
            this.picture = row.findViewById(R.id.message_image);
        }
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_row, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        // Row gravity follows the sender: only type "provider" goes to the end side, and any other
        // type, null included, goes to the start. The cast needs the row's root to be a
        // LinearLayout.
        Movie message = this.messages.get(position);
        ((LinearLayout) holder.itemView).setGravity("provider".equals(message.type) ? Gravity.END : Gravity.START);
        // Only the exact string "1" counts as a picture; "0", null or anything else shows the
        // text.
        boolean isPicture = "1".equals(message.isImage);
        holder.text.setVisibility(isPicture ? View.GONE : View.VISIBLE);
        holder.text.setText(message.message);
        holder.picture.setVisibility(isPicture ? View.VISIBLE : View.GONE);
        // Set on every bind, even for text rows, so a reused row takes this message's bitmap (null
        // until loaded) rather than keeping an older one.
        holder.picture.setImageBitmap(message.picture);
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }
}
