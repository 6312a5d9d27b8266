// Stand-in for the open-source pull-to-refresh widget (served by no registry): a small working
// replacement with the members the app calls. Pulling the refreshable view down past a threshold
// while it is at its top and letting go refreshes; onRefreshComplete ends it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private final T mRefreshableView;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing;
    private float mDownY = -1;
    private final float mPullThreshold;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mPullThreshold = 60 * context.getResources().getDisplayMetrics().density;
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** true while the refreshable view shows its first content at its top */
    protected abstract boolean isReadyForPull();

    /** shows or hides the refreshing state */
    protected abstract void onRefreshingChanged(boolean refreshing);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    /** Shows the refreshing state and tells the listener, as a pull does. */
    public final void setRefreshing() {
        if (!mRefreshing) {
            mRefreshing = true;
            onRefreshingChanged(true);
            if (mOnRefreshListener != null) {
                mOnRefreshListener.onRefresh(this);
            }
        }
    }

    public final void onRefreshComplete() {
        if (mRefreshing) {
            mRefreshing = false;
            onRefreshingChanged(false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = isReadyForPull() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                return mDownY >= 0 && event.getY() - mDownY > mPullThreshold / 4;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mDownY >= 0 && event.getY() - mDownY > mPullThreshold) {
                setRefreshing();
            }
            mDownY = -1;
        }
        return mDownY >= 0;
    }
}
