package com.melrerel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that starts a refresh when it is pulled down while at its top, and tells its
 * listener. The refresh lasts until onRefreshComplete() is called.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	// How far, in pixels, the list must be pulled down to start a refresh.
	private static final float PULL_DISTANCE = 100f;

	private OnRefreshListener mOnRefreshListener;
	private boolean mRefreshing = false;
	/**
	 * -1 marks that no pull is under way.
	 */
	private float mPullStartY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/**
	 * Until this is called, no later pull starts a refresh.
	 */
	public void onRefreshComplete() {
		mRefreshing = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull counts only when it starts with the list at its top.
			mPullStartY = isAtTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			// For example, down at y=40 and up at y=150 gives 110, which is over 100, so a refresh
			// starts. A refresh already running blocks another.
			if (mPullStartY >= 0 && !mRefreshing && event.getY() - mPullStartY > PULL_DISTANCE) {
				mRefreshing = true;
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			}
			mPullStartY = -1;
			break;
		}
		// The event still goes to ListView, so scrolling and clicks keep working.
		return super.onTouchEvent(event);
	}

	private boolean isAtTop() {
		// The list is at its top when the first item shows and its top is not scrolled above the
		// padding. An empty list counts as at its top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}
}
