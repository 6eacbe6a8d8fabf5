/*
 * Two thumbnail paths. createThumbnail reads the picture's size first and then decodes it
 * subsampled. loadThumbnail sends apk files to the package manager for their icon and hands
 * everything else to Glide.
 */
package com.obralix.filemanager.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Locale;

/**
 * Thumbnails of pictures and apk files.
 */
public class BitmapUtils {

    /**
     * The picture decoded at the largest power-of-two step that still covers width x height.
     */
    public static Bitmap createThumbnail(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, not the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        // Doubles while the next step still covers both sides. For 4000x3000 at 500x500 it goes 2,
        // then 4, and stops there because 3000/8 is 375, decoding about 1000x750. If the size
        // could not be read, the loop never runs and the second decode returns null.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * An apk shows its app icon; anything else is loaded as a picture.
     */
    public static void loadThumbnail(Context context, String path, ImageView imageView) {
        // Locale.US keeps the lowercasing stable in any device locale, so ".APK" also matches.
        if (path.toLowerCase(Locale.US).endsWith(".apk")) {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageArchiveInfo(path, 0);
            if (info != null) {
                // The archive info has no source path, so both dirs are pointed at the apk before
                // its icon can be loaded. An apk that cannot be parsed leaves the view unchanged.
                info.applicationInfo.sourceDir = path;
                info.applicationInfo.publicSourceDir = path;
                imageView.setImageDrawable(info.applicationInfo.loadIcon(packageManager));
            }
        } else {
            Glide.with(context).load(new File(path)).into(imageView);
        }
    }
}
