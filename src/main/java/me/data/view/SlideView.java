/*
 * Shows one adapter view per page, each the full width of the view, laid side by side. Page n is
 * shown at scroll x equal to n times the width. A drag scrolls with the finger; on release, a
 * quarter-width rule picks the page and a Scroller, advanced by computeScroll, snaps to it.
 * populate rebuilds the pages when the adapter is set or changes and keeps the current page if it
 * still exists. A move shorter than the touch slop is a tap on the current page.
 */
package me.data.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Scroller;

/**
 * A horizontal pager: one full-size page per adapter item, swiped left and right; a tap on a page
 * goes to the PageItemClickListener.
 */
public class SlideView extends ViewGroup {

    public interface PageItemClickListener {
        void onPageItemClicked(SlideView pagedView, View child, int currentPage, int x, int y);
    }

    private BaseAdapter mAdapter;
    private PageItemClickListener mItemClickListener;
    private int mCurrentPage;
    private final Scroller mScroller;
    private final int mTouchSlop;
    private float mDownX, mLastX;
    private boolean mDragging;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }
    };

    public SlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnItemClickListener(PageItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setAdapter(BaseAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    private void populate() {
        removeAllViews();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // Every page is a new view from the adapter; nothing is reused.
            addView(mAdapter.getView(i, null, this));
        }
        // Keeps the current page if it still exists. With three pages left and page 5 current,
        // page 2 becomes current.
        setCurrentPage(Math.min(mCurrentPage, Math.max(0, count - 1)));
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setCurrentPage(int page) {
        // With no children the upper bound is -1, and the outer max turns the page into 0. Any
        // running snap is stopped so that it cannot move the view away again.
        mCurrentPage = Math.max(0, Math.min(page, getChildCount() - 1));
        mScroller.forceFinished(true);
        scrollTo(mCurrentPage * getWidth(), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each page is measured at exactly this view's size.
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Width is 0 before the first layout, so the page position is set again here. During a
        // snap the Scroller owns the position.
        if (mScroller.isFinished()) {
            scrollTo(mCurrentPage * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = mLastX = event.getX();
            mDragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - mDownX) > mTouchSlop) {
            mDragging = true;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // Scrolls by the change since the last event, with no bounds; the snap on
                    // release pulls the view back within the pages.
                    scrollBy((int) (mLastX - event.getX()), 0);
                }
                mLastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    float moved = mDownX - event.getX();
                    int page = mCurrentPage;
                    // In a 400 px wide view, dragging more than 100 px left goes to the next page
                    // and more than 100 px right to the previous one; a shorter drag stays.
                    if (moved > getWidth() / 4) {
                        page++;
                    } else if (moved < -getWidth() / 4) {
                        page--;
                    }
                    snapToPage(page);
                } else if (mItemClickListener != null && getChildCount() > 0) {
                    // x and y are in view coordinates, not offset by the scroll.
                    mItemClickListener.onPageItemClicked(this, getChildAt(mCurrentPage), mCurrentPage,
                            (int) event.getX(), (int) event.getY());
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                snapToPage(mCurrentPage);
                mDragging = false;
                return true;
            default:
                return true;
        }
    }

    private void snapToPage(int page) {
        mCurrentPage = Math.max(0, Math.min(page, getChildCount() - 1));
        int dx = mCurrentPage * getWidth() - getScrollX();
        // The duration in ms equals the distance in pixels, so a 300 px snap takes 300 ms.
        mScroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Moves to the Scroller's current position and asks for another frame until the animation
        // ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }
}
