/*
 * Shows a bitmap behind a fixed crop frame that the user can pan and pinch-zoom, and renders the
 * framed part into a new bitmap. setup() runs from onLayout and from resetCropBorder. It picks the
 * frame shape, centers the frame in the view, and scales the image so it just covers the frame,
 * keeping that scale in mOriginScale. Touch moves and scale callbacks post their changes onto
 * mImageMatrix. When the gesture ends, adjustPan clamps the zoom and slides the image back under
 * the frame. onDraw darkens everything outside the frame, and getCroppedImage reuses the same
 * matrix to render the framed area.
 */
package me.data.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import me.app.MyApplication;

/**
 * 裁剪矩形的图片区域
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RectangleImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Base frame size in density-independent units; setup multiplies every frame dimension by the
     * screen density.
     */
    public static final int SQUARE_WIDTH = 300; // 正方形的边长
    /**
     * Zoom limit as a matrix scale relative to bitmap pixels, not to the fitted scale. When the
     * fitted scale already reaches it, both pinch zoom and adjustScale are switched off.
     */
    private static final int MAX_SCALE = 4; // 最大放大倍数

    private static final int INVALID_POINTER_ID = -1;
    
    /**
     * -1 means setup picks the frame shape from the bitmap's aspect ratio; otherwise it holds the
     * CROP_TYPE_* value passed to resetCropBorder.
     */
    private int mBorderMode = -1;
    
    private Bitmap mBitmap;
    private Paint mMaskPaint = new Paint();
    private Paint mOutlinePaint = new Paint();
    private Path mCropPath;
    private RectF mImageOriRect;      // image在(0,0)位置时的范围
    /**
     * Crop frame in view coordinates, centered in the view; it stays null until the first setup,
     * which onDraw checks before masking.
     */
    private RectF mCropBounds;

    private Matrix mImageMatrix;    // 图片的变换

    /**
     * Id of the finger that drives panning; reset to INVALID_POINTER_ID when the gesture ends.
     */
    private int mActivePointerId;
    private float mLastX;
    private float mLastY;

    private ScaleGestureDetector mScaleDetector; // 缩放手势
    /**
     * Also the lower bound that adjustScale restores after the user zooms out too far.
     */
    private float mOriginScale; // 原始缩放值

    public static final int CROP_TYPE_SQUARE = 0;
    public static final int CROP_TYPE_HORIZATAL_RECT = 1;
    public static final int CROP_TYPE_VERTICAL_RECT = 2;
    private static final int OBJ_WIDTH = 400;
    private static final int OBJ_HEIGHT = 400;
    /**
     * The landscape frame is 300 by 225 units and the portrait frame 270 by 360, after the int
     * casts.
     */
    private static final int HORI_WIDTH = SQUARE_WIDTH;
    private static final int HORI_HEIGHT = (int) (0.75 * SQUARE_WIDTH);
    private static final int VERT_WIDTH = (int) (0.9 * SQUARE_WIDTH);
    private static final int VERT_HEIGHT = (int) (1.2 * SQUARE_WIDTH);
    /**
     * setup sets this to 0 for the portrait frame, 1 for square and 2 for landscape;
     * getCroppedImage reads it.
     */
    private int mVertical = 0;

    /**
     * Becomes true after the first setup; it gates the rebuild in resetCropBorder and the start of
     * pinch zoom.
     */
    private boolean mSetuped = false;

    public RectangleImageView(Context context, AttributeSet attri) {
        super(context, attri);

        this.init();
    }

    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Draws this view through a software layer, so the clipPath call in onDraw is rendered
            // in software.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        mMaskPaint.setColor(0x77000000);
        mOutlinePaint.setColor(0x77ffffff);
        mOutlinePaint.setStrokeWidth(1);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setAntiAlias(true);
        
        // The view itself receives the scale callbacks; onTouchEvent feeds every event to this
        // detector first.
        mScaleDetector = new ScaleGestureDetector(getContext(), this);
    }
   
    private void setup() {
        Drawable d = this.getDrawable();
        // Precondition: the drawable must be a BitmapDrawable, or this cast throws.
        Bitmap bm = ((BitmapDrawable) d).getBitmap();
        mBitmap = bm;
        mImageMatrix = getImageMatrix();

        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();
        mImageOriRect = new RectF(0, 0, bmWidth, bmHeight);

        float density = MyApplication.getScreenDensity();

        // 裁剪框范围
        int vertBackWidth;
        int vertBackHeight;
        // Auto mode picks the frame from the aspect ratio. At density 2, a 1000x800 bitmap falls
        // to the landscape branch and gets a 600x450 frame; an 800x1000 bitmap gets 540x720.
        if ((mBorderMode == -1 && bmWidth < bmHeight) || mBorderMode == CROP_TYPE_VERTICAL_RECT) {
            vertBackWidth = Math.round(VERT_WIDTH * density);
            vertBackHeight = Math.round(VERT_HEIGHT * density);
            mVertical = 0;
        } else if ((mBorderMode == -1 && bmWidth == bmHeight) || mBorderMode == CROP_TYPE_SQUARE) {
            vertBackWidth = Math.round(SQUARE_WIDTH * density);
            vertBackHeight = Math.round(SQUARE_WIDTH * density);
            mVertical = 1;
        } else {
            vertBackWidth = Math.round(HORI_WIDTH * density);
            vertBackHeight = Math.round(HORI_HEIGHT * density);
            mVertical = 2;
        }

        // Subtraction binds before the shift, so this is (view width - frame width) / 2. A
        // 1080-wide view with a 600-wide frame gives a left edge of 240.
        int horizontalCenter = getWidth() - vertBackWidth >> 1;
        int verticalCenter = getHeight() - vertBackHeight >> 1;
        mCropBounds = new RectF(horizontalCenter, verticalCenter, horizontalCenter + vertBackWidth, verticalCenter
                + vertBackHeight);
        mCropPath = new Path();
        mCropPath.addRect(mCropBounds, Path.Direction.CW);

        float widthScale = vertBackWidth / (float) bmWidth;
        float heightScale = vertBackHeight / (float) bmHeight;
        // Taking the larger ratio makes the image cover the frame on both axes. For a 600x450
        // frame over a 1000x800 bitmap, 0.6 beats 0.5625, so the image is shown at 600x480.
        float scaleRatio = (widthScale > heightScale) ? widthScale : heightScale;
        mOriginScale = scaleRatio; // 得到原始scale，以供计算放大缩小倍数

        // 将图片以scaleRatio进行缩放
        mImageMatrix.setScale(scaleRatio, scaleRatio);
        // 然后居中
        RectF bounds = requestImageBounds();
        // Centers the scaled image on the same point as the frame, so the image starts out
        // covering the frame.
        int newLeft = (getWidth() - (int) bounds.width()) >> 1;
        int newTop = (getHeight() - (int) bounds.height()) >> 1;
        mImageMatrix.postTranslate(newLeft, newTop);

        mSetuped = true;
    }

    /**
     * 设置图片的裁剪框外部边框
     * @param type
     * @return
     */
    public boolean resetCropBorder(int type) {
        // Before the first layout only the mode changes, and setup() applies it then; once laid
        // out, the frame is rebuilt here.
        mBorderMode = type;
        if (mSetuped) {
            this.setup();
        }
        invalidate();
        return true;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // mBitmap is set only by setup, so nothing at all, not even the image, is drawn before the
        // first layout with a bitmap.
        if (mBitmap == null || mBitmap.isRecycled()) {
            return;
        }

        super.onDraw(canvas);
        if (mCropBounds != null) {
            canvas.save();
            // DIFFERENCE cuts the frame out of the clip, so the translucent mask darkens only the
            // area around it; restore drops the clip before the outline is stroked.
            canvas.clipPath(mCropPath, Region.Op.DIFFERENCE);
            Rect drawingRect = new Rect();
            this.getDrawingRect(drawingRect);
            canvas.drawRect(drawingRect, mMaskPaint);
            canvas.restore();
            canvas.drawPath(mCropPath, mOutlinePaint);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // setup runs on every layout that has a bitmap and a nonzero width, so each layout pass
        // resets zoom and pan to the fitted state.
        final Drawable d = this.getDrawable();
        final Bitmap bm = (d != null) ? ((BitmapDrawable) d).getBitmap() : null;
        if (bm != null && (getWidth() != 0)) {
            this.setup();
        }

    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (!this.isEnabled()) {
            return false;
        }

        // The detector sees every event, including those of a touch that starts outside the image.
        mScaleDetector.onTouchEvent(ev);

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
            final float x = ev.getX();
            final float y = ev.getY();
            // Returning false on a down outside the image declines the whole gesture, so no move
            // or up events for it arrive here.
            if (!this.isHited(x, y)) {
                return false;
            }

            mLastX = x;
            mLastY = y;
            // Save the ID of this pointer.
            mActivePointerId = ev.getPointerId(0);
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            final int pointerIndex = ev.findPointerIndex(mActivePointerId);
            final float x = ev.getX(pointerIndex);
            final float y = ev.getY(pointerIndex);

            // Only move if the ScaleGestureDetector isn't processing a gesture.
            if (!mScaleDetector.isInProgress()) {
                final float dx = x - mLastX;
                final float dy = y - mLastY;

                this.moveBy(dx, dy);
            }
            // The last position is updated even while scaling, so panning resumes without a jump
            // when the pinch ends.
            mLastX = x;
            mLastY = y;
            break;
        }

        case MotionEvent.ACTION_UP: {
            mActivePointerId = INVALID_POINTER_ID;
            // Lifting the last finger clamps the zoom and pulls the image back under the frame.
            adjustPan();
            break;
        }

        case MotionEvent.ACTION_CANCEL: {
            mActivePointerId = INVALID_POINTER_ID;
            adjustPan();
            break;
        }

        case MotionEvent.ACTION_POINTER_UP: {
            // Index of the finger that went up, taken from the pointer-index bits of the action.
            final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            final int pointerId = ev.getPointerId(pointerIndex);
            if (pointerId == mActivePointerId) {
                // This was our active pointer going up. Choose a new
                // active pointer and adjust accordingly.
                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                // The last position is rebased onto the remaining finger, so the next move does
                // not jump.
                mLastX = ev.getX(newPointerIndex);
                mLastY = ev.getY(newPointerIndex);
                mActivePointerId = ev.getPointerId(newPointerIndex);
            }
            break;
        }
        }

        // Every event is consumed except a down that misses the image.
        return true;
    }

    /**
     * 判断点(x,y)是不是在image中
     * 
     * @param x
     * @param y
     * @return
     */
    private boolean isHited(float x, float y) {
        RectF currBounds = this.requestImageBounds();
        return currBounds.contains(x, y);
    }

    /**
     * Maps the untransformed bitmap rectangle through the current matrix, giving where the image
     * is drawn in view coordinates; each call returns a new RectF.
     */
    private RectF requestImageBounds() {
        RectF rect = new RectF(mImageOriRect);
        mImageMatrix.mapRect(rect);
        return rect;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleRatio = detector.getScaleFactor();
        float centerX = detector.getFocusX();
        float centerY = detector.getFocusY();

        // Scales about the focus point, so the spot between the fingers stays put. Limits are
        // applied only later, by adjustScale when the finger lifts.
        mImageMatrix.postScale(scaleRatio, scaleRatio, centerX, centerY);
        this.invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Pinch zoom cannot start before setup, or when the fitted scale already reaches
        // MAX_SCALE.
        return mSetuped && (mOriginScale < MAX_SCALE);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector, boolean force) {

    }

    private void moveBy(float dx, float dy) {
        mImageMatrix.postTranslate(dx, dy);
        this.invalidate();
    }

    /**
     * 调整放大缩小倍率，使其不大于最大倍率
     */
    private void adjustScale() {
        // With the fitted scale at or above the limit there is no valid range, so the scale is
        // left as it is.
        if (mOriginScale >= MAX_SCALE) {
            return;
        }

        float compensation = 1;
        // Reads the x scale entry. This equals the zoom because every step in this class only
        // posts scales and translations.
        float currScale = findScaleFactor(mImageMatrix);

        if (currScale < mOriginScale) {
            // Example: a fitted scale of 0.6 and a current scale of 0.3 give a compensation of 2,
            // back to 0.6. A current scale of 5 gives 4 / 5 = 0.8, back to 4.
            compensation = mOriginScale / currScale;
        } else if (currScale > MAX_SCALE) {
            compensation = MAX_SCALE / currScale;
        }
        // This scales about the view origin, which shifts the image. adjustPan, which calls this
        // method, then realigns the image with the frame if needed.
        mImageMatrix.postScale(compensation, compensation);
        this.invalidate();
    }

    private static float findScaleFactor(Matrix m) {
        if (m == null) {
            return 0;
        }

        float[] values = new float[9];
        m.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * 调整平移
     */
    private void adjustPan() {
        // Zoom is corrected first, because the pan correction depends on the final image size.
        this.adjustScale();

        RectF imageBounds = this.requestImageBounds();
        RectF rect = mCropBounds;
        if (imageBounds.contains(rect)) {
            return;
        }

        float leftWall = 0;
        float topWall = 0;
        // adjustScale keeps the image at least as large as the frame, so on each axis only one
        // edge can sit inside it. Example: image left at 250 and frame left at 240 give -10, which
        // moves the image 10 pixels left.
        if (imageBounds.left > rect.left) {
            leftWall = rect.left - imageBounds.left;
        } else if (imageBounds.right < rect.right) {
            leftWall = rect.right - imageBounds.right;
        }

        if (imageBounds.top > rect.top) {
            topWall = rect.top - imageBounds.top;
        } else if (imageBounds.bottom < rect.bottom) {
            topWall = rect.bottom - imageBounds.bottom;
        }

        if (leftWall != 0 || topWall != 0) {
            mImageMatrix.postTranslate(leftWall, topWall);
            this.invalidate();
        }
    }

    /**
     * 得到裁剪后的图片
     * 
     * @return 裁剪后的图片
     */
    public Bitmap getCroppedImage() {
        // Every crop type starts from the same 400-pixel output width; the height follows the
        // crop frame's shape below.
        int frameWidth = 400;
        int frameHeight = 400;
        if(mVertical == CROP_TYPE_SQUARE) {
            frameWidth = OBJ_WIDTH;
            frameHeight = OBJ_HEIGHT;
        } else if (mVertical == CROP_TYPE_HORIZATAL_RECT){
            frameWidth = OBJ_WIDTH;
            frameHeight = OBJ_HEIGHT;
        } else {
            frameWidth = OBJ_WIDTH;
            frameHeight = OBJ_HEIGHT;
        }
        
        
        // Example: with a 600x450 frame and the image shown at 0.6, oriScaleX is 400 / 600.
        // frameHeight becomes round(450 × 0.667) = 300, and the output bitmap is 666 by 500.
        RectF currRect = this.requestImageBounds();

        // Displayed size over bitmap pixels, which is the current zoom on each axis.
        float currScaleX = currRect.width() / mImageOriRect.width();
        float currScaleY = currRect.height() / mImageOriRect.height();

        float oriScaleX = frameWidth / mCropBounds.width();
        // One scale for both axes, so a rectangular frame is not stretched into the output.
        float oriScaleY = oriScaleX;
        frameHeight = Math.round(mCropBounds.height() * oriScaleY);


        // RGB_565 has no alpha channel, so the result is opaque.
        Bitmap dstImage = Bitmap.createBitmap((int) (frameWidth / currScaleX),(int) (frameHeight / currScaleY), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(dstImage);

        Matrix matrix = new Matrix(mImageMatrix);
        // Moves the frame's top-left corner to the output origin, so the framed part lands at (0,
        // 0).
        float leftShift = mCropBounds.left * -1;
        float topShift = mCropBounds.top * -1;
        matrix.postTranslate(leftShift, topShift);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        
        // Scaling by oriScale / currScale maps the frame onto the output: 600 view pixels × (0.667
        // / 0.6) ≈ 666, the output width.
        matrix.postScale(oriScaleX / currScaleX, oriScaleY / currScaleY);
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        c.drawBitmap(mBitmap, matrix, paint);
        return dstImage;
    }
    
    private Bitmap computeCropBitmap() {
        RectF currRect = this.requestImageBounds();
        // 平移位移
        float dx = currRect.left - mCropBounds.left;
        float dy = currRect.top - mCropBounds.top;

        float zoomWidth = currRect.right - currRect.left;
        float zoomHeight = currRect.bottom - currRect.top;
        float cropWidth = mCropBounds.right - mCropBounds.left;
        float cropHeight = mCropBounds.bottom - mCropBounds.top;
        float ZoomRateWidth = zoomWidth / cropWidth;
        float ZoomRateHeight = zoomHeight / cropHeight;
        ZoomRateWidth = (ZoomRateWidth > 1) ? ZoomRateWidth : 1;
        ZoomRateHeight = (ZoomRateHeight > 1) ? ZoomRateHeight : 1;

        float scScaleWidth = mBitmap.getWidth() / ZoomRateWidth;
        float scScaleHeight = mBitmap.getHeight() / ZoomRateHeight;

        // 窗口位移在原图上的比例
        float dxInImage = Math.abs(dx / (currRect.width() / mBitmap.getWidth()));
        float dyInImage = Math.abs(dy / (currRect.height() / mBitmap.getHeight()));

        // 计算正方形边长
        float scWidth = (scScaleWidth + scScaleHeight) / 2;
        float scHeight = scWidth;

        return Bitmap.createBitmap(mBitmap, (int) dxInImage, (int) dyInImage, (int) scWidth, (int) scHeight, null, true);
    }
}
