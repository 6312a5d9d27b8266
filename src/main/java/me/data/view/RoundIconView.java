/*
 * Draws the view's bitmap cut to the oval that fills its bounds (a circle in a square view),
 * falling back to a default head image when no bitmap drawable is set. onDraw composites on an
 * offscreen layer. It draws a black oval first, then the bitmap with SRC_IN, so only pixels over
 * the oval remain. The superclass onDraw is not called; the image is drawn here, stretched to the
 * view's bounds.
 */
package me.data.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import me.weiwei.R;

public class RoundIconView extends ImageDownloadView{


    private Rect mViewRect = new Rect();
    private RectF mRectF = new RectF();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no custom default; only a positive id replaces the built-in head image.
     */
    private int   mDefalutImage = -1;
    
    /**
     * SRC_IN keeps the source only where the layer already has pixels, which is inside the black
     * oval.
     */
    private static final PorterDuffXfermode XfermodeSrcIn = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    public RoundIconView(Context ctx) {
        super(ctx);
    }

    public RoundIconView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }
    
    public RoundIconView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn in the layout editor.
        if (isInEditMode()) {
            return;
        }
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
        int wid = this.getWidth();
        int hig = this.getHeight();
        mViewRect.set(0, 0, wid, hig);
        mRectF.set(0, 0, wid, hig);

        // The separate layer limits SRC_IN to this view's own pixels, not to whatever the canvas
        // already holds.
        int nSaveCount = canvas.saveLayer(0, 0, wid, hig, null, Canvas.ALL_SAVE_FLAG);
        canvas.drawARGB(0, 0, 0, 0);
        // The paint is reused across frames, so its transfer mode is cleared before the mask and
        // again at the end.
        mPaint.setXfermode(null);
        mPaint.setColor(0xff000000);
        canvas.drawArc(mRectF, 0, 360, true, mPaint);
        mPaint.setXfermode(XfermodeSrcIn);

        Bitmap image = getImageBitmap();
        if (null != image) {
            canvas.drawBitmap(image, null, mViewRect, mPaint);
        } else {
            canvas.drawBitmap(
                    ((BitmapDrawable) getContext().getResources().getDrawable(mDefalutImage > 0?mDefalutImage:R.drawable.icon_circle_head_male_big))
                            .getBitmap(), null, mViewRect, mPaint);
        }
        mPaint.setXfermode(null);
        canvas.restoreToCount(nSaveCount);
    }
    
    /**
     * 设置默认图片ID
     * 
     * @param drawableId
     */
    public void setDefaultImageResource(int drawableId) {
        mDefalutImage = drawableId;
    }

    /**
     * Returns null when there is no drawable or it is not a BitmapDrawable, which sends onDraw to
     * the default image.
     */
    private Bitmap getImageBitmap() {
        Bitmap b = null;
        Drawable d = this.getDrawable();
        if (null != d && d instanceof BitmapDrawable) {
            b = ((BitmapDrawable) d).getBitmap();
        }
        return b;
    }
}
