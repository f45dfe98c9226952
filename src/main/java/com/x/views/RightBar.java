/*
 * Custom LinearLayout built the same way as LeftBar. It inflates the same view_left_bar layout
 * into itself, caches the up and down text and image views in the three-argument constructor, and
 * forwards each setter to the matching view. It differs only in that the up image starts as the
 * right-arrow drawable.
 */
package com.x.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvador.chbbs.R;

public class RightBar extends LinearLayout {
	private Context mCon;

	private TextView mTvUp, mTvDown;
	private ImageView mIvUp, mIvDown;

	public RightBar(Context context) {
		this(context, null);
	}

	public RightBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RightBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCon = context;
		inflate(context, R.layout.view_left_bar, this);
		mTvUp = (TextView) findViewById(R.id.tv_up);
		mTvDown = (TextView) findViewById(R.id.tv_down);
		mIvUp = (ImageView) findViewById(R.id.iv_up);
		mIvDown = (ImageView) findViewById(R.id.iv_down);
		// This runs after the lookups, so iv_up must already be found. A later setUpImg call
		// replaces this starting arrow.
		mIvUp.setImageResource(R.drawable.x_arrow_right);
	}

	public TextView getUpText() {
		return mTvUp;
	}

	public TextView getDownText() {
		return mTvDown;
	}

	public ImageView getUpImage() {
		return mIvUp;
	}

	public ImageView getDownImage() {
		return mIvDown;
	}

	public void setUpText(String txt) {
		mTvUp.setText(txt);
	}

	public void setUpText(int resId) {
		mTvUp.setText(resId);
	}

	public void setDownText(String txt) {
		mTvDown.setText(txt);
	}

	public void setDownText(int resId) {
		mTvDown.setText(resId);
	}

	public void setUpImg(int resId) {
		mIvUp.setImageResource(resId);
	}

	public void setDownImg(int resId) {
		mIvDown.setImageResource(resId);
	}

}
