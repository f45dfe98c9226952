/*
 * Binds AppInfo entries to horizontal cards in a RecyclerView, and reports clicks and binds back
 * to the screen that owns it. Both constructors copy the given list and append a history tile,
 * marked by id -1 and an image resource. addItems inserts each new page just before the last
 * entry, so that tile stays at the end. Each ViewHolder forwards clicks, with its position, to the
 * listener that was set when the holder was created, and an optional OnBindListener is told about
 * every bound view.
 */
package com.ralvador.chbbs.activities;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.RecyclerViewItemClickListener;
import com.ralvador.chbbs.entity.AppInfo;

import java.util.ArrayList;

import reco.frame.tv.view.TvImageView;

public class ActivitiesItemAdapter extends RecyclerView.Adapter<ActivitiesItemAdapter.ViewHolder> {
	private ArrayList<AppInfo> mDataList = new ArrayList<AppInfo>();
	private Context mContext;
	private RecyclerViewItemClickListener mItemClickListener;
	private View.OnFocusChangeListener mOnFocusChangeListener = null;
	private int itemWidth = 0;
	private int itemHeight = 0;
	/**
	 * The first view ever inflated; setFirstFocus requests focus on it.
	 */
	private View firstView = null;
	private OnBindListener onBindListener;
	private RecyclerView mRecyclerView = null;
	/**
	 * Layout override; when it is 0, as with the three-argument constructor, activities_item is
	 * inflated.
	 */
	private  int layoutId;
	/**
	 * Called after each card is bound, with its view and position; the owning screen uses it to
	 * focus the first card.
	 */
	public interface OnBindListener {
		void onBind(View view, int position);
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		public ViewHolder(View itemView, RecyclerViewItemClickListener listener) {
			super(itemView);

			mTitle = (TextView)itemView.findViewById(R.id.title);
			mCover = (TvImageView)itemView.findViewById(R.id.coverImg);
			mTimeline = (TextView)itemView.findViewById(R.id.timeline);
			mCount = (TextView)itemView.findViewById(R.id.count);
			mContent = (RelativeLayout)itemView.findViewById(R.id.content);
			mHistory = (ImageView)itemView.findViewById(R.id.historyImg);

			mListener = listener;
			itemView.setOnClickListener(this);
		}

		private RecyclerViewItemClickListener mListener;
		public TextView mTitle,mTimeline,mCount;
		public TvImageView mCover;
		public RelativeLayout mContent;
		public ImageView mHistory;
		public void setOnItemClickListener(RecyclerViewItemClickListener listener) {
			mListener = listener;
		}

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				// The position is taken from the holder at click time, not at bind time.
				mListener.onItemClick(v, getPosition());
			}
		}
	}

	public void setOnBindListener(OnBindListener onBindListener){
		this.onBindListener = onBindListener;
	}

	public ActivitiesItemAdapter(Context context, ArrayList<AppInfo> dataset, int layoutId,
			View.OnFocusChangeListener onFocusChangeListener, int page) {
		mContext = context;
		mDataList.clear();
		mDataList.addAll(dataset);
		this.layoutId = layoutId;
		mOnFocusChangeListener = onFocusChangeListener;
		AppInfo app = new AppInfo();
		app.id = -1;
		app.imageId = R.drawable.x_history;
		mDataList.add(app);
	}

    /**
     * Reads the card size from dimension resources; without a context, both values stay 0.
     */
    public ActivitiesItemAdapter(Context context, ArrayList<AppInfo> dataset, RecyclerView recyclerView) {
		mContext = context;
		mDataList.clear();
		mDataList.addAll(dataset);
		AppInfo app = new AppInfo();
		app.id = -1;
		app.imageId = R.drawable.x_history;
		mDataList.add(app);
		mRecyclerView = recyclerView;
		if(context != null) {
			itemWidth = context.getResources().getDimensionPixelSize(R.dimen.value_432);
			itemHeight = context.getResources().getDimensionPixelSize(R.dimen.value_423);
		}
	}

    @Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    	int res = R.layout.activities_item;
    	if(layoutId > 0) {
			res = layoutId;
		}
		View view = LayoutInflater.from(mContext).inflate(res,viewGroup,false);
		// The click listener is captured here, so setOnItemClickListener must be called before the
		// adapter creates its first holder.
		ViewHolder vh=new ViewHolder(view,mItemClickListener);
		if(firstView == null){
			firstView = view;
		}
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int i) {
		viewHolder.mTitle.setText(mDataList.get(i).title);
		// The history tile shows only its image; every other card hides that image and shows
		// cover, date and count.
		if(mDataList.get(i).id == -1) {
			viewHolder.mHistory.setImageResource(mDataList.get(i).imageId);
			viewHolder.mHistory.setVisibility(View.VISIBLE);
			viewHolder.mContent.setVisibility(View.GONE);
		}else {
			viewHolder.mHistory.setVisibility(View.GONE);
			viewHolder.mContent.setVisibility(View.VISIBLE);

			// The cover size is set before the image URL is given to the view.
			viewHolder.mCover.configImageWH(itemWidth,itemHeight);
			viewHolder.mCover.configImageUrl(mRecyclerView, mDataList.get(i).imageUrl);
			viewHolder.mTimeline.setText(mDataList.get(i).dateline);
			int num = 0;
			try {
				num = Integer.parseInt(mDataList.get(i).name);
			}catch (Exception e){
				// not a number: keep 0
			}
			viewHolder.mCount.setText(mContext.getString(R.string.activity_people_count, num));
		}

		// Views are recycled between positions, so the tag, focus listener and focusability are
		// set again on every bind.
		viewHolder.itemView.setTag(i);
		if (null != mOnFocusChangeListener) {
			viewHolder.itemView.setOnFocusChangeListener(mOnFocusChangeListener);
		}
		viewHolder.itemView.setFocusable(true);

		// Called last, after the view is fully bound, so a listener that focuses it sees the final
		// content.
		if (onBindListener != null) {
			onBindListener.onBind(viewHolder.itemView, i);
		}
	}

	@Override
	public int getItemCount() {
		return mDataList.size();
	}
	
	/**
	 * Replaces the whole list, history tile included, without notifying the RecyclerView; the
	 * caller must notify.
	 */
	public void setData(ArrayList<AppInfo> data){
		mDataList.clear();
		mDataList.addAll(data);
	}

	public void setOnItemClickListener(RecyclerViewItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Returns null outside 0..size-1 instead of throwing.
	 */
	public AppInfo getItem(int position) {
		AppInfo app = null;
		if(position >= 0 && position < mDataList.size()) {
			app = mDataList.get(position);
		}
		return app;
	}

	/**
	 * Also removes the history tile and does not notify; the caller redraws.
	 */
	public void clear() {
		mDataList.clear();
	}

	/**
	 * Inserts before the last entry. For example, with 12 entries plus the tile (size 13), a page
	 * of 12 goes to positions 12..23 and the tile moves to 24. An empty list inserts at 0, and a
	 * null or empty page is ignored.
	 */
	public void addItems(ArrayList<AppInfo> pageInfos, boolean isPageAdd) {
		if(pageInfos != null && pageInfos.size() > 0) {
			int position = mDataList.size();
			if(position > 0) {
				position = position - 1;
			}else {
				position = 0;
			}
			mDataList.addAll(position, pageInfos);
			// isPageAdd decides whether the insertion is announced to the RecyclerView here.
			if(isPageAdd) {
				notifyItemRangeInserted(position, pageInfos.size());	
			}
		}
	}
	
	public void setFirstFocus(){
		if(firstView!=null){
			firstView.requestFocus();
		}
	}
}
