/*
 * Builds grid cells for trial products, each with a title, a cover image and a corner flag for the
 * product's status. An item with a negative id is drawn as a "more" tile showing only its icon.
 * One constructor copies a whole list and reads the cell size from a dimension. The other copies a
 * window of a list and can append a placeholder with id -1. isWide picks the wide or narrow layout
 * and focus background. setData, addData, addItems and clear change the backing list.
 */
package com.ralvador.chbbs.trial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvador.chbbs.R;

import java.util.ArrayList;
import java.util.List;

import reco.frame.tv.view.TvImageView;

public class TrialProductAdapter extends BaseAdapter {

	private Context mCon = null;
	private List<TrialProductInfo> mDataArray = new ArrayList<TrialProductInfo>();

	private boolean isWide = false;

	/**
	 * Set by the windowed constructor. When true, one placeholder item is appended after the
	 * window.
	 */
	private boolean hasMore = false;
	/**
	 * Only the first constructor fills these. getView passes itemHeight for both width and height.
	 */
	private int itemWidth = 0;
	private int itemHeight = 0;

	public TrialProductAdapter(Context con, List<TrialProductInfo> list) {
		this.mCon = con;
		mDataArray.clear();
		if (list != null) {
			mDataArray.addAll(list);
		}

		if (con != null) {
			itemWidth = con.getResources().getDimensionPixelSize(
					R.dimen.value_450);
			itemHeight = con.getResources().getDimensionPixelSize(
					R.dimen.value_450);
		}
	}

	public TrialProductAdapter(Context con, List<TrialProductInfo> list,
			int start, int size, boolean moreFlag) {
		this.mCon = con;
		mDataArray.clear();
		// Example: with a 10-item list, start 8 and size 4 copy items 8 and 9. A start outside the
		// list copies nothing.
		if (start >= 0 && start < list.size()) {
			for (int i = start; (i < (start + size)) && (i < list.size()); i++) {
				mDataArray.add(list.get(i));
			}
		}

		this.hasMore = moreFlag;
		if (hasMore) {
			TrialProductInfo moreInfo = new TrialProductInfo();
			moreInfo.setId(-1);
			mDataArray.add(moreInfo);
		}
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
		// Returns the product id, which is -1 for the "more" placeholder.
		return mDataArray.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder viewHolder;

		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(mCon);
			// isWide is read only when a cell is inflated. A recycled convertView keeps the layout
			// it was created with.
			if (isWide) {
				convertView = inflater.inflate(R.layout.li_trial_product_wide,
						parent, false);
			} else {
				convertView = inflater.inflate(R.layout.li_trial_product,
						parent, false);
			}

			viewHolder = new ItemViewHolder();
			viewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
			viewHolder.mCover = (TvImageView) convertView
					.findViewById(R.id.cover);
			viewHolder.mType = (ImageView) convertView
					.findViewById(R.id.corner_flag);
			viewHolder.mMore = (ImageView) convertView.findViewById(R.id.more);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ItemViewHolder) convertView.getTag();
		}

		// Replaced on every bind. isWide is read when focus changes, so the background follows the
		// current flag.
		convertView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {

					if (isWide) {
						v.setBackgroundResource(R.drawable.trial_wide_item_selector);
					} else {
						v.setBackgroundResource(R.drawable.trial_narrow_item_selector);
					}
				} else {
					v.setBackgroundResource(R.color.transparent);
				}
			}
		});

		if (mDataArray.get(position).getId() < 0) { // 更多
			// Title, cover and flag are not touched here, so a recycled cell keeps the previous
			// item's content beside the icon.
			viewHolder.mMore.setVisibility(View.VISIBLE);

		} else {
			viewHolder.mMore.setVisibility(View.GONE);
			viewHolder.mTitle.setText(mDataArray.get(position).getTitle());
			viewHolder.mCover.configImageWH(itemHeight, itemHeight);

			viewHolder.mCover.configImageUrl(mDataArray.get(position)
					.getImageUrl());

			// A null type leaves whatever flag image the view already had.
			if (mDataArray.get(position).getType() != null) {
				switch (mDataArray.get(position).getType()) {
				case COMING:
					viewHolder.mType
							.setImageResource(R.drawable.corner_flag_coming);
					break;
				case APPLYING:
					viewHolder.mType
							.setImageResource(R.drawable.corner_flag_applying);
					break;
				case FINISHED:
					viewHolder.mType
							.setImageResource(R.drawable.corner_flag_finished);
					break;
				default:
					viewHolder.mType
							.setImageResource(R.drawable.corner_flag_applying);
					break;
				}
			}
		}

		return convertView;
	}

	public void setData(List<TrialProductInfo> list, boolean notifyFlag) {
		mDataArray.clear();
		// A null or empty list leaves the adapter empty.
		if (list != null && list.size() != 0) {
			mDataArray.addAll(list);
		}
		if (notifyFlag) {
			notifyDataSetChanged();
		}
	}

	public void addData(List<TrialProductInfo> list) {
		if (list != null) {
			// A null or empty list changes nothing and sends no notification.
			if (list.size() == 0) {
				return;
			}
			mDataArray.addAll(list);
			notifyDataSetChanged();
		}
	}

	class ItemViewHolder {
		public TvImageView mCover;
		public TextView mTitle;
		public ImageView mType;
		public ImageView mMore;
	}

	public void clear(boolean notifyFlag) {
		mDataArray.clear();
		if (notifyFlag) {
			this.notifyDataSetChanged();
		}
	}

	public void addItems(ArrayList<TrialProductInfo> pageInfos,
			boolean notifyFlag) {
		// Appends without a null check. Views refresh only when notifyFlag is true.
		mDataArray.addAll(pageInfos);
		if (notifyFlag) {
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Does not notify. Cells already inflated keep their old layout.
	 */
	public void setIsWide(boolean isWide) {
		this.isWide = isWide;
	}
}
