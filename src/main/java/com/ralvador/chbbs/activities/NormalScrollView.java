/*
 * Turns the platform's scroll callbacks into listener events. Each change is forwarded, marks the
 * view as scrolling and restarts one delayed idle check, so idle is reported only after a quiet
 * pause. Nothing happens while no listener is set.
 */
package com.ralvador.chbbs.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its OnScrollListener how it scrolls: every change of position, the
 * scroll state (SCROLL_STATE_SCROLL while it moves, SCROLL_STATE_IDLE once it has stood still for
 * IDLE_DELAY ms) and the arrival at the bottom of its content.
 */
public class NormalScrollView extends ScrollView {

	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_SCROLL = 1;

	private static final int IDLE_DELAY = 100;

	public interface OnScrollListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);

		void onScrollStateChanged(NormalScrollView view, int scrollState);

		void onBottomArrived();
	}

	private OnScrollListener mListener;
	private int mState = SCROLL_STATE_IDLE;

	private final Runnable mIdleCheck = new Runnable() {
		@Override
		public void run() {
			setState(SCROLL_STATE_IDLE);
		}
	};

	public NormalScrollView(Context context) {
		super(context);
	}

	public NormalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NormalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mListener == null) {
			return;
		}
		mListener.onScrollChanged(l, t, oldl, oldt);
		setState(SCROLL_STATE_SCROLL);
		// Removing the pending check before posting keeps a single timer. With t changing at 10,
		// 60 and 150 ms, idle fires at 250 ms, not at 110.
		removeCallbacks(mIdleCheck);
		postDelayed(mIdleCheck, IDLE_DELAY);
		View child = getChildAt(0);
		// Only downward moves count, and only once the scrolled offset plus the visible height
		// reaches the child's measured height, e.g. 900 + 600 ≥ 1500.
		if (t > oldt && child != null && t + getHeight() >= child.getMeasuredHeight()) {
			mListener.onBottomArrived();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// A check still queued when the view leaves its window is dropped here.
		removeCallbacks(mIdleCheck);
		super.onDetachedFromWindow();
	}

	private void setState(int state) {
		if (state != mState) {
			mState = state;
			if (mListener != null) {
				mListener.onScrollStateChanged(this, state);
			}
		}
	}
}
