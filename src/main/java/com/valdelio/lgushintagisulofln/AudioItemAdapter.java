/*
 * Binds a list of AudioItem tracks to RecyclerView rows, one single-line text row per track
 * showing its title. Taps are reported to an OnItemClickListener with the tapped item. The list is
 * kept by reference and is not copied.
 */
package com.valdelio.lgushintagisulofln;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows one row a track, with its title, and tells the listener which track was tapped.
 */
final class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.Holder> {
    interface OnItemClickListener {
        void onItemClick(AudioItem item);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    private final List<AudioItem> items;
    private final OnItemClickListener listener;

    AudioItemAdapter(List<AudioItem> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_1 inflates to a single TextView, which is why onBindViewHolder casts
        // itemView.
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final AudioItem item = items.get(position);
        ((TextView) holder.itemView).setText(item.title);
        // The click listener is set again on every bind because rows are recycled, so the captured
        // item is always the one the row shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
