// Stands in for the maker's image loader (image.loader.core.BitmapLoader): decodes a picture file.
package image.loader.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapLoader {

    public BitmapLoader(Activity activity) {
    }

    public Bitmap load(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
