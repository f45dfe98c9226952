/*
 * Backs the favorites grid with a list of AppInfo rows, each shown with its name, title and date
 * in a cell of fixed height. The activity builds it from the first page and appends later pages
 * through addItems.
 */
package com.ralvador.chbbs.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;

import java.util.ArrayList;

/**
 * 收藏的GridView适配器
 * 
 * 
 */
public class FavoriteAdapter extends BaseAdapter {
	/**
	 * Owned by the adapter: the constructor and setData copy the given entries into it instead of
	 * keeping the caller's list.
	 */
	private ArrayList<AppInfo> mDataList = new ArrayList<AppInfo>();
	private Context mContext;

	public FavoriteAdapter(Context context, ArrayList<AppInfo> dataset) {
		mContext = context;
		mDataList.clear();
		mDataList.addAll(dataset);
	}

	public void setData(ArrayList<AppInfo> data) {
		mDataList.clear();
		mDataList.addAll(data);
	}

	/**
	 * Returns null instead of throwing for a position out of range; the activity's click handler
	 * relies on this.
	 */
	public Object getItem(int position) {
		if (position >= 0 && position < mDataList.size()) {
			return mDataList.get(position);
		} else {
			return null;
		}
	}

	public void clear() {
		mDataList.clear();
	}

	/**
	 * Appends after the existing rows in order; the grid is redrawn only when refresh is true, and
	 * setData and clear never notify it.
	 */
	public void addItems(ArrayList<AppInfo> pageInfos, boolean refresh) {
		mDataList.addAll(pageInfos);
		if (refresh)
			this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (mDataList != null && mDataList.size() > 0) {
			return mDataList.size();
		} else {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the id passed to click listeners does not identify the row.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.li_school_detial, parent, false);
		}
		// The height is reset on every bind, including for recycled views, so every cell gets the
		// value_297 dimension; this cast expects the parent to have given AbsListView layout
		// params.
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView
				.getLayoutParams();
		params.height = mContext.getResources().getDimensionPixelSize(
				R.dimen.value_297);
		convertView.setLayoutParams(params);

		TextView mTitle = (TextView) convertView.findViewById(R.id.tv_title);
		TextView mContent = (TextView) convertView
				.findViewById(R.id.tv_content);
		TextView mDate = (TextView) convertView.findViewById(R.id.tv_date);
		
		if (mDataList != null && mDataList.size() > 0) {
			// The name goes into the title view, and the AppInfo title goes into the content view.
			mTitle.setText(mDataList.get(position).getName());
			mContent.setText(mDataList.get(position).getTitle());
			mDate.setText(mDataList.get(position).getDateline());
		}
		// The position is stored as the tag on every bind, replacing any tag left by an earlier
		// use of a recycled view.
		convertView.setTag(position);
		return convertView;
	}
}
