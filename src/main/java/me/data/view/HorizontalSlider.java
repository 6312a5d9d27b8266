/*
 * Shifts a single content child sideways by scrolling the whole group. It moves between a normal
 * position and left or right positions that leave a strip of mSnapBounce pixels of content on
 * screen, with an optional shadow child laid out just left of the content. While not normal, a tap
 * on the visible strip returns to normal and horizontal drags move the content. On release, a
 * state is picked from fling velocity or drag distance. gotoState animates through the Scroller
 * and computeScroll, and the listener hears both state changes and which side the scroll is on.
 */
package me.data.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import me.app.MyApplication;
import me.weiwei.R;

/**
 * Horizontal slider that shifts its content to the left or right state, optionally with a shadow
 * view placed to the left of the content.
 */
public class HorizontalSlider extends ViewGroup {
	@SuppressWarnings("unused")
	private static final String TAG = "HorizontalSlider";

	/**
	 * Callbacks come from onScrollChanged (side of the current scroll) and from gotoState, which
	 * calls onStateChanged before updating mCurrentState, so getCurrentState still returns the old
	 * state during that call.
	 */
	public interface SlideListener {
		void onSlidingTo(State currentState);
		void onStateChanged(State oldState, State currentState);
	}

	/**
	 * Fling speed threshold in pixels per second, since onTouchEvent computes velocity in units of
	 * 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	
	private Scroller mScroller;
	private float mLastMotionX;
	private float mLastMotionY;
	private int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private SlideListener mSlideListener;
    private State mCurrentState = State.normal;
    /**
     * Side last reported through onSlidingTo; it starts as normal, but computeScrollState only
     * ever yields left or right.
     */
    private State mCurrentScrollState = State.normal;
    private boolean mSlideLeftEnabled = true;
    /**
     * Right sliding is off by default, so getRightMost returns normal until it is enabled.
     */
    private boolean mSlideRightEnabled = false;
	private int mTouchState = TOUCH_STATE_REST;

	private boolean   mWithShadow = true;
	/**
	 * Width in pixels of the content strip left visible in the left or right state; it is also the
	 * drag distance snaptoState needs before leaving normal.
	 */
	private int       mSnapBounce = 120;
    private int 	  DEFAULT_SNAP_BOUNCE = 120;

