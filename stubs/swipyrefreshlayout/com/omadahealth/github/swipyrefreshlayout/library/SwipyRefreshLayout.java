// Stand-in for the SwipyRefreshLayout library, which no registry serves: a layout around one
// scrolling child. Pulling past the child's top (or bottom) by more than 64dp calls
// onRefresh(TOP) (or BOTTOM), as setDirection allows; no new pull starts until setRefreshing(false).
package com.omadahealth.github.swipyrefreshlayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipyRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private SwipyRefreshLayoutDirection mDirection = SwipyRefreshLayoutDirection.TOP;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private SwipyRefreshLayoutDirection mPull;
    private float mDownY;
    private final int mTouchSlop;
    private final float mTrigger;

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTrigger = 64 * getResources().getDisplayMetrics().density;
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        mDirection = direction;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
    }

    private boolean allows(SwipyRefreshLayoutDirection edge) {
        return mDirection == SwipyRefreshLayoutDirection.BOTH || mDirection == edge;
    }

    /** The edge that a move of dy pulls past, or null while the child can still scroll that way. */
    private SwipyRefreshLayoutDirection pullAt(float dy) {
        if (mRefreshing || getChildCount() == 0) return null;
        if (dy > mTouchSlop && allows(SwipyRefreshLayoutDirection.TOP) && !getChildAt(0).canScrollVertically(-1))
            return SwipyRefreshLayoutDirection.TOP;
        if (dy < -mTouchSlop && allows(SwipyRefreshLayoutDirection.BOTTOM) && !getChildAt(0).canScrollVertically(1))
            return SwipyRefreshLayoutDirection.BOTTOM;
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mPull = null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mPull == null) {
            mPull = pullAt(ev.getY() - mDownY);
        }
        return mPull != null;
    }

    /** DOWN and MOVE are tracked as in onInterceptTouchEvent; UP past the trigger refreshes. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            float dy = ev.getY() - mDownY;
            if (mPull != null && !mRefreshing && (mPull == SwipyRefreshLayoutDirection.TOP ? dy : -dy) > mTrigger) {
                mRefreshing = true;
                if (mListener != null) mListener.onRefresh(mPull);
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mPull = null;
        else onInterceptTouchEvent(ev);
        return true;
    }
}
