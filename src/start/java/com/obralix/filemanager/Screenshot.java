/*
 * Launches the app through StartApp.launch, draws the decor view into an ARGB bitmap of its
 * laid-out size, and writes it as a PNG to the file named by the shot system property.
 */
package com.obralix.filemanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * mvn -Pstart test -Dstart=Screenshot [-Dshot=file.png] : starts the app as StartApp does and
 * draws the screen into a PNG (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Screenshot {

    @Test
    public void shot() throws Exception {
        Activity activity = StartApp.launch();
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out by launch, since a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative name resolves against the working directory of the test run.
        String file = System.getProperty("shot", "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