    public HorizontalSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The default strip is the screen width minus 300 dp in pixels, e.g. a 1080 px screen at
		// density 3 gives 1080 - 900 = 180.
		DEFAULT_SNAP_BOUNCE = (int) (MyApplication.getScreenWidthPixels() -  300.0f * MyApplication.getScreenDensity());
		mScroller = new Scroller(context);
		mCurrentState = State.normal;

		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HorizontalSlider);

		mSnapBounce = a.getDimensionPixelSize(R.styleable.HorizontalSlider_snapBounce, DEFAULT_SNAP_BOUNCE);
		int withShadow = a.getInteger(R.styleable.HorizontalSlider_withShadow, 1);
		a.recycle();
		// Only the integer 1 keeps the shadow; any other value turns it off.
		mWithShadow = withShadow == 1;

		// The shadow is added here, before any children inflated from XML, and onLayout treats
		// child 0 as the shadow and child 1 as content.
		if (mWithShadow) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View shadow = inflater.inflate(R.layout.layout_left_shadow, null);
			addView(shadow);
		}
	}

	public HorizontalSlider(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Fires onSlidingTo only when the side changes; a scroll of exactly 0 counts as left.
		State newState = computeScrollState(l);
		if (mCurrentScrollState != newState) {
			mCurrentScrollState = newState;

			if (mSlideListener != null) {
				mSlideListener.onSlidingTo(newState);
			}
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() == 0) {
			return;
		}

		// Only one content child is positioned: index 1 with a shadow, index 0 without; later
		// children are not laid out here.
		int visibleIdx = 0;
		if (mWithShadow) {
			View child = getChildAt(0);
			if (child.getVisibility() != View.GONE) {
				int childWidth = child.getMeasuredWidth();
				// The shadow sits at negative x, outside the group's bounds, so it only comes into
				// view when scrollX is negative, as in the left state.
				child.layout(-childWidth, 0, 0, child.getMeasuredHeight());
			}
			visibleIdx = 1;
		}
		
		if (visibleIdx < getChildCount()) {
			View child = getChildAt(visibleIdx);
			if (child.getVisibility() != View.GONE) {
				int childWidth = child.getMeasuredWidth();
				child.layout(0, 0, childWidth, child.getMeasuredHeight());
			}
		}
	}

	@Override
	public void removeAllViews() {
		if (mWithShadow) {
			int childCount = getChildCount();
			// With a shadow, only children at index 2 and above are removed, so both the shadow
			// and the first content child stay.
			for (int idx=childCount-1; idx>=2; idx--) {
				removeViewAt(idx);
			}
		} else {
			super.removeAllViews();
		}
	}

	public void setSlideLeftEnabled(boolean enable) {
		mSlideLeftEnabled = enable;
	}

	public void setSlideRightEnabled(boolean enable) {
		mSlideRightEnabled = enable;
	}

	private boolean isNomalMode() {
		return mCurrentState == State.normal;
	}

	/**
	 * Example with width 1080 and mSnapBounce 180: in the right state the content shows in x
	 * 0..180, so touches beyond 180 pass on; in the left state it shows in 900..1080, so touches
	 * in 0..900 pass on.
	 */
	private boolean shouldNotResponse(float downX) {
		// whether a touch at this x is passed on instead of returning to the normal state
		return (downX > mSnapBounce && mCurrentState == State.right)
			||	(downX > 0 && downX < getWidth() - mSnapBounce && mCurrentState == State.left);
	}
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	boolean dispatchTouch = true;
    	// Down and up events are consumed without reaching children when the slider is off normal
    	// or still animating and the touch lands on the visible content strip; the up then
    	// animates back to normal.
    	if ((event.getAction() == MotionEvent.ACTION_DOWN  || event.getAction() == MotionEvent.ACTION_UP)
    			&& !(isNomalMode() && mScroller.isFinished())
    			&& !shouldNotResponse(event.getX())) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					gotoState(State.normal);
				}
    	} else {
    		dispatchTouch = super.dispatchTouchEvent(event);
    	}
    	
    	return dispatchTouch;
    }
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int count = getChildCount();
		for (int idx=0; idx<count; idx++) {
			View child = getChildAt(idx);
			// Each child gets the group's own measure specs, so content and shadow are sized like
			// the slider itself.
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-applies the stored state's position; if the width is still 0 the target computes to
		// 0.
		gotoState(mCurrentState);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean accept = true;

		// In the normal state, touches take the default path to children; the gesture logic below
		// runs only when slid.
		if (isNomalMode()) {
			accept = super.onInterceptTouchEvent(event);
		} else {
			final int action = event.getAction();
			// Once a drag is recognised, every further move is taken without rechecking.
			if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
				return true;
			}

			final float x = event.getX();
			final float y = event.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				mLastMotionY = y;
				// A down during a running animation counts as scrolling, so the slider takes the
				// gesture at once.
				mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mTouchState = TOUCH_STATE_REST;
				break;
			case MotionEvent.ACTION_MOVE:
				final int xDiff = (int) Math.abs(mLastMotionX - x);
				// A drag needs more than five touch slops sideways and under one slop vertically;
				// with a 24 px slop that is over 120 px across and under 24 px down.
				if (xDiff > mTouchSlop * 5) {
					final int yDiff = (int) Math.abs(mLastMotionY - y);
					if (yDiff < mTouchSlop) {
						mTouchState = TOUCH_STATE_SCROLLING;
					}
				}
				break;
			}

			accept = mTouchState == TOUCH_STATE_SCROLLING;
		}

		return accept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handle = true;

		if (isNomalMode()) {
			handle = super.onTouchEvent(event); 
		} else {
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			}
			mVelocityTracker.addMovement(event);

			final int action = event.getAction();
			final float x = event.getX();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				if (mCurrentState != State.normal) {
					// Returning false on a down in the uncovered area declines the gesture, so it
					// is not handled here.
					handle = !(shouldNotResponse(event.getX())); 
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mCurrentState != State.normal) {
					final VelocityTracker velocityTracker = mVelocityTracker;
					// Units of 1000 give pixels per second, matching SNAP_VELOCITY.
					velocityTracker.computeCurrentVelocity(1000);
					int initialVelocityX = (int) velocityTracker.getXVelocity();

					// A rightward fling steps through moveRight (right to normal, otherwise left)
					// unless already at the leftmost allowed state. A leftward fling mirrors this
					// through moveLeft. Slower releases snap by distance instead.
					if (initialVelocityX > SNAP_VELOCITY && mCurrentState != getLeftMost()) {
						gotoNextState(false);
					} else if (initialVelocityX < -SNAP_VELOCITY && mCurrentState != getRightMost()) {
						gotoNextState(true);
					} else {
						snaptoState();
					}

					if (mVelocityTracker != null) {
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}
					mTouchState = TOUCH_STATE_REST;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mTouchState = TOUCH_STATE_REST;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mCurrentState != State.normal) {
					// A positive deltaX means the finger moved left, which raises scrollX toward
					// the right state.
					int deltaX = (int) (mLastMotionX - x);
					mLastMotionX = x;
					// Dragging right is allowed with left sliding on, when returning from right,
					// or when not yet back at 0. The bound is -(width - mSnapBounce) with left
					// sliding and 0 otherwise, and it is checked before the move, so one step can
					// end past it.
					if (deltaX < 0 && (mSlideLeftEnabled || mCurrentState == State.right || getScrollX() != 0)) {
						final int beginX = mSlideLeftEnabled ? -getWidth() + mSnapBounce : 0;
						if (getScrollX() > beginX) {
							scrollBy(deltaX, 0);
						}
					} else if (deltaX > 0 && (mSlideRightEnabled || mCurrentState == State.left || getScrollX() != 0)) {
						// Mirror of the case above, bounded by width - mSnapBounce with right
						// sliding, or 0.
						final int beginX = mSlideRightEnabled ? getWidth() - mSnapBounce : 0;
						if (getScrollX() < beginX) {
							scrollBy(deltaX, 0);
						}
					}
				}
				break;
			}
		}
		
		return handle;
	}

	private State getLeftMost() {
		return mSlideLeftEnabled ? State.left : State.normal;
	}
	
	private State getRightMost() {
		return mSlideRightEnabled ? State.right : State.normal;
	}
	
	/**
	 * moveLeft is the finger direction and uses State.moveLeft, which takes left to normal and
	 * anything else to right.
	 */
	private void gotoNextState(boolean moveLeft) {
		if (moveLeft) {
			gotoState(State.moveLeft(mCurrentState));
		} else {
			gotoState(State.moveRight(mCurrentState));
		}
	}

	private void snaptoState() {
		int scrollX = -getScrollX();
		// scrollX is negated, so content shifted right is positive. With mSnapBounce 180 and
		// getScrollX 300, scrollX is -300 < -180, giving right if right sliding is enabled;
		// between -180 and 180, or when the side is disabled, it goes to normal.
		State state = scrollX < -mSnapBounce && mSlideRightEnabled ? State.right : (scrollX > mSnapBounce && mSlideLeftEnabled ? State.left : State.normal);
		gotoState(state);
	}

	/**
	 * Always animates to the target, even for the same state, so it also resets a partial drag.
	 */
	public void gotoState(State newState) {
		smoothScrollTo(computeTargetX(newState));
		if (newState != mCurrentState) {
			if (mSlideListener != null) {
				mSlideListener.onStateChanged(mCurrentState, newState);
			}

			mCurrentState = newState;
		}
	}

	/**
	 * Jumps without animation or a listener callback, and does nothing when already in that state,
	 * so it leaves a partial drag where it is.
	 */
	public void gotoStateDirectly(State newState) {
		if (mCurrentState != newState) {
			mCurrentState = newState;

			final int destX = computeTargetX(newState);
			scrollTo(destX, 0);
			invalidate();
		}
	}
	
	/**
	 * Scrolls a full width instead of width minus mSnapBounce, moving the content entirely off
	 * screen, e.g. 1080 instead of 900 for right at width 1080; mCurrentState is unchanged.
	 */
	public void goOverflow() {
		smoothScrollTo(computeOverflowTargetX(mCurrentState));
	}
	
	private int computeOverflowTargetX(State state) {
		final int width = getWidth();
		return width == 0 ? 0 : state.screenId * width;
	}
	
	/**
	 * The sign of screenId picks the direction: right gives width - mSnapBounce, left its
	 * negative, normal 0, and a zero width gives 0.
	 */
	private int computeTargetX(State state) {
		final int width = getWidth();
		return width == 0 ? 0 : state.screenId * (width - mSnapBounce);
	}

	private State computeScrollState(int scrollX) {
		return scrollX > 0 ? State.right : State.left; 
	}

	/**
	 * Duration is two milliseconds per pixel, e.g. 1800 ms for 900 px; invalidate leads to
	 * computeScroll, which drives the animation.
	 */
	private void smoothScrollTo(int x) {
		if (getScrollX() != x) {
			int delta = x - getScrollX();
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
	}

	public void setOnSlideListener(SlideListener listener) {
		mSlideListener = listener;
	}

	@Override
	public void computeScroll() {
		// Each frame copies the scroller position and requests another frame until
		// computeScrollOffset reports the scroll finished.
		if (mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();

			scrollTo(x, y);
            postInvalidate();
		}
	}

	public static enum State {
		/**
		 * screenId scales the target offset in computeTargetX and computeOverflowTargetX.
		 */
		right(1), normal(0), left(-1);

		int screenId;

		private State(int id) {
			screenId = id;
		}

		static State moveLeft(State state) {
			return state == left ? normal : right;
		}

		static State moveRight(State state) {
			return state == right ? normal : left;
		}
	}

	public State getCurrentState() {
		return mCurrentState;
	}
}
