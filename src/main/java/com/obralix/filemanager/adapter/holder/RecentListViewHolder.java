/*
 * Binds one FileInfo to the row's views and remembers it in a field. Both click listeners read
 * that field when tapped, so a tap reports the item last bound to this recycled holder. Images and
 * videos load a thumbnail through a content Uri; other files get an icon for their type.
 */
package com.obralix.filemanager.adapter.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.filemanager.filemanager.listeners.FileInfoClickListener;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

/**
 * One recent file: icon, name, size and date. The row and its menu icon both report to the
 * callback, which tells them apart by view id.
 */
public class RecentListViewHolder extends RecyclerView.ViewHolder {
    private final Context context;
    private final TextView nameView, sizeView, dateView;
    private final ImageView thumbnailView;
    /**
     * Stays null until the first bind, so a tap before that would pass null to the callback.
     */
    private FileInfo fileInfo;

    public RecentListViewHolder(View itemView, FileInfoClickListener callback, Context context) {
        super(itemView);
        this.context = context;
        nameView = itemView.findViewById(R.id.item_name_folder);
        sizeView = itemView.findViewById(R.id.tv_size_item_list);
        dateView = itemView.findViewById(R.id.item_create_time);
        thumbnailView = itemView.findViewById(R.id.item_thumbnail_image);
        // One listener serves both the row and the menu icon; the view it is given is the only
        // thing that tells them apart.
        View.OnClickListener listener = v -> callback.onFileInfoClick(v, fileInfo);
        itemView.findViewById(R.id.ll_child_recent).setOnClickListener(listener);
        itemView.findViewById(R.id.iv_popup_list_recent).setOnClickListener(listener);
    }

    public void bind(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        nameView.setText(fileInfo.getName());
        sizeView.setText(FileUtils.formatSize(fileInfo.sizeFile));
        dateView.setText(FileUtils.formatDate(context, fileInfo.modifyTime));
        if (FileUtils.isImageFile(fileInfo.getPath()) || FileUtils.isVideoFile(fileInfo.getPath())) {
            // file_jpg is the placeholder while the thumbnail loads.
            FileUtils.loadImage(context, FileUtils.getUri(context, fileInfo.getPath()), thumbnailView, R.drawable.file_jpg);
        } else {
            FileUtils.loadFileTypeIcon(context, FileUtils.getFileType(fileInfo.getName()), thumbnailView);
        }
    }
}
