/*
 * Custom LinearLayout that inflates the view_left_bar layout into itself and exposes its two text
 * views and two image views, named up and down, through getters and setters. The view lookups
 * happen once, in the three-argument constructor. The shorter constructors reach it by passing
 * null attributes and a zero default style. Each setter then writes straight to the cached view.
 */
package com.x.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvador.chbbs.R;

public class LeftBar extends LinearLayout {
	private Context mCon;

	private TextView mTvUp, mTvDown;
	private ImageView mIvUp, mIvDown;

	public LeftBar(Context context) {
		this(context, null);
	}

	public LeftBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LeftBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCon = context;
		// Passing this as the root attaches the layout's children directly to this bar, so the
		// findViewById calls below search those children.
		inflate(context, R.layout.view_left_bar, this);
		mTvUp = (TextView) findViewById(R.id.tv_up);
		mTvDown = (TextView) findViewById(R.id.tv_down);
		mIvUp = (ImageView) findViewById(R.id.iv_up);
		mIvDown = (ImageView) findViewById(R.id.iv_down);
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
