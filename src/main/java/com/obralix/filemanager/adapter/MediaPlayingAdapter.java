/*
 * Shows a list of media files in which at most one row is marked as the current track, with a
 * playing or paused icon. The caller drives that marker through setPlaying, which stores the play
 * flag and then refreshes only the old and new marked rows. Binding reads playingPosition and
 * isPlaying to choose the row's icon. Clicks go from each row's holder to the ItemClickListener
 * given to the constructor.
 */
package com.obralix.filemanager.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obralix.filemanager.filemanager.listeners.ItemClickListener;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileSizeUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.util.List;

public class MediaPlayingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;
    protected List<FileInfo> files;
    /**
     * Index of the marked row, or -1 before setPlaying has been given an in-range position.
     */
    private int playingPosition = -1;
    /**
     * Shared by every row but only shown on the marked one: true shows the playing icon and false
     * the static music icon.
     */
    private boolean isPlaying;
    private ItemClickListener callback;

    public MediaPlayingAdapter(Context context, List<FileInfo> files, ItemClickListener callback) {
        this.context = context;
        this.files = files;
        this.callback = callback;
    }

    /**
     * Refreshes only the rows whose marker changed. For example, moving from 2 to 5 redraws rows 2
     * and 5, while passing 2 again redraws row 2 once so a play/pause toggle still shows.
     */
    private void updatePlayingPosition(int newPos) {
        // An out-of-range index leaves the marker and the rows untouched.
        if (newPos < 0 || newPos >= getItemCount())
            return;

        int oldPos = playingPosition;
        playingPosition = newPos;
        notifyItemChanged(oldPos);
        if (playingPosition != oldPos)
            notifyItemChanged(playingPosition);
    }

    public void setPlaying(int position, boolean isPlaying) {
        // The flag is set first so the rows redrawn by updatePlayingPosition already see the new
        // state; if the position is out of range, the flag still changes but no row is redrawn.
        this.isPlaying = isPlaying;
        updatePlayingPosition(position);
    }

    public MediaViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        MediaViewHolder holder;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_media_in_list_playing, parent, false);

        holder = new MediaViewHolder(v);
        // The listener is fixed per holder at creation, so every row reuses the adapter's single
        // callback.
        holder.setCallback(callback);
        return holder;
    }

    public void bindItem(MediaViewHolder holder, int position) {
        boolean isItemPlaying = (position == playingPosition);
        bindItemState(holder, position, isItemPlaying, isPlaying);
    }

    @SuppressLint("SetTextI18n")
    private void bindItemState(MediaViewHolder holder, int position, boolean isItemPlaying, boolean isPlaying) {
        FileInfo fileInfo = files.get(position);
        String path = fileInfo.getPath();
        Uri uri = FileUtils.getUri(context, fileInfo.getPath());
        holder.nameView.setText(fileInfo.getName());
        // The option icon doubles as the play-state marker and is hidden on all other rows, so
        // recycled rows never keep a stale icon.
        if (isItemPlaying) {
            holder.moreOptionView.setVisibility(View.VISIBLE);
            if (isPlaying) {
                Glide.with(context).load(R.drawable.playing_icon).into(holder.moreOptionView);
            } else {
                holder.moreOptionView.setImageResource(R.drawable.music2);
            }

        } else {
            holder.moreOptionView.setVisibility(View.GONE);
        }

        // Size comes from the stored sizeFile value, not from reading the file at bind time.
        holder.sizeView.setText(FileUtils.formatSize(fileInfo.sizeFile));
        // Audio files always get the fixed audio icon; anything else is treated as video and gets
        // a loaded thumbnail, with file_mov as the fallback when no URI can be built.
        if (FileUtils.isAudioFile(path)) {
            holder.thumbnailView.setImageResource(R.drawable.file_mp3);
        } else {
            if (uri == null) {
                holder.thumbnailView.setImageResource(R.drawable.file_mov);
            } else {
                FileUtils.loadImage(context, uri, holder.thumbnailView, R.drawable.file_mov);
            }
        }

        holder.statusView.setText(FileSizeUtils.getFileStatus(context, fileInfo.getPath()));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaViewHolder viewHolder = (MediaViewHolder) holder;
        bindItem(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so RecyclerView does not reuse
        // one position's holder for another.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Clearing the animation on detach keeps a recycled row from resuming an animation that
        // was started for its previous item.
        clearItemAnimation((MediaViewHolder) holder);
    }

    public void clearItemAnimation(MediaViewHolder viewHolder) {
        viewHolder.itemView.clearAnimation();
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView thumbnailView;
        ImageView moreOptionView;
        public TextView nameView;
        TextView sizeView, statusView;
        private ItemClickListener callback;

        MediaViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.item_name_folder);
            sizeView = v.findViewById(R.id.tv_size_item_list);
            statusView = v.findViewById(R.id.tv_file_status);
            thumbnailView = v.findViewById(R.id.item_thumbnail_image);
            moreOptionView = v.findViewById(R.id.item_more_option);
        }

        void setCallback(ItemClickListener listener) {
            this.callback = listener;
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (callback != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while a removal is pending;
                // the value is passed on as is.
                callback.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
