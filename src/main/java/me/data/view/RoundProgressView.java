/*
 * Shows a pie-slice part of a bitmap as a progress indicator. setPercentage clips the bitmap to a
 * wedge from its center, 3.6 degrees per percent from the given start angle. It sets the result as
 * the view's image and returns it. At 100 percent or more, the bitmap is shown unchanged.
 */
package me.data.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundProgressView extends ImageView {
    public RoundProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundProgressView(Context context) {
        super(context);
    }

    public Bitmap setPercentage(int resForeground, float nPercentage, float nStartAngle,
            Path.Direction drawDirection) {
        // Decodes the resource on every call, then delegates to the bitmap overload.
        Bitmap bmForeground = BitmapFactory.decodeResource(getResources(), resForeground);
        return setPercentage(bmForeground, nPercentage, nStartAngle, drawDirection);
    }

    public Bitmap setPercentage(Bitmap bmForeground, float nPercentage, float nStartAngle,
            Path.Direction drawDirection) {
        int direct = 1;
        // Truncated only for the full-circle test, so 99.9 counts as 99 and still draws a wedge;
        // the sweep below uses the unrounded value.
        int percent = (int) nPercentage;
        if (percent >= 100) {
            setImageBitmap(bmForeground);
        } else {
            // The bitmap's width is used for both sides of the output, so the image is treated as
            // a square of that width.
            int nWidthHeight = bmForeground.getWidth();
            if (drawDirection == Path.Direction.CCW) {
                // CCW negates the sweep. In Android arc angles, 0 degrees is at 3 o'clock and
                // positive sweeps run clockwise.
                direct = -1;
            }
            Bitmap output = Bitmap.createBitmap(nWidthHeight, nWidthHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Path bitmapPath = new Path();
            float nRadius = (float) (nWidthHeight * 0.5);
            double angleInFrontOfX = (2.0f * Math.PI * nStartAngle) / 360.0f;
            double angleInFrontOfY = (2.0f * Math.PI * (direct * 3.6 * nPercentage + nStartAngle)) / 360.0f;

            bitmapPath.moveTo(nRadius, nRadius);
            // Example: a start of -90 with 25 percent gives a 90-degree sweep from 12 o'clock to 3
            // o'clock. Starting at the center makes the clipped area a wedge.
            bitmapPath.arcTo(new RectF(0, 0, nWidthHeight, nWidthHeight), nStartAngle, (float) (direct * 3.6 * nPercentage));
            bitmapPath.moveTo(nRadius, nRadius);
            bitmapPath.close();

            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            canvas.clipPath(bitmapPath);
            canvas.drawBitmap(bmForeground, new Rect(0, 0, nWidthHeight, nWidthHeight), new RectF(0, 0, nWidthHeight,
                    nWidthHeight), null);
            setImageBitmap(output);

            // The caller gets the same bitmap the view now shows.
            bmForeground = output;
        }
        return bmForeground;
    }
}
