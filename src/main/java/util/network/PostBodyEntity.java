/*
 * Holds a Bitmap together with a file name.
 */
package util.network;

import android.graphics.Bitmap;

public class PostBodyEntity {
    public Bitmap mBitmap;
    public String mFileName;
}
