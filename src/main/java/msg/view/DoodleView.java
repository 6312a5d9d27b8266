/*
 * A freehand drawing view: touch events build smoothed stroke paths that are drawn into an
 * offscreen bitmap, and onDraw copies that bitmap to the screen. Each finished stroke is stored
 * with its colour, so undo and a resize can rebuild the buffer from scratch: background first,
 * then every stored path in order. The buffer and its canvas exist only after the first onDraw, so
 * until then a new background is only recorded and getBitmap returns null.
 */
package msg.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DoodleView extends View {
    private static final int DEFAULT_COLOR = Color.BLACK;
    private static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;
    /**
     * Minimum movement in pixels on either axis before a move event extends the stroke; smaller
     * moves keep the last accepted point, so motion adds up until it crosses this threshold.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private static final int DEFAULT_STROKE_WIDTH = 12;

    /**
     * Finished strokes in drawing order; undo removes from the end, and repaints follow this order
     * so later strokes stay on top.
     */
    private final ArrayList<PaintPath> mPathList = new ArrayList<PaintPath>();

    private Bitmap mBmpBuffer;
    private Bitmap mBmpBg; // user specified image background
    private Canvas mCanvas;
    private Paint mPaint;

    private PaintPath mCurrentPath;
    private float mX, mY;
    /**
     * Set by a down event; move and up do nothing without it, so they never extend a path that was
     * not started.
     */
    private boolean mMouseDown = false;

    public DoodleView(final Context context) {
        super(context);
        init();
    }

    public DoodleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DoodleView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(DEFAULT_COLOR);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
    }

    public void setBackground(final Bitmap bmp) {
        if (bmp != null) {
            recycleBackground();
            mBmpBg = Bitmap.createBitmap(bmp);
            // Before the first draw there is no canvas yet; onDraw paints the background then.
            drawBackground();
            invalidate();
        }
    }

    /**
     * Only strokes started afterwards change, since touch_start copies the colour into each new
     * path; finished strokes keep theirs.
     */
    public void setColor(final int color) {
        if (mPaint != null) {
            mPaint.setColor(color);
        }
    }

    private void recycleBackground() {
        if (mBmpBg != null) {
            mBmpBg.recycle();
            mBmpBg = null;
        }
    }

    /**
     * Centres the background image in the buffer, or fills it with white when there is no image or
     * it was recycled. Example: a 1080x1920 buffer and an 800x600 image give left 140 and top 660;
     * a larger image gets negative offsets and is cropped evenly on both sides.
     */
    private void drawBackground() {
        if (mCanvas == null) {
            return;
        }
        if ((mBmpBg == null) || (mBmpBg.isRecycled())) {
            mCanvas.drawColor(DEFAULT_BACKGROUND_COLOR);
        } else {
            final int left = (mCanvas.getWidth() - mBmpBg.getWidth()) / 2;
            final int top = (mCanvas.getHeight() - mBmpBg.getHeight()) / 2;
            mCanvas.drawBitmap(mBmpBg, left, top, mPaint);
        }
    }

    private void clearAll() {
        recycleBackground();
        mPathList.clear();
        drawBackground();
    }

    public void clear() {
        clearAll();
        invalidate();
    }

    /**
     * Returns false when there is nothing to undo. Otherwise the last stroke is dropped and the
     * buffer is rebuilt from the background and the remaining strokes, since pixels already drawn
     * cannot be taken back one by one.
     */
    public boolean undo() {
        if (mPathList.isEmpty()) {
            return false;
        }

        mPathList.remove(mPathList.size() - 1);
        drawBackground();
        final int color = mPaint.getColor();
        for (int i = 0; i < mPathList.size(); i++) {
            final PaintPath path = mPathList.get(i);
            // Each path is drawn in its stored colour; the shared paint gets the colour chosen
            // with setColor() back afterwards.
            mPaint.setColor(path.color);
            mCanvas.drawPath(path, mPaint);
        }
        mPaint.setColor(color);
        invalidate();
        return true;
    }

    /**
     * Returns the live buffer itself: later strokes keep drawing into it, and a resize replaces
     * it.
     */
    public Bitmap getBitmap() {
        return mBmpBuffer;
    }

    private void draw() {
        drawBackground();
        final int color = mPaint.getColor();
        for (int i = 0; i < mPathList.size(); i++) {
            final PaintPath path = mPathList.get(i);
            mPaint.setColor(path.color);
            mCanvas.drawPath(path, mPaint);
        }
        mPaint.setColor(color);

    }

    private void touch_start(final float x, final float y) {
        mMouseDown = true;
        mCurrentPath = new PaintPath(mPaint.getColor());
        mCurrentPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(final float x, final float y) {
        if (!mMouseDown) return;

        final float dx = Math.abs(x - mX);
        final float dy = Math.abs(y - mY);
        if ((dx >= TOUCH_TOLERANCE) || (dy >= TOUCH_TOLERANCE)) {
            // Smooths the line with a quadratic curve whose control point is the last accepted
            // point and whose end is the midpoint to the new one. Example: from (10,10) to
            // (20,14), dx is 10, so the curve ends at (15,12) and (20,14) becomes the new last
            // point.
            mCurrentPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);

            mCanvas.drawPath(mCurrentPath, mPaint);

            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        if (mMouseDown) {
            // Each curve stops halfway, so this closes the gap from the last midpoint to the last
            // accepted point.
            mCurrentPath.lineTo(mX, mY);

            // commit the path to our offscreen
            mCanvas.drawPath(mCurrentPath, mPaint);

            mPathList.add(mCurrentPath);
        }
        mMouseDown = false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean result = true;
        final float x = event.getX();
        final float y = event.getY();
        // Down, move and up are consumed so the view keeps receiving the gesture, and each redraws
        // the screen from the buffer; any other action goes to the default View handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
            default:
                result = super.onTouchEvent(event);
        }

        return result;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The buffer is rebuilt when missing, recycled or sized differently from the screen
        // canvas, and draw() then replays all strokes at their original coordinates.
        if ((mBmpBuffer == null) || (mBmpBuffer.isRecycled()) || (canvas.getWidth() != mBmpBuffer.getWidth()) || (canvas.getHeight() != mBmpBuffer.getHeight())) {
            mBmpBuffer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBmpBuffer);

            draw();
        }

        canvas.drawBitmap(mBmpBuffer, 0, 0, null);
    }

    /*
	 * add color to our path so we know the color when undoing
	 */
    private class PaintPath extends Path {
        public int color;

        public PaintPath(final int color) {
            this.color = color;
        }
    }
}
