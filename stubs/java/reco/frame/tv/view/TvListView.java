// Stand-in for the TV framework's list (reco.frame.tv.view.TvListView): a focusable ListView of an
// adapter. Moving the D-pad selection reports the item selected and the one left; DPAD_CENTER,
// ENTER or a touch click reports a click. Where a row has focusable views, the D-pad moves among
// them (left and right within the row) and OK reports a click with the focused view as item.
package reco.frame.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class TvListView extends ListView {

	public interface OnItemSelectListener {
		void onItemSelect(View item, int position);

		void onItemDisSelect(View item, int position);
	}

	public interface OnItemClickListener {
		void onItemClick(View item, int position);
	}

	private View mSelectedItem;

	private int mSelectedPosition = INVALID_POSITION;

	public TvListView(Context context) {
		this(context, null);
	}

	public TvListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public TvListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setFocusable(true);
		setItemsCanFocus(true);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		View focused = findFocus();
		if (focused == null || focused == this || !KeyEvent.isConfirmKey(event.getKeyCode())) {
			return super.dispatchKeyEvent(event);
		}
		int position = getPositionForView(focused);
		if (event.getAction() == KeyEvent.ACTION_UP && position != INVALID_POSITION) {
			performItemClick(focused, position, getItemIdAtPosition(position));
		}
		return true;
	}

	public void setOnItemSelectListener(final OnItemSelectListener listener) {
		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mSelectedItem != null && mSelectedPosition != position) {
					listener.onItemDisSelect(mSelectedItem, mSelectedPosition);
				}
				mSelectedItem = view;
				mSelectedPosition = position;
				listener.onItemSelect(view, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (mSelectedItem != null) {
					listener.onItemDisSelect(mSelectedItem, mSelectedPosition);
				}
				mSelectedItem = null;
				mSelectedPosition = INVALID_POSITION;
			}
		});
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(view, position);
			}
		});
	}
}
