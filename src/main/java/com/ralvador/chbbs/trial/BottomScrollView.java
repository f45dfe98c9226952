/*
 * Keeps no state and calls the listener after every scroll change, in either direction, with a
 * fresh true or false.
 */
package com.ralvador.chbbs.trial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that reports, on every scroll, whether it now shows the bottom of its content.
 */
public class BottomScrollView extends ScrollView {

	public interface OnScrollToBottomListener {
		void onScrollBottomListener(boolean isBottom);
	}

	private OnScrollToBottomListener mListener;

	public BottomScrollView(Context context) {
		super(context);
	}

	public BottomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BottomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollToBottomListener(OnScrollToBottomListener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mListener != null) {
			View child = getChildAt(0);
			// The content is the first child. The bottom counts as shown once the offset plus the
			// visible height reaches its measured height, e.g. 900 + 600 ≥ 1500 gives true; with
			// no child the answer is false.
			mListener.onScrollBottomListener(child != null && t + getHeight() >= child.getMeasuredHeight());
		}
	}
}
