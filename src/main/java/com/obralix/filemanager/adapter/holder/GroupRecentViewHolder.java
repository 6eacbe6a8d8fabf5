package com.obralix.filemanager.adapter.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.filemanager.models.GroupRecentFiles;
import com.obralix.filemanagerpro.v2.R;

/**
 * Header row of a recent-files group: its title, how many files it holds and whether it is open.
 */
public class GroupRecentViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleView, countView;
    private final ImageView expandView;

    public GroupRecentViewHolder(View itemView, Context context, GroupRecentListener listener) {
        super(itemView);
        titleView = itemView.findViewById(R.id.tv_title_group_recent);
        countView = itemView.findViewById(R.id.tv_count_group_recent);
        expandView = itemView.findViewById(R.id.iv_expand_group_recent);
        itemView.setOnClickListener(v -> listener.onGroupClick(v, getAdapterPosition()));
    }

    public void bind(GroupRecentFiles group) {
        titleView.setText(group.title);
        countView.setText(String.valueOf(group.items == null ? 0 : group.items.size()));
        // The arrow points up while the group is open.
        expandView.setRotation(group.isExpanding ? 90 : 270);
    }

    public interface GroupRecentListener {
        void onGroupClick(View view, int position);
    }
}
