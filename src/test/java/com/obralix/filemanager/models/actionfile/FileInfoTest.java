/*
 * Puts a FileInfo into a FileCopyMove job, writes that job into a Parcel inside an Intent, and
 * reads it back. The test then checks what the received copy keeps and how it compares with
 * freshly built entries.
 */
package com.obralix.filemanager.models.actionfile;

import android.content.Intent;
import android.os.Parcel;

import com.obralix.filemanager.pathposition.PathPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FileInfoTest {

    // Jobs travel to the file services as Serializable extras; a file with a saved scroll
    // position must cross too, and the copy is the same file by its path.
    @Test
    public void fileJobsCrossToServicesAndFilesStayEqualByPath() {
        FileInfo file = new FileInfo("/sdcard/Docs", "Docs");
        file.setPositionData(new PathPosition("/sdcard/Docs"));
        FileCopyMove job = new FileCopyMove();
        job.to = "/sdcard/Backup";
        job.listFiles = new ArrayList<>();
        job.listFiles.add(file);

        Intent intent = new Intent().putExtra("FILE_COPY", job);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel must be rewound to the start before it is read back.
        parcel.setDataPosition(0);
        FileCopyMove received = (FileCopyMove) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("FILE_COPY");
        parcel.recycle();

        FileInfo copy = received.listFiles.get(0);
        // The scroll position set before sending does not come back on the received copy.
        assertNull(copy.getPositionData());
        List<FileInfo> shown = new ArrayList<>();
        shown.add(new FileInfo("/sdcard/Music", "Music"));
        shown.add(new FileInfo("/sdcard/Docs", "Docs"));
        // indexOf goes through equals. Index 1 means the copy matched the fresh Docs entry with
        // the same path and name, not the Music one.
        assertEquals(1, shown.indexOf(copy));
    }
}
