package com.obralix.filemanager.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The "more" row at the end of an open recent-files group.
 */
public class RecentMoreViewHolder extends RecyclerView.ViewHolder {

    public RecentMoreViewHolder(View itemView, RecentMoreListener listener) {
        super(itemView);
        itemView.setOnClickListener(v -> listener.onMoreClick(v, getAdapterPosition()));
    }

    public interface RecentMoreListener {
        void onMoreClick(View view, int position);
    }
}
