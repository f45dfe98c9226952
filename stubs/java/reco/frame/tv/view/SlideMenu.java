// Stand-in for the TV framework's side menu (reco.frame.tv.view.SlideMenu): a LinearLayout holding
// a menu column (a title over a list of names) and, when it has one, a sub-menu column on its left.
// The lists take D-pad focus; DPAD_CENTER/ENTER or a touch on a name marks it and calls the click
// listener. SlideMenuActivity slides it in and out by its left margin.
package reco.frame.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import reco.frame.tv.adapter.SlideMenuAdapter;

public class SlideMenu extends LinearLayout {

	private final Column mSub;

	private final Column mMain;

	private View.OnFocusChangeListener mFocusListener;

	private boolean mHadFocus = false;

	/** A title over a list of names. */
	private class Column extends LinearLayout {

		final TextView title;

		final ListView list;

		final SlideMenuAdapter adapter;

		Column(Context context) {
			super(context);
			setOrientation(VERTICAL);
			title = new TextView(context);
			addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			list = new ListView(context);
			list.setFocusable(true);
			adapter = new SlideMenuAdapter(context);
			list.setAdapter(adapter);
			list.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Reported once focus has settled, so a move between the two lists is no change.
					post(new Runnable() {
						@Override
						public void run() {
							reportFocus();
						}
					});
				}
			});
			addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}

		void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					select(position);
					listener.onItemClick(parent, view, position, id);
				}
			});
		}

		void select(int position) {
			adapter.setSelectItem(position);
			list.setSelection(position);
		}
	}

	public SlideMenu(Context context) {
		this(context, null);
	}

	public SlideMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOrientation(HORIZONTAL);
		mSub = new Column(context);
		mSub.setVisibility(GONE);
		addView(mSub, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		mMain = new Column(context);
		addView(mMain, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	public void setMenuTitle(int resId) {
		mMain.title.setText(resId);
	}

	public void setSubMenuTitle(int resId) {
		mSub.title.setText(resId);
	}

	public void setHasSubMenu(boolean hasSubMenu) {
		mSub.setVisibility(hasSubMenu ? VISIBLE : GONE);
	}

	/** Shows these names in the menu, the one at selected marked. */
	public void setMenuItems(String[] names, int selected) {
		mMain.adapter.setMenuItems(names);
		mMain.select(selected);
	}

	public void setMenuItems(ArrayList<String> names, int selected) {
		mMain.adapter.setMenuItems(names);
		mMain.select(selected);
	}

	public void setSubMenuItems(String[] names, int selected) {
		mSub.adapter.setMenuItems(names);
		mSub.select(selected);
	}

	public void setSubMenuItems(ArrayList<String> names, int selected) {
		mSub.adapter.setMenuItems(names);
		mSub.select(selected);
	}

	public void setMenuItemSelected(int position) {
		mMain.select(position);
	}

	public void setSubMenuItemSelected(int position) {
		mSub.select(position);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mMain.setOnItemClickListener(listener);
	}

	public void setSubOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mSub.setOnItemClickListener(listener);
	}

	/** Called with this menu when focus comes into it or leaves it. */
	public void setOnFocusChange(View.OnFocusChangeListener listener) {
		mFocusListener = listener;
	}

	/** Gives focus to the menu's list. */
	public void focus() {
		mMain.list.requestFocus();
	}

	/** Gives focus to the sub-menu's list. */
	public void focusSecondMenu() {
		mSub.list.requestFocus();
	}

	private void reportFocus() {
		boolean hasFocus = hasFocus();
		if (hasFocus != mHadFocus) {
			mHadFocus = hasFocus;
			if (mFocusListener != null) {
				mFocusListener.onFocusChange(this, hasFocus);
			}
		}
	}
}
