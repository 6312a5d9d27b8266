package me.data.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.Button;

/**
 * An on/off switch drawn as a rounded track with a round knob. The user taps it, or drags the
 * knob and lets go past the middle. Only a change made by the user reaches the OnChangedListener;
 * setCheck changes the state silently.
 */
public class SlipButton extends Button {

	public interface OnChangedListener {
		public void OnChanged(boolean CheckState);
	}

	private static final int COLOR_ON = 0xFF3DAE4E;
	private static final int COLOR_OFF = 0xFFBBBBBB;
	private static final int COLOR_KNOB = 0xFFFFFFFF;
	/** Size when the layout leaves it open: 52dp x 30dp. */
	private static final int DEFAULT_WIDTH_DP = 52;
	private static final int DEFAULT_HEIGHT_DP = 30;

	/**
	 * The state drawn whenever no drag is in progress.
	 */
	private boolean mChecked = false;
	private OnChangedListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mTrack = new RectF();
	private int mTouchSlop;
	private float mDownX;
	private float mTouchX;
	private boolean mDragging = false;

	public SlipButton(Context context) {
		super(context);
		init();
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlipButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		// The switch draws itself; a focusable child would also keep a list row from taking
		// item clicks.
		setBackgroundDrawable(null);
		setText("");
		setFocusable(false);
	}

	/** Sets the state without calling the OnChangedListener. */
	public void setCheck(boolean isChecked) {
		mChecked = isChecked;
		invalidate();
	}

	public void SetOnChangedListener(OnChangedListener l) {
		mListener = l;
	}

	/** A state the user chose: redrawn, and reported when it differs from the current one. */
	private void changeByUser(boolean isChecked) {
		boolean changed = mChecked != isChecked;
		mChecked = isChecked;
		invalidate();
		if (changed && mListener != null) {
			mListener.OnChanged(mChecked);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// resolveSize keeps the default unless the layout asks for an exact size or allows less.
		// E.g. at density 2 the default is 104 x 60 px.
		int width = resolveSize((int) (DEFAULT_WIDTH_DP * density), widthMeasureSpec);
		int height = resolveSize((int) (DEFAULT_HEIGHT_DP * density), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		// Half the height, so the track's ends are semicircles. The knob's radius is smaller by
		// height/10: height 60 gives a track radius of 30 and a knob radius of 24.
		float radius = height / 2;
		// The knob rests at one end; while dragged it follows the finger inside the track.
		float knobX = mChecked ? width - radius : radius;
		if (mDragging) {
			knobX = Math.max(radius, Math.min(width - radius, mTouchX));
		}
		// While dragging, the colour follows the knob's side, not mChecked.
		boolean on = mDragging ? knobX > width / 2 : mChecked;

		mTrack.set(0, 0, width, height);
		mPaint.setColor(on ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(mTrack, radius, radius, mPaint);
		mPaint.setColor(COLOR_KNOB);
		canvas.drawCircle(knobX, radius, radius - height / 10, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled switch takes no touches; they stay with the parent.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mTouchX = mDownX;
			mDragging = false;
			setPressed(true);
			ViewParent parent = getParent();
			if (parent != null) {
				// A drag along the switch must not scroll the list or slide the menu.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			mTouchX = event.getX();
			// Moves within the slop still count as a tap.
			if (!mDragging && Math.abs(mTouchX - mDownX) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			setPressed(false);
			if (mDragging) {
				// A drag decides by where the knob is let go: past the middle means on.
				mDragging = false;
				// Release x and the clamped knob lie on the same side of the middle, so this
				// matches what was drawn.
				changeByUser(event.getX() > getWidth() / 2);
			} else {
				performClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			// Cancel keeps the old state, and the knob returns to its end.
			mDragging = false;
			invalidate();
			return true;
		default:
			return true;
		}
	}

	/** A tap turns the switch over. */
	@Override
	public boolean performClick() {
		// super runs any OnClickListener before the state flips, so it still sees the old state.
		super.performClick();
		changeByUser(!mChecked);
		return true;
	}
}
