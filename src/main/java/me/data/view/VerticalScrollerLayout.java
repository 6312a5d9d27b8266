package me.data.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A layout whose content the user drags up or down with a finger. When the drag reaches the
 * threshold given to setOnBottomReachedListener (negative: that many pixels upward, positive:
 * downward), the listener is asked once per drag; if it handles it, the content stays where it
 * is, otherwise the content springs back when the finger lifts.
 */
public class VerticalScrollerLayout extends FrameLayout {

	public interface OnReachedListener {
		/** Returns true when the drag is handled, e.g. the screen closes. */
		public boolean onReached();
	}

	private static final int SPRING_BACK_MS = 300;

	private Scroller mScroller;
	private int mTouchSlop;
	private float mDownY;
	private boolean mDragging = false;
	/** The listener was asked during the current drag. */
	private boolean mAsked = false;
	/** The listener handled the drag: the content is left where it is. */
	private boolean mHandled = false;
	private int mThreshold = 0;
	private OnReachedListener mListener;

	public VerticalScrollerLayout(Context context) {
		super(context);
		init(context);
	}

	public VerticalScrollerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VerticalScrollerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * threshold is the drag distance in pixels, negative for upward; e.g. -120dp in pixels asks
	 * the listener once the content has been pulled 120dp up.
	 */
	public void setOnBottomReachedListener(int threshold, OnReachedListener l) {
		mThreshold = threshold;
		mListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startDrag(ev.getY());
			// Down is never intercepted, so children still get their taps.
			return false;
		case MotionEvent.ACTION_MOVE:
			// Children keep taps; a vertical move past the slop becomes this layout's drag.
			if (!mHandled && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mDragging = true;
			}
			return mDragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Distance from the down point, positive when the finger moves down.
		float offset = event.getY() - mDownY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startDrag(event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mHandled) {
				return true;
			}
			if (!mDragging && Math.abs(offset) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				moveContent(offset);
				checkReached(offset);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging && !mHandled) {
				// Applied on release too, so a fast lift past the threshold still asks the
				// listener.
				moveContent(offset);
				checkReached(offset);
			}
			endDrag();
			return true;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			return true;
		default:
			return true;
		}
	}

	private void startDrag(float y) {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		mDownY = y;
		mDragging = false;
		mAsked = false;
	}

	private void endDrag() {
		mDragging = false;
		if (!mHandled && getScrollY() != 0) {
			// Springs back from the current scroll to 0 over SPRING_BACK_MS.
			mScroller.startScroll(0, getScrollY(), 0, -getScrollY(), SPRING_BACK_MS);
			invalidate();
		}
	}

	/** The content follows the finger, only in the direction of the threshold when one is set. */
	private void moveContent(float offset) {
		if (mThreshold < 0) {
			// A negative threshold moves the content only for upward pulls; downward ones keep it
			// at 0. A positive threshold is the reverse.
			offset = Math.min(offset, 0);
		} else if (mThreshold > 0) {
			offset = Math.max(offset, 0);
		}
		// The scroll is opposite to the finger: pulling up 50 px scrolls to y = 50, so the content
		// rises.
		scrollTo(0, (int) -offset);
	}

	private void checkReached(float offset) {
		// A threshold of 0 never asks the listener.
		if (mListener == null || mAsked || mThreshold == 0) {
			return;
		}
		// E.g. threshold -240: asked once the offset reaches -240 or less.
		boolean reached = mThreshold < 0 ? offset <= mThreshold : offset >= mThreshold;
		if (reached) {
			mAsked = true;
			mHandled = mListener.onReached();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
