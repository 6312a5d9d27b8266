/*
 * Horizontal pager that lays its children side by side and shows one page at a time by scrolling,
 * with page i at scrollX equal to i times the width. Touch drags move the content directly. On
 * release, a fast fling goes one page back or forward; otherwise startTo animates the Scroller to
 * the nearest page. computeScroll drives that animation and, when it ends on a new page, tells the
 * DotViewCallback. setSelected jumps without animation, and onMeasure realigns the scroll to the
 * current page after a size change.
 */
package msg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class MyFlipper extends ViewGroup {
    private Scroller scroller = null;
    private VelocityTracker velocityTracker = null;
    /**
     * Index of the page shown or being scrolled to. startTo sets it when the animation begins, not
     * when it ends.
     */
    private int currentSelectedIndex = 0;
    private int initialIndex = 0;
    /**
     * 0 means idle and 1 means dragging.
     */
    private int dragState = 0;
    private int touchSlop = 0;
    private float startX = 0.0F;
    /**
     * Set when an animation heads to a different page, and cleared in computeScroll once the
     * callback has been told.
     */
    private boolean selectionPending = false;
    private DotViewCallback ckDotview = null;
    private PageChangeListener sizeListener = null;
    private SmileOvershootInterpolator interpolator = null;

    public MyFlipper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initialIndex = 0;
        this.dragState = 0;
        this.selectionPending = false;
        this.interpolator = new SmileOvershootInterpolator();
        this.scroller = new Scroller(context, this.interpolator);
        this.currentSelectedIndex = this.initialIndex;
        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public MyFlipper(Context context,
                     AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void startTo(int targetIndex) {
        // The index is clamped to the child range, and is 0 when there are no children.
        int index = Math.max(0, Math.min(targetIndex, getChildCount() - 1));
        if (getScrollX() != index * getWidth()) {
            int delta = index * getWidth() - getScrollX();
            // The duration is twice the distance in milliseconds, so a 480 pixel move takes 960.
            this.scroller.startScroll(getScrollX(), 0, delta, 0, 2 * Math.abs(delta));
            if (this.currentSelectedIndex != index) {
                this.selectionPending = true;
            }
            this.currentSelectedIndex = index;
            invalidate();
        }
    }

    /**
     * Only the index changes; the view scrolls there on the next measure pass.
     */
    public final void resetToInitialIndex() {
        this.currentSelectedIndex = this.initialIndex;
    }

    public final void setSelected(int targetIndex) {
        int index = Math.max(0, Math.min(targetIndex, getChildCount() - 1));
        this.selectionPending = false;
        // A running animation is stopped first so it cannot move the view off the page chosen
        // here.
        if (!this.scroller.isFinished()) {
            this.scroller.abortAnimation();
        }
        if (this.ckDotview != null) {
            this.ckDotview.selected(index);
        }
        this.currentSelectedIndex = index;
        scrollTo(index * getWidth(), 0);
    }

    public final void setSizeListener(PageChangeListener listener) {
        this.sizeListener = listener;
    }

    public final void setCkDotview(DotViewCallback callback) {
        this.ckDotview = callback;
    }

    public final int getSelection() {
        return this.currentSelectedIndex;
    }

    public void computeScroll() {
        // When the Scroller is done, a pending selection is reported once. While it runs, each
        // frame scrolls and asks for another frame.
        if (!this.scroller.computeScrollOffset()) {
            if (this.selectionPending) {
                this.selectionPending = false;
                if (this.ckDotview != null) {
                    this.ckDotview.selected(this.currentSelectedIndex);
                }
            }
        }
        else {
            scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
            postInvalidate();
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = true;
        int action = event.getAction();
        // Once dragging has started, every move is intercepted without more checks. Otherwise a
        // down records the start point and counts as a drag if an animation is still running. A
        // move becomes a drag after passing the touch slop, which takes the gesture away from the
        // children.
        if ((action != MotionEvent.ACTION_MOVE) || (this.dragState == 0)) {
            float x = event.getX();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    if ((int) Math.abs(this.startX - x) > this.touchSlop) {
                        this.dragState = 1;
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    this.startX = x;
                    if (!this.scroller.isFinished()) {
                        this.dragState = 1;
                        break;
                    }
                    this.dragState = 0;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.dragState = 0;
                    break;
            }
            if (this.dragState == 0) {
                intercept = false;
            }
            return intercept;
        }
        return true;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int index = 0;
        int x = 0;
        while (index < count) {
            View childView = getChildAt(index);
            // Gone children take no slot, so page offsets count only visible children.
            if (childView.getVisibility() != View.GONE) {
                int childWidth = childView.getMeasuredWidth();
                childView.layout(x, 0, x + childWidth, childView.getMeasuredHeight());
                x += childWidth;
            }
            index++;
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int index = 0;
        while (index < count) {
            // Each child gets the flipper's own measure specs, so with an exact width every page
            // is as wide as the flipper.
            getChildAt(index).measure(widthMeasureSpec, heightMeasureSpec);
            index += 1;
        }
        if (this.sizeListener != null) {
            this.sizeListener.onSizeChanged(width, View.MeasureSpec.getSize(heightMeasureSpec));
        }
        // Keeps the current page in view when the width changes.
        scrollTo(width * this.currentSelectedIndex, 0);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (this.velocityTracker == null) {
            // The tracker is obtained on the first event and recycled on release.
            this.velocityTracker = VelocityTracker.obtain();
        }
        this.velocityTracker.addMovement(event);
        int action = event.getAction();
        float x = event.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!this.scroller.isFinished()) {
                    this.scroller.abortAnimation();
                }
                this.startX = x;
                break;
            case MotionEvent.ACTION_UP:
                this.velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) this.velocityTracker.getXVelocity();
                // Positive velocity means the finger moved right. Above 600 pixels per second the
                // view goes back a page, and below -600 it goes forward, if such a page exists.
                if (velocity > 600 && this.currentSelectedIndex > 0) {
                    startTo(this.currentSelectedIndex - 1);
                } else if (velocity < -600 && this.currentSelectedIndex < getChildCount() - 1) {
                    startTo(this.currentSelectedIndex + 1);
                } else {
                    // snap back to the nearest page
                    float width = getWidth();
                    // With width 480, scrollX 700 gives (700+240)/480 = 1.96, so page 1; scrollX
                    // 730 gives 2.02, so page 2.
                    startTo((int) ((getScrollX() + width / 2.0F) / width));
                }
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                this.dragState = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                int delta = (int) (this.startX - x);
                this.startX = x;
                // Moves by the distance since the last event. The scroll is not bounded here;
                // startTo brings it back into range on release.
                scrollBy(delta, 0);
                break;
            case MotionEvent.ACTION_CANCEL:
                this.dragState = 0;
        }
        return true;
    }
}
