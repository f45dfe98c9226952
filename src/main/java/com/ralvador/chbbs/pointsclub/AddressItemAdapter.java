/*
 * Binds a list of AddressItemInfo entries to rows of the li_address layout, filling each row with
 * the name, phone and joined address. The adapter holds its own list, copied from the one it is
 * given, so callers must add or delete through addData, addItems and deleteItem to keep the rows
 * in step with their data. One row index, mItemSelected, decides which row shows its confirm area,
 * and deleteItem shifts that index so the mark stays on the same entry.
 */
package com.ralvador.chbbs.pointsclub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvador.chbbs.R;

import java.util.ArrayList;
import java.util.List;

public class AddressItemAdapter extends BaseAdapter {

	private Context mCon = null;
	private List<AddressItemInfo> mDataArray = new ArrayList<AddressItemInfo>();
	/**
	 * Position of the row whose confirm area is shown; -1 means no row.
	 */
	private int mItemSelected = -1;

	public AddressItemAdapter(Context con, List<AddressItemInfo> list) {
		mCon = con;
		mDataArray.clear();
		mDataArray.addAll(list);
	}

	@Override
	public int getCount() {
		return mDataArray.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ItemViewHolder {
		public TextView mName;
		public TextView mTelNum;
		public TextView mAddress;
		public LinearLayout mChooseArea;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mCon).inflate(
					R.layout.li_address, parent, false);
			viewHolder = new ItemViewHolder();
			viewHolder.mName = (TextView) convertView.findViewById(R.id.name);
			viewHolder.mTelNum = (TextView) convertView
					.findViewById(R.id.tel_num);
			viewHolder.mAddress = (TextView) convertView
					.findViewById(R.id.user_addr);
			viewHolder.mChooseArea = (LinearLayout) convertView
					.findViewById(R.id.comfirm_use);
			convertView.setTag(viewHolder);
		} else {
			// A reused row carries its holder in its tag, so the child views are looked up only
			// once per inflated row.
			viewHolder = (ItemViewHolder) convertView.getTag();
		}

		// Visibility is set on every bind because a recycled row keeps the state from its last
		// position; INVISIBLE keeps the row's layout space unchanged.
		if (position == mItemSelected) {
			viewHolder.mChooseArea.setVisibility(View.VISIBLE);
		} else {
			viewHolder.mChooseArea.setVisibility(View.INVISIBLE);
		}

		viewHolder.mName.setText(mDataArray.get(position).getName());
		viewHolder.mTelNum.setText(mDataArray.get(position).getPhone());
		viewHolder.mAddress.setText(mDataArray.get(position).getAddress());

		return convertView;
	}

	public void addData(List<AddressItemInfo> list) {
		if (list == null || list.size() == 0)
			return;
		mDataArray.addAll(list);
		this.notifyDataSetChanged();
	}

	/**
	 * Does not notify the view, so the caller must follow with addData or notifyDataSetChanged.
	 */
	public void clear() {
		mDataArray.clear();
	}

	public void clearFlag() {

	}

	/**
	 * Appends without the empty-list check that addData has, and notifies only when refresh is
	 * true, so callers can batch several additions.
	 */
	public void addItems(ArrayList<AddressItemInfo> pageInfos, boolean refresh) {
		mDataArray.addAll(pageInfos);
		if (refresh) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Out-of-range positions are ignored. Example: with row 3 selected, deleting row 1 moves the
	 * selection to 2, and deleting row 3 clears it to -1.
	 */
	public void deleteItem(int delPos, boolean refresh) {
		if (delPos >= 0 && delPos < mDataArray.size()) {
			mDataArray.remove(delPos);
			if (delPos < mItemSelected) {
				mItemSelected--;
			} else if (delPos == mItemSelected) {
				mItemSelected = -1;
			}
			if (refresh) {
				notifyDataSetChanged();
			}
		}
	}

	public void setItemSelected(int position) {
		mItemSelected = position;
		notifyDataSetChanged();
	}

}
