/*
 * Shows used and total space of the primary external storage at once, then scans app and audio
 * files on a background thread. The scans produce four sizes, which feed a two-group expandable
 * list. Each group header shows the sum of its system and other sizes, and its two children show
 * each part. The results array's index order is the contract between scan and showUsage.
 */
package com.obralix.filemanager.activities.storage;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.obralix.filemanager.activities.base.BaseActivity;
import com.obralix.filemanager.activities.main.apps.ApkFileScanner;
import com.obralix.filemanager.activities.main.audio.AudioFileScanner;
import com.obralix.filemanager.filemanager.customviews.ExpandableHeightListView;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Storage usage: internal storage used/total, then the space apps and audio take, each split
 * into what sits on system paths and the rest (ApkFileScanner, AudioFileScanner).
 */
public class StorageActivity extends BaseActivity {
    private TextView totalText;
    private ExpandableHeightListView usageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage);
        setSupportActionBar(findViewById(R.id.tool_bar));
        getSupportActionBar().setTitle(R.string.lbl_storage);
        totalText = findViewById(R.id.tv_storage_total);
        usageList = findViewById(R.id.elv_storage_usage);
        usageList.setExpanded(true);
        // The volume Android calls external storage is what the UI treats as internal storage.
        File internal = Environment.getExternalStorageDirectory();
        // Used space is total minus free; for example, 64 GiB total with 20 GiB free gives 44 GiB
        // used out of 64 GiB.
        totalText.setText(FileUtils.formatSize(internal.getTotalSpace() - internal.getFreeSpace()) + "/" + FileUtils.formatSize(internal.getTotalSpace()));
        scan();
    }

    /**
     * The anonymous task holds a reference to this activity until it finishes, and onPostExecute
     * runs on it.
     */
    @SuppressLint("StaticFieldLeak")
    private void scan() {
        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of queuing on the
        // default serial executor.
        new AsyncTask<Void, Void, long[]>() {
            @Override
            protected long[] doInBackground(Void... voids) {
                // The scanners get the application context rather than the activity.
                ApkFileScanner apkScanner = new ApkFileScanner(getApplicationContext());
                apkScanner.scan();
                AudioFileScanner audioScanner = new AudioFileScanner(getApplicationContext());
                audioScanner.scan();
                // Fixed order: apps system, apps other, audio system, audio other. showUsage reads
                // the array by exactly these indexes.
                return new long[]{apkScanner.getSystemSize(), apkScanner.getOtherSize(), audioScanner.getSystemSize(), audioScanner.getOtherSize()};
            }

            @Override
            protected void onPostExecute(long[] sizes) {
                showUsage(sizes);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showUsage(long[] sizes) {
        List<Map<String, String>> groups = new ArrayList<>();
        List<List<Map<String, String>>> children = new ArrayList<>();
        // Groups appear in the order they are added: apps first, then audio.
        addGroup(groups, children, getString(R.string.txt_apps), sizes[0], sizes[1]);
        addGroup(groups, children, getString(R.string.txt_audios), sizes[2], sizes[3]);
        // The same keys and target views serve both headers and children, so each map needs both
        // "name" and "size".
        String[] keys = {"name", "size"};
        int[] views = {android.R.id.text1, android.R.id.text2};
        usageList.setAdapter(new SimpleExpandableListAdapter(this,
                groups, android.R.layout.simple_expandable_list_item_2, keys, views,
                children, android.R.layout.simple_list_item_2, keys, views));
    }

    private void addGroup(List<Map<String, String>> groups, List<List<Map<String, String>>> children, String name, long systemSize, long otherSize) {
        // The header shows the total; for example, 300 MB system plus 1,200 MB other gives 1,500
        // MB.
        groups.add(row(name, systemSize + otherSize));
        List<Map<String, String>> rows = new ArrayList<>();
        // Children are always system first, then other.
        Collections.addAll(rows, row(getString(R.string.lbl_system), systemSize), row(getString(R.string.lbl_other), otherSize));
        children.add(rows);
    }

    /**
     * Sizes are formatted here, so the list adapter only ever sees strings.
     */
    private Map<String, String> row(String name, long size) {
        Map<String, String> row = new HashMap<>();
        row.put("name", name);
        row.put("size", FileUtils.formatSize(size));
        return row;
    }
}
