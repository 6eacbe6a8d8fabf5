/*
 * Shows one image file as a zoomable SubsamplingScaleImageView page. newInstance stores the
 * FileInfo in the arguments, and onCreateView reads it back and loads the image by URI. Taps call
 * the host activity's toolbar toggle. A local "reset_image" receiver, registered only while the
 * fragment is resumed, restores normal zoom when the activity names this page's file.
 */
package com.obralix.filemanager.viewer.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

public class ImageViewerFragment extends Fragment implements View.OnClickListener {

    SubsamplingScaleImageView imageView;
    FileInfo fileInfo;

    public static ImageViewerFragment newInstance(FileInfo file) {
        Bundle arguments = new Bundle();
        // Passing the file through the arguments lets it survive the system recreating the
        // fragment.
        arguments.putSerializable("info", file);
        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public ImageViewerFragment() {
        // required empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = (SubsamplingScaleImageView) inflater.inflate(R.layout.fragment_image_viewer, container, false);
        fileInfo = (FileInfo) getArguments().getSerializable("info");
        Uri fileUri = FileUtils.getUri(fileInfo.path, getContext());
        // A null URI from FileUtils.getUri leaves the view empty but still clickable.
        if (fileUri != null) {
            imageView.setImage(ImageSource.uri(fileUri));
        }
        imageView.setOnClickListener(this);
        // Lets the library decode tiles at a lower resolution on dense screens, saving memory at
        // some cost in sharpness.
        imageView.setMinimumTileDpi(100);
        return imageView;
    }

    BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileInfo resetInfo = (FileInfo) intent.getSerializableExtra("reset_file_info");
            // Every resumed page receives each reset, so the path check picks out the one page it
            // names. Pages already at scale 1 are left alone.
            if (fileInfo.getPath().equals(resetInfo.getPath())) {
                if (imageView.getScale() != 1.0F) {
                    imageView.resetScaleAndCenter();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The host is cast to ImageViewerActivity, so this fragment must be shown inside that
        // activity.
        if (getActivity() != null) {
            ((ImageViewerActivity) getActivity()).toggleActionBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("reset_image");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resetReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resetReceiver);
    }
}
