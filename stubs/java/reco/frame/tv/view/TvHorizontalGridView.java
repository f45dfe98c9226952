// Stand-in for the TV framework's horizontal grid (reco.frame.tv.view.TvHorizontalGridView): shows
// every item of its adapter as a child, column after column (as many rows as fit its height), and
// scrolls horizontally to keep the focused item in view. Items take D-pad focus; focus reports a
// select, DPAD_CENTER/ENTER or a touch reports a click. DPAD_RIGHT on the last column (or
// DPAD_LEFT on the first) goes to the scroll listener, which answers with scrollH: that is how the
// callers load the next page.
package reco.frame.tv.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public class TvHorizontalGridView extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(View item, int position);
	}

	public interface OnItemSelectListener {
		void onItemSelect(View item, int position);
	}

	public interface OnScrollListener {
		/** DPAD_RIGHT was pressed on the last column. */
		void onScrollToRight();

		/** DPAD_LEFT was pressed on the first column. */
		void onScrollToLeft();
	}

	private Adapter mAdapter;

	private OnItemClickListener mClickListener;

	private OnItemSelectListener mSelectListener;

	private OnScrollListener mScrollListener;

	private int mRows = 1;

	private int mCellWidth = 0;

	private int mCellHeight = 0;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillChildren();
		}

		@Override
		public void onInvalidated() {
			fillChildren();
		}
	};

	private final OnClickListener mItemClick = new OnClickListener() {
		@Override
		public void onClick(View item) {
			if (mClickListener != null) {
				mClickListener.onItemClick(item, indexOfChild(item));
			}
		}
	};

	private final OnFocusChangeListener mItemFocus = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View item, boolean hasFocus) {
			if (hasFocus) {
				scrollToShow(item);
				if (mSelectListener != null) {
					mSelectListener.onItemSelect(item, indexOfChild(item));
				}
			}
		}
	};

	public TvHorizontalGridView(Context context) {
		this(context, null);
	}

	public TvHorizontalGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TvHorizontalGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
	}

	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		removeAllViews();
		scrollTo(0, 0);
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		fillChildren();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mClickListener = listener;
	}

	public void setOnItemSelectListener(OnItemSelectListener listener) {
		mSelectListener = listener;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mScrollListener = listener;
	}

	/** Drops the shown items and scrolls back to the start; the adapter's next change fills it again. */
	public void Reset() {
		removeAllViews();
		scrollTo(0, 0);
	}

	/** Moves focus one column left (toLeft) or right, if there is an item there. */
	public void scrollH(boolean toLeft) {
		View focused = getFocusedChild();
		if (focused == null) {
			return;
		}
		int index = indexOfChild(focused) + (toLeft ? -mRows : mRows);
		if (index >= getChildCount()) {
			index = getChildCount() - 1;
		}
		if (index >= 0 && columnOf(index) != columnOf(indexOfChild(focused))) {
			getChildAt(index).requestFocus();
		}
	}

	/** scrollH(toLeft) after delayMillis, once new items have been laid out. */
	public void scrollH(final boolean toLeft, long delayMillis) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollH(toLeft);
			}
		}, delayMillis);
	}

	/** Makes the children match the adapter's items, reusing the children already there. */
	private void fillChildren() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View old = i < getChildCount() ? getChildAt(i) : null;
			View item = mAdapter.getView(i, old, this);
			if (item != old) {
				if (old != null) {
					removeViewAt(i);
				}
				addView(item, i);
			}
			item.setFocusable(true);
			item.setOnClickListener(mItemClick);
			item.setOnFocusChangeListener(mItemFocus);
		}
		if (getChildCount() > count) {
			removeViews(count, getChildCount() - count);
		}
		requestLayout();
		invalidate();
	}

	private int columnOf(int index) {
		return index / mRows;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		View focused = getFocusedChild();
		if (event.getAction() == KeyEvent.ACTION_DOWN && focused != null && mScrollListener != null) {
			int column = columnOf(indexOfChild(focused));
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
					&& column == columnOf(getChildCount() - 1)) {
				mScrollListener.onScrollToRight();
				return true;
			}
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && column == 0) {
				mScrollListener.onScrollToLeft();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/** Scrolls so that the item is wholly in view. */
	private void scrollToShow(View item) {
		int viewLeft = getScrollX() + getPaddingLeft();
		int viewRight = getScrollX() + getWidth() - getPaddingRight();
		if (item.getRight() > viewRight) {
			scrollTo(getScrollX() + item.getRight() - viewRight, 0);
		} else if (item.getLeft() < viewLeft) {
			scrollTo(Math.max(0, getScrollX() - (viewLeft - item.getLeft())), 0);
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int padH = getPaddingLeft() + getPaddingRight();
		int padV = getPaddingTop() + getPaddingBottom();
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mCellWidth = 0;
		mCellHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChildWithMargins(child, unspecified, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			mCellWidth = Math.max(mCellWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
			mCellHeight = Math.max(mCellHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		mRows = 1;
		if (heightMode != MeasureSpec.UNSPECIFIED && mCellHeight > 0) {
			mRows = Math.max(1, (heightSize - padV) / mCellHeight);
		}
		int columns = (getChildCount() + mRows - 1) / mRows;
		int width = resolveSize(columns * mCellWidth + padH, widthMeasureSpec);
		int height = resolveSize(Math.min(mRows, Math.max(1, getChildCount())) * mCellHeight + padV,
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int left = getPaddingLeft() + (i / mRows) * mCellWidth + lp.leftMargin;
			int top = getPaddingTop() + (i % mRows) * mCellHeight + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
		View focused = getFocusedChild();
		if (focused != null) {
			scrollToShow(focused);
		}
	}
}
