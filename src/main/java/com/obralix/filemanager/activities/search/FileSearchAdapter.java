/*
 * Lists file search results in a RecyclerView and narrows them by name through an Android Filter.
 * Callers supply two lists: setItems gives the list shown when the query is empty, and
 * setSourceItems gives the pool that non-empty queries search. The filter collects
 * case-insensitive name matches into a new list. publishResults then swaps that list in, keeps the
 * query for title highlighting, passes the list to the listener and refreshes every row. Binding
 * picks each row's thumbnail by testing folder, audio, image, video, document and apk in that
 * order, and otherwise uses an icon chosen from the name.
 */
package com.obralix.filemanager.activities.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.Logger;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.BitmapUtils;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSearchAdapter extends RecyclerView.Adapter implements Filterable {

    private Context context;
    private SearchItemListener listener;
    /**
     * Rows currently bound. setItems and publishResults replace this whole list; nothing here
     * edits it in place.
     */
    private List<FileInfo> displayedItems = new ArrayList<>();
    /**
     * List restored unchanged when the filter runs with an empty or null query.
     */
    private List<FileInfo> allItems = new ArrayList<>();
    /**
     * Pool scanned by non-empty queries, so matches can come from items that allItems does not
     * hold.
     */
    private List<FileInfo> sourceItems = new ArrayList<>();
    /**
     * Last query published by the filter. When it is non-empty, bindItem highlights the match in
     * each title.
     */
    private CharSequence query = "";

    public FileSearchAdapter(Context context, SearchItemListener listener) {
        this.context = context;
        this.listener = listener;
        displayedItems = new ArrayList<>();
        sourceItems = new ArrayList<>();
    }

    /**
     * The same list object becomes both the empty-query list and the displayed list, with no copy
     * made. Returns this so calls can be chained.
     */
    FileSearchAdapter setItems(List<FileInfo> items) {
        allItems = items;
        displayedItems = items;
        return this;
    }

    /**
     * Resets the query so rows bind without highlighting until the filter publishes again.
     * displayedItems is left as it was.
     */
    FileSearchAdapter setSourceItems(List<FileInfo> items) {
        sourceItems = items;
        query = "";
        return this;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ResultViewHolder) holder, position);
    }

    public ResultViewHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_list_search, parent, false);
        return new ResultViewHolder(itemView, listener);
    }

    public void bindHolder(ResultViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @SuppressLint("SetTextI18n")
    private void bindItem(ResultViewHolder holder, int position) {
        // position must be within displayedItems, because get throws otherwise.
        FileInfo myFile = displayedItems.get(position);
        String path = myFile.getPath();
        Uri contentUri = FileUtils.getMediaUri(context, myFile.getPath());
        if (!query.toString().isEmpty()) {
            holder.titleView.setText(FileUtils.highlightMatch(query.toString(), myFile.getName()));
        } else {
            holder.titleView.setText(myFile.getName());
        }
        holder.pathView.setText(myFile.getPath());
        // The model flag is checked first, then the file system, so a folder is recognised even
        // when the flag is false. The branches are exclusive, so the first type that matches
        // decides the icon.
        if (myFile.isDirectory || new File(myFile.getPath()).isDirectory()) {
            //Folder
            showFolderIcon(myFile, contentUri, holder);
        } else if (FileUtils.isAudioFile(path)) {
            //Audio
            holder.thumbnail.setImageResource(R.drawable.file_mp3);
        } else if (FileUtils.isImageFile(path)) {
            //Picture
            Uri uri = FileUtils.getMediaUri(context, path);
            FileUtils.loadImage(context, uri, holder.thumbnail, R.drawable.file_jpg);
        } else if (FileUtils.isVideoFile(path)) {
            //Video
            if (contentUri == null) {
                holder.thumbnail.setImageResource(R.drawable.file_mov);
            } else {
                FileUtils.loadImage(context, contentUri, holder.thumbnail, R.drawable.file_mov);
            }
        } else if (FileUtils.isDocumentFile(myFile.getName())) {
            //Document
            setFileIcon(path, holder.thumbnail);
        } else if (FileUtils.isApkFile(myFile.getName())) {
            //Apk
            BitmapUtils.loadThumbnail(context, myFile.getPath(), holder.thumbnail);
        } else {
            int iconRes = FileUtils.getFileIcon(myFile.getName());
            FileUtils.loadIcon(context, iconRes, holder.thumbnail);
        }
    }

    private void showFolderIcon(FileInfo myFile, Uri contentUri, ResultViewHolder holder) {
        holder.thumbnail.setImageResource(R.drawable.ic_folder);
    }

    private void setFileIcon(String filePath, ImageView imageView) {
        // Each suffix is compared in lower case, so "Report.PDF" gets the pdf icon. Any other
        // document name gets the unknown icon.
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
    public int getItemCount() {
        return displayedItems.size();
    }

    public List<FileInfo> getItems() {
        return displayedItems;
    }

    /**
     * Returns null instead of throwing for an out-of-range position, for example -1 from a click
     * on a row that is no longer bound.
     */
    public FileInfo getItem(int position) {
        try {
            return displayedItems.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Following android.widget.Filter, performFiltering runs on a worker thread and publishResults
     * runs on the UI thread.
     */
    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            Logger.log("[charSequence] : " + charSequence);
            FilterResults results = new FilterResults();
            List<FileInfo> newItems = new ArrayList<>();
            // Both sides are lowercased, so the query "Pic" matches "my_picture.jpg". An empty or
            // null query skips the scan and returns allItems.
            if (!TextUtils.isEmpty(charSequence)) {
                for (FileInfo fileInfo : sourceItems) {
                    if (fileInfo.getName().toLowerCase().contains(charSequence.toString().toLowerCase()))
                        newItems.add(fileInfo);
                }
                results.count = newItems.size();
                results.values = newItems;
            } else {
                results.count = allItems.size();
                results.values = allItems;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // A count of zero yields a fresh empty list instead of the list in values, so an empty
            // allItems also shows as a new empty list.
            if (filterResults != null && filterResults.count > 0) {
                displayedItems = (List<FileInfo>) filterResults.values;
            } else {
                displayedItems = new ArrayList<>();
            }
            // The query is stored together with the new list, so rebinding highlights against the
            // same text that produced it.
            query = charSequence;
            listener.onItemsChanged(displayedItems);
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Holds one row's views and forwards clicks on the item layout, with the row's adapter
     * position, to the listener.
     */
    static class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;
        TextView titleView;
        TextView pathView;
        LinearLayout itemLayout;
        private SearchItemListener callback;

        ResultViewHolder(View itemView, SearchItemListener callback) {
            super(itemView);
            this.callback = callback;
            thumbnail = itemView.findViewById(R.id.iv_thumbnail_search);
            titleView = itemView.findViewById(R.id.tv_title_search);
            pathView = itemView.findViewById(R.id.tv_path_search);
            itemLayout = itemView.findViewById(R.id.ll_item_search);
            itemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be -1 while a row is being removed. The listener receives
            // that value unchanged.
            callback.onItemClick(v, getAdapterPosition());
        }
    }

}
