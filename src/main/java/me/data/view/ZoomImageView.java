/*
 * Shows a drawable through a matrix that fits it whole and centred, lets a pinch zoom it from that
 * fit scale up to MAX_ZOOM times it around the fingers, and lets one finger drag it while zoomed
 * in. fit() rebuilds mMatrix whenever the bitmap or the view's layout changes. onTouchEvent hands
 * every event to the scale detector, which calls back onScaleBegin, onScale and onScaleEnd, and
 * then pans on moves outside a pinch. mMatrix is the one shared state, and the current zoom is
 * always read back from it. Because every step scales X and Y by the same factor, its X scale is
 * the zoom.
 */
package me.data.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image that fits the view, zooms with two fingers (1x to 4x of the fit) and pans while zoomed.
 */
public class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private float mFitScale = 1f;
    private float mLastX, mLastY;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect under the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, this);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fit();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A new size changes the fit scale, so the zoom is reset to fit.
        if (changed) {
            fit();
        }
    }

    /** Centres the image at the largest scale that shows it whole. */
    private void fit() {
        // Before the first layout the width is 0, and with no image there is nothing to fit.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int dw = getDrawable().getIntrinsicWidth();
        int dh = getDrawable().getIntrinsicHeight();
        // A drawable without its own size reports -1 here, so there is nothing to scale against.
        if (dw <= 0 || dh <= 0) {
            return;
        }
        // The smaller ratio keeps both sides inside the view. For a 1080x1920 view and a 540x480
        // image, min(2, 4) gives 2, and the leftover (1920 - 960) / 2 = 480 centres it vertically.
        mFitScale = Math.min(getWidth() / (float) dw, getHeight() / (float) dh);
        mMatrix.setScale(mFitScale, mFitScale);
        mMatrix.postTranslate((getWidth() - dw * mFitScale) / 2, (getHeight() - dh * mFitScale) / 2);
        setImageMatrix(mMatrix);
    }

    private float currentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees the event first, so isInProgress below already counts it.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The last point is updated on every move, even when no pan is made, so each pan
                // uses the step since the previous event.
                if (!mScaleDetector.isInProgress() && currentScale() > mFitScale) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            default:
                break;
        }
        // The touch is kept only while zoomed in or pinching; at fit scale it returns false,
        // leaving the touch to the parent.
        return currentScale() > mFitScale || mScaleDetector.isInProgress();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = currentScale();
        // The factor is clamped so the new scale stays within fit to fit*4. With fit 1, scale 3.5
        // and a pinch factor of 1.5, the result is min(1.5, 4/3.5 ≈ 1.143) = 1.143, so the scale
        // stops at 4.
        float factor = Math.max(mFitScale / scale, Math.min(detector.getScaleFactor(), mFitScale * MAX_ZOOM / scale));
        mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        setImageMatrix(mMatrix);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Without an image there is nothing to pinch.
        return getDrawable() != null;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector, boolean force) {
        // Ending at or below fit, for example through rounding, restores the exact fit and
        // recentres the image.
        if (currentScale() <= mFitScale) {
            fit();
        }
    }
}
