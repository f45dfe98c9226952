/*
 * Backs a RecyclerView with a list of AppInfo items, inflating one layout per item and filling its
 * title text and a TvImageView loaded from the item's image URL. Items are added to the adapter's
 * own list at construction, then grown with addItems or replaced with setData. Each ViewHolder
 * passes clicks to the RecyclerViewItemClickListener set on the adapter. An optional
 * OnBindListener hears about every bind, and FocusActivity uses it to focus the first item.
 */
package com.ralvador.chbbs.focus;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.RecyclerViewItemClickListener;
import com.ralvador.chbbs.entity.AppInfo;

import java.util.ArrayList;

import reco.frame.tv.view.TvImageView;

public class FocusItemAdapter extends RecyclerView.Adapter<FocusItemAdapter.ViewHolder> {
	private ArrayList<AppInfo> mDataList = new ArrayList<AppInfo>();
	private Context mContext; 
	private RecyclerViewItemClickListener mItemClickListener;
	private OnBindListener onBindListener;
	private RecyclerView mRecyclerView = null;
	private int itemHeight = 0;
	private int itemWidth = 0;	
	private int id; 
	private View.OnFocusChangeListener mOnFocusChangeListener;

	/**
	 * This form leaves mRecyclerView null and the image width and height at 0.
	 */
	public FocusItemAdapter(Context context, ArrayList<AppInfo> dataset , int id,
			View.OnFocusChangeListener onFocusChangeListener,int page) {
		super();
		this.mContext = context;
        this.mDataList.clear();
        this.mDataList.addAll(dataset);
        this.id = id;
        this.mOnFocusChangeListener=onFocusChangeListener;
	}    

	/**
	 * Form used by FocusActivity: width and height both come from value_420, and no custom layout
	 * or focus listener is set.
	 */
	public FocusItemAdapter(Context context, ArrayList<AppInfo> dataset, RecyclerView recyclerView) {
		super();
		this.mContext = context;
		this.mRecyclerView = recyclerView;
        this.mDataList.clear();
        this.mDataList.addAll(dataset);
        
        if (context != null) {
            itemWidth = context.getResources().getDimensionPixelSize(R.dimen.value_420);

            itemHeight = context.getResources().getDimensionPixelSize(R.dimen.value_420);
        }	
	}
	
	public void setOnBindListener(OnBindListener onBindListener) {
        this.onBindListener = onBindListener;
    }
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        int layoutId = R.layout.focus_item;
        // A positive id from the first constructor replaces the default focus_item layout.
        if (id>0){
        	layoutId = id;
        }
        View view = LayoutInflater.from(mContext).inflate(layoutId, viewGroup, false);
        // The holder keeps the click listener present at creation, so setOnItemClickListener has
        // to be called before the adapter is attached.
        ViewHolder holder = new ViewHolder(view,mItemClickListener);
        return holder;
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		public TextView mTextView;
		public TvImageView mImageView;
		private RecyclerViewItemClickListener mListener;

		public ViewHolder(View itemView,
				RecyclerViewItemClickListener listener) {
			super(itemView);
			mTextView = (TextView) itemView.findViewById(R.id.textView);
			mImageView = (TvImageView) itemView.findViewById(R.id.focusImage);
			mListener = listener;
			itemView.setOnClickListener(this);

		}

		/**
		 * 设置item监听器
		 * 
		 * @param listener
		 */
		public void setOnItemClickListener(RecyclerViewItemClickListener listener) {
			mListener = listener;
		}

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onItemClick(v, getPosition());
			}

		}
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int i) {
		viewHolder.mTextView.setText(mDataList.get(i).title);
        viewHolder.mImageView.configImageWH(itemWidth, itemHeight);
        viewHolder.mImageView.configImageUrl(mRecyclerView, mDataList.get(i).imageUrl);
        // The tag carries the bound position; a null focus listener clears any earlier one on a
        // recycled view.
        viewHolder.itemView.setTag(i);
        viewHolder.itemView.setOnFocusChangeListener(this.mOnFocusChangeListener);
		viewHolder.itemView.setFocusable(true);
        if (onBindListener != null) {
            onBindListener.onBind(viewHolder.itemView, i);
        }
	}

	@Override
	public int getItemCount() {
		return mDataList.size();
	}
	
	/**
	 * Replaces the contents without notifying the RecyclerView, so the caller has to call a notify
	 * method.
	 */
	public void setData(ArrayList<AppInfo> ds) {
        mDataList.clear();
        mDataList.addAll(ds);
    }    
	
	/**
	 * 设置item监听
	 * @param listener
	 */
	public void setOnItemClickListener(RecyclerViewItemClickListener listener) {
		mItemClickListener = listener;
	}	
	
	/**
	 * Returns null for an out-of-range position instead of throwing.
	 */
	public AppInfo getItem(int position) {
		AppInfo app = null;
		if (position >= 0 && position < mDataList.size()) {
			app = mDataList.get(position);
		}
		return app;
	}
	
	public void addItems(ArrayList<AppInfo> pageInfos, boolean notify) {
		mDataList.addAll(pageInfos);
		
		if (notify) {
			this.notifyDataSetChanged();
		}
	}

	public interface OnBindListener {
		public void onBind(View view, int position);
	}	
}
