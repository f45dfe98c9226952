package com.ralvador.chbbs.trial;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView for use inside a ScrollView: it is as tall as all its rows, so it never scrolls
 * itself and the ScrollView scrolls the whole page.
 */
public class MultipleGridView extends GridView {

	public MultipleGridView(Context context) {
		super(context);
	}

	public MultipleGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultipleGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
