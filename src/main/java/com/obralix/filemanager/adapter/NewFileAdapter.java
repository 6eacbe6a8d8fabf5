/*
 * Shows a short preview of files, keeping a private copy of at most the first three given, each
 * with its name, path, on-disk size and a type icon. Binding picks the icon through an ordered
 * chain of checks: extension or forced media type, then document extensions, then generated
 * thumbnails, then a generic type icon. The click listener is handed to each holder when it is
 * created, so setOnItemClickListener has to be called before the list first creates its rows.
 * Holders that already exist keep the listener they were built with.
 */
package com.obralix.filemanager.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.utils.Logger;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.BitmapUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;
    protected List<FileInfo> files;
    OnItemClickListener listener;
    /**
     * When set to "audio", "image" or "video", forces that icon branch whatever the file's
     * extension; null leaves the choice to the extension checks.
     */
    protected String mediaType = null;


    public NewFileAdapter(Context context, List<FileInfo> files) {
        this.context = context;
        // The adapter fills its own list, so later changes to the caller's list do not reach it
        // and getItemCount never exceeds three.
        this.files = new ArrayList<>();
        // Only the first three files are shown
        if (files.size() > 3) {
            for (int i = 0; i < 3; i++) {
                this.files.add(files.get(i));
            }
        } else {
            this.files.addAll(files);
        }
    }

    /**
     * Affects only holders created after this call, since each holder copies the listener in its
     * constructor.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public NewFileViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_new_file, parent, false);

        return new NewFileViewHolder(v, listener);
    }

    public void bindFileItem(NewFileViewHolder holder, int position) {
        FileInfo fileInfo = files.get(position);
        Logger.log("Detail : " + position + " - " + fileInfo.getPath() + " - " + fileInfo.getSizeFile());
        String path = fileInfo.getPath();
        Uri uri = FileUtils.getUri(context, fileInfo.getPath());
        holder.nameView.setText(fileInfo.getName());
        // The date field is filled with the file path.
        holder.dateView.setText(fileInfo.getPath());
        // Size is read from disk at each bind; a missing file yields 0 from File.length.
        holder.sizeView.setText(FileUtils.formatSize(new File(path).length()));
        // The order of branches matters: an audio match wins over image and video, so with
        // mediaType "audio" even a .jpg shows the audio icon.
        if (FileUtils.isAudioFile(path) || "audio".equals(mediaType)) {
            holder.thumbnailView.setImageResource(R.drawable.file_mp3);
        } else if (FileUtils.isImageFile(path) || "image".equals(mediaType)) {
            FileUtils.loadImage(context, FileUtils.getUri(context, path), holder.thumbnailView, R.drawable.file_jpg);
        } else if (FileUtils.isVideoFile(path) || "video".equals(mediaType)) {
            // A null URI falls straight to the video icon rather than trying to load a thumbnail.
            if (uri == null) {
                holder.thumbnailView.setImageResource(R.drawable.file_mov);
            } else {
                FileUtils.loadImage(context, uri, holder.thumbnailView, R.drawable.file_mov);
            }
        } else if (FileUtils.isDocumentFile(fileInfo.getName())) {
            setIconByExtension(path, holder.thumbnailView);
        } else if (FileUtils.isThumbnailSupported(fileInfo.getName())) {
            BitmapUtils.loadThumbnail(context, fileInfo.getPath(), holder.thumbnailView);
        } else {

            FileUtils.loadFileTypeIcon(context, FileUtils.getFileType(fileInfo.getName()), holder.thumbnailView);
        }

    }

    /**
     * Matches on the lowercased path, so "REPORT.PDF" and "report.pdf" both get the PDF icon; any
     * document extension not listed falls back to file_unknown.
     */
    private void setIconByExtension(String filePath, ImageView imageView) {
        if (filePath.toLowerCase().endsWith(".txt")) {
            imageView.setImageResource(R.drawable.file_txt);
        } else if (filePath.toLowerCase().endsWith(".doc") || filePath.toLowerCase().endsWith(".docx")) {
            imageView.setImageResource(R.drawable.file_doc);
        } else if (filePath.toLowerCase().endsWith(".html")) {
            imageView.setImageResource(R.drawable.file_html);
        } else if (filePath.toLowerCase().endsWith(".pdf")) {
            imageView.setImageResource(R.drawable.file_pdf);
        } else if (filePath.toLowerCase().endsWith(".xls") || filePath.toLowerCase().endsWith(".xlsx")) {
            imageView.setImageResource(R.drawable.file_xls);
        } else if (filePath.toLowerCase().endsWith(".ppt") || filePath.toLowerCase().endsWith(".pptx")) {
            imageView.setImageResource(R.drawable.file_ppt);
        } else {
            imageView.setImageResource(R.drawable.file_unknown);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NewFileViewHolder viewHolder = (NewFileViewHolder) holder;
        bindFileItem(viewHolder, position);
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
        // Each position becomes its own view type, so RecyclerView does not share holders between
        // positions.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Stops any running animation on a detached row so it does not carry over when the holder
        // is reused.
        clearItemAnimation((NewFileViewHolder) holder);
    }

    public void clearItemAnimation(NewFileViewHolder viewHolder) {
        viewHolder.itemView.clearAnimation();
    }

    public static class NewFileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView, sizeView, dateView;
        public OnItemClickListener listener;
        public ImageView thumbnailView;

        NewFileViewHolder(View v, OnItemClickListener listener) {
            super(v);
            this.listener = listener;
            nameView = v.findViewById(R.id.item_name_folder);
            dateView = v.findViewById(R.id.item_create_time);
            sizeView = v.findViewById(R.id.tv_size_item_list);
            thumbnailView = v.findViewById(R.id.item_thumbnail_image);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition may be RecyclerView.NO_POSITION during a pending removal; the
                // listener receives it unchanged.
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
