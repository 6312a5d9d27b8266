package util.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files no larger than needed.
 */
public class BitmapUtils {

    /**
     * Decodes path sampled down by powers of two while it stays at least reqWidth x reqHeight;
     * lowMemory decodes into RGB_565. Returns null when the file is missing or not an image.
     */
    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight, boolean lowMemory) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size; no pixels are loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A size of 0 or less means the bounds pass found no decodable image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // For a 1000x800 file asked at 200x200, sample goes to 2 (500x400), then 4 (250x200). 8
        // would give 125x100, too small, so it stops at 4.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        if (lowMemory) {
            // Two bytes per pixel and no alpha, half of the default ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
