/*
 * Runs the search screen as a user would and checks how typed text filters the results and how a
 * result opens. A plain caller activity calls SearchActivity.start, and the screen is then built
 * from the intent that call records. The source holds three items, and the screen's first list is
 * a one-item slice of it. Each typed query is checked against the adapter count and the empty
 * view. Filtering finishes some time after setText, so every check goes through waitFor.
 */
package com.obralix.filemanager.activities.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.obralix.filemanager.activities.main.MainActivity;
import com.obralix.filemanager.models.actionfile.FileInfo;
import com.obralix.filemanagerpro.v2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Polls up to 1000 times, sleeping 10 ms and running the main looper on each pass so results
     * posted back to it get delivered. The loop stops as soon as the count matches. If it never
     * does, the final assert fails after about ten seconds and reports the real count.
     */
    private static void waitFor(RecyclerView list, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && list.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, list.getAdapter().getItemCount());
    }

    @Test
    public void typingFiltersAndAResultOpens() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File docs = new File(root, "Docs");
        docs.mkdirs();
        List<FileInfo> source = new ArrayList<>(Arrays.asList(new FileInfo(docs.getPath(), "Docs"),
                new FileInfo(root + "/Docs/report.pdf", "report.pdf"), new FileInfo(root + "/Music/song.mp3", "song.mp3")));
        Activity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // source.subList(0, 1) holds only the Docs entry, so the screen opens with one item before
        // anything is typed, as asserted below.
        SearchActivity.start(caller, root.getPath(), "folder", source, source.subList(0, 1), true);
        Intent started = shadowOf(caller).getNextStartedActivity();
        // The screen is built from the recorded intent, so it reads the same extras start put
        // there.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        RecyclerView list = search.findViewById(R.id.rv_search);
        EditText query = search.findViewById(R.id.et_search);
        View empty = search.findViewById(R.id.tv_empty_search);
        assertEquals(1, list.getAdapter().getItemCount());

        // "O" must keep all three items: "Docs", "report.pdf" and "song.mp3" each hold an "o", so
        // the match ignores case.
        query.setText("O");
        waitFor(list, 3);
        // "rep" keeps only report.pdf.
        query.setText("rep");
        waitFor(list, 1);
        assertEquals(View.GONE, empty.getVisibility());
        query.setText("nothing");
        waitFor(list, 0);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // "doc" keeps one item although report.pdf's path also contains "Docs", so the match is on
        // the name and not the path.
        query.setText("doc");
        waitFor(list, 1);
        // Only the position is used here; the view argument is passed as null.
        search.onItemClick(null, 0);
        Intent browse = shadowOf(search).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("ACTION_OPEN_FILE", browse.getAction());
        assertEquals(docs.getPath(), browse.getStringExtra("KEY_PATH_FILE"));
    }
}
