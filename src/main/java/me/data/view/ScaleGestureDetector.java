/*
 * Wraps the platform pinch detector and forwards its callbacks to its own listener, passing itself
 * instead of the platform detector. onTouchEvent records whether the current event is a cancel
 * before handing it on. onScaleEnd is called while the platform detector handles that event, so it
 * can report this as force.
 */
package me.data.view;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Pinch detection on Android's ScaleGestureDetector, whose listener also learns whether a gesture
 * ended because it was cancelled (force) rather than by lifting a finger.
 */
public class ScaleGestureDetector {

    public interface OnScaleGestureListener {
        boolean onScale(ScaleGestureDetector detector);

        boolean onScaleBegin(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector, boolean force);
    }

    private final android.view.ScaleGestureDetector mDetector;
    private final OnScaleGestureListener mListener;
    private boolean mCancelled;

    public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
        mListener = listener;
        // The anonymous listener reads mListener and mCancelled from this outer object, so the
        // force it reports is the one set by the latest onTouchEvent.
        mDetector = new android.view.ScaleGestureDetector(context,
                new android.view.ScaleGestureDetector.OnScaleGestureListener() {
                    public boolean onScale(android.view.ScaleGestureDetector detector) {
                        return mListener.onScale(ScaleGestureDetector.this);
                    }

                    public boolean onScaleBegin(android.view.ScaleGestureDetector detector) {
                        return mListener.onScaleBegin(ScaleGestureDetector.this);
                    }

                    public void onScaleEnd(android.view.ScaleGestureDetector detector) {
                        mListener.onScaleEnd(ScaleGestureDetector.this, mCancelled);
                    }
                });
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Set before forwarding and true only for a cancel event, so a gesture ended by lifting a
        // finger reports false.
        mCancelled = event.getActionMasked() == MotionEvent.ACTION_CANCEL;
        return mDetector.onTouchEvent(event);
    }

    public boolean isInProgress() {
        return mDetector.isInProgress();
    }

    public float getScaleFactor() {
        return mDetector.getScaleFactor();
    }

    public float getFocusX() {
        return mDetector.getFocusX();
    }

    public float getFocusY() {
        return mDetector.getFocusY();
    }
}
