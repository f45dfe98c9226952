// Stand-in for the TV framework's paged host (reco.frame.tv.view.TvTabHost): a row of page titles
// over a container that shows one page (a support Fragment) at a time. A title that takes focus or
// is clicked opens its page; D-pad left/right on the titles opens the page before/after.
package reco.frame.tv.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TvTabHost extends LinearLayout {

	public interface ScrollPageChangerListener {
		void onPageSelected(int pageCurrent);
	}

	private final List<Fragment> mPages = new ArrayList<Fragment>();

	private final List<String> mTitles = new ArrayList<String>();

	private final List<TextView> mTabs = new ArrayList<TextView>();

	private FragmentManager mManager;

	private LinearLayout mTabBar;

	private FrameLayout mContainer;

	private ScrollPageChangerListener mListener;

	private int mCurrent = -1;

	public TvTabHost(Context context) {
		this(context, null);
	}

	public TvTabHost(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TvTabHost(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOrientation(VERTICAL);
	}

	/** Adds a page; call buildLayout after the last one. */
	public void addPage(FragmentManager manager, Fragment page, String title) {
		mManager = manager;
		mPages.add(page);
		mTitles.add(title);
	}

	/** Makes the titles and the container and puts the pages in it, all hidden. */
	public void buildLayout() {
		mTabBar = new LinearLayout(getContext());
		mTabBar.setOrientation(HORIZONTAL);
		addView(mTabBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mContainer = new FrameLayout(getContext());
		mContainer.setId(View.generateViewId());
		addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		FragmentTransaction transaction = mManager.beginTransaction();
		for (int i = 0; i < mPages.size(); i++) {
			final int page = i;
			TextView tab = new TextView(getContext());
			tab.setText(mTitles.get(i));
			tab.setGravity(Gravity.CENTER);
			tab.setFocusable(true);
			tab.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus && page != mCurrent) {
						setCurrentPage(page);
					}
				}
			});
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentPage(page);
				}
			});
			mTabBar.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			mTabs.add(tab);
			transaction.add(mContainer.getId(), mPages.get(i)).hide(mPages.get(i));
		}
		transaction.commit();
	}

	public void setOnPageChangeListener(ScrollPageChangerListener listener) {
		mListener = listener;
	}

	/** Shows the page with this index (from 0) and hides the others. */
	public void setCurrentPage(int page) {
		if (page < 0 || page >= mPages.size()) {
			return;
		}
		mCurrent = page;
		FragmentTransaction transaction = mManager.beginTransaction();
		for (int i = 0; i < mPages.size(); i++) {
			if (i == page) {
				transaction.show(mPages.get(i));
			} else {
				transaction.hide(mPages.get(i));
			}
			mTabs.get(i).setSelected(i == page);
		}
		transaction.commit();
		if (mListener != null) {
			mListener.onPageSelected(page);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && mTabBar != null && mTabBar.hasFocus()) {
			int next = -1;
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
				next = mCurrent - 1;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
				next = mCurrent + 1;
			}
			if (next >= 0 && next < mPages.size()) {
				setCurrentPage(next);
				mTabs.get(next).requestFocus();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
