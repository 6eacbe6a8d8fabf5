/*
 * Data comes in through static fields set by start, which copies the caller's lists before
 * launching. onCreate hands both lists to the adapter and passes this activity as its
 * SearchItemListener. Each text change runs the adapter's filter on the typed text, and
 * onItemsChanged shows the empty view whenever the result list is empty. A tap opens a folder in
 * MainActivity, or a file through FileUtils with the current result list.
 */
package com.obralix.filemanager.activities.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.obralix.filemanager.activities.base.BaseActivity;
import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanager.util.FileUtils;
import com.obralix.filemanagerpro.v2.R;
import com.utility.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the names of a list of files as the user types. An empty query shows the list the
 * caller was showing; a result opens like a tap in the browser (folder in the browser, file by
 * type).
 */
public class SearchActivity extends BaseActivity implements SearchItemListener {
    /**
     * Static, so these outlive any single activity instance; each start call replaces them, and
     * onCreate reads whatever the last call stored.
     */
    private static List<FileInfo> sourceItems = new ArrayList<>();
    private static List<FileInfo> shownItems = new ArrayList<>();

    private FileSearchAdapter adapter;
    private View emptyView;

    public static void start(Activity context, String currentPath, String type, List<FileInfo> source, List<FileInfo> shown, boolean unlocked) {
        // Copies are taken so that later edits to the caller's lists don't change what the search
        // shows; null becomes an empty list.
        sourceItems = source == null ? new ArrayList<FileInfo>() : new ArrayList<>(source);
        shownItems = shown == null ? new ArrayList<FileInfo>() : new ArrayList<>(shown);
        // The unlocked flag is passed through Prefs rather than the Intent.
        Prefs.put(context, "KEY_APP_IS_UNLOCKED", unlocked);
        context.startActivity(new Intent(context, SearchActivity.class)
                .putExtra("KEY_PATH_FILE", currentPath).putExtra("type", type));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        emptyView = findViewById(R.id.tv_empty_search);
        findViewById(R.id.iv_back_search).setOnClickListener(v -> finish());

        adapter = new FileSearchAdapter(this, this).setItems(shownItems).setSourceItems(sourceItems);
        RecyclerView list = findViewById(R.id.rv_search);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // Sets the empty view for the initial list, before any text is typed.
        onItemsChanged(shownItems);

        EditText queryView = findViewById(R.id.et_search);
        queryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each keystroke; an empty query falls back to the shown list, per the
                // class description.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onItemsChanged(List<FileInfo> items) {
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(View view, int position) {
        FileInfo info = adapter.getItem(position);
        // Skips taps on positions where the adapter returns no item.
        if (info == null) return;
        Prefs.put(this, "KEY_APP_IS_UNLOCKED", true);
        File file = new File(info.getPath());
        // The path is checked on disk at tap time, not taken from a stored flag.
        if (file.isDirectory()) {
            // CLEAR_TOP reuses the MainActivity already in the stack and drops the activities
            // above it; finish also closes this one.
            startActivity(new Intent(this, MainActivity.class).setAction("ACTION_OPEN_FILE")
                    .putExtra("KEY_PATH_FILE", file.getAbsolutePath()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        } else {
            // Passes the adapter's current results and the position, so the opener works on the
            // filtered list rather than the full source.
            FileUtils.openFileInList(this, getIntent().getStringExtra("type"), adapter.getItems(), position, false);
        }
    }
}
