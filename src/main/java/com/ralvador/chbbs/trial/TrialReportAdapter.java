/*
 * Backs the report grid by holding a list of TrialReportInfo. It inflates the item layout for new
 * cells and reuses recycled ones through ItemViewHolder. Cover and avatar sizes are read once from
 * dimension resources in the constructor. The activity appends pages with addData and empties the
 * list with clear.
 */
package com.ralvador.chbbs.trial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.x.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

import reco.frame.tv.view.TvImageView;

public class TrialReportAdapter extends BaseAdapter {
	private Context mCon = null;
	private List<TrialReportInfo> mDataArray = new ArrayList<TrialReportInfo>();
	
	private int itemWidth = 0;
	private int itemHeight = 0;	
	private int headWidth = 0;
	private int headHeight = 0;
		
	/**
	 * Keeps the given list itself as its backing store, so later additions go into that same list.
	 * With a null context all sizes stay 0.
	 */
	public TrialReportAdapter(Context con, List<TrialReportInfo> list) {
		mCon = con;
		mDataArray = list;
		if(con != null){
			itemWidth = con.getResources().getDimensionPixelSize(R.dimen.value_540);
			itemHeight = con.getResources().getDimensionPixelSize(R.dimen.value_324);
			headWidth = con.getResources().getDimensionPixelSize(R.dimen.value_99);
			headHeight = con.getResources().getDimensionPixelSize(R.dimen.value_99);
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
		// The item id is the report's own id rather than its position.
		return mDataArray.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder viewHolder = null;
		// New cells are inflated and their child views cached in a holder stored as the tag;
		// recycled cells take the holder back from the tag.
		if (convertView == null) {//convertView为空
			convertView = LayoutInflater.from(mCon).inflate(R.layout.li_trial_report, parent, false);
			viewHolder = new ItemViewHolder();
			viewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
			viewHolder.mCover = (TvImageView) convertView.findViewById(R.id.cover);
			viewHolder.mHeadLogo = (CircularImage) convertView.findViewById(R.id.head_logo);
			viewHolder.mName = (TextView) convertView.findViewById(R.id.name);
			viewHolder.mTimeLine = (TextView) convertView.findViewById(R.id.time_line);
			convertView.setTag(viewHolder);
		} else {//convertView不为空
			viewHolder = (ItemViewHolder)convertView.getTag();
		}
		viewHolder.mTitle.setText(mDataArray.get(position).getTitle());
		
		//配置封面
		viewHolder.mCover.configImageWH(itemWidth, itemHeight);
		viewHolder.mCover.configImageUrl(mDataArray.get(position).getImageUrl());
		
		// The avatar is set up only when a URL is present.
		if ((mDataArray.get(position).getHeadLogo() != null) && !mDataArray.get(position).getHeadLogo().isEmpty()) {
			viewHolder.mHeadLogo.configImageWH(headWidth, headHeight);
			viewHolder.mHeadLogo.configImageUrl(mDataArray.get(position).getHeadLogo(), R.drawable.icon_storm);
		}
		// A missing or empty name clears the text, so a recycled cell does not show the previous
		// name.
		if (mDataArray.get(position).getName() != null && !mDataArray.get(position).getName().isEmpty()) {
			viewHolder.mName.setText(mDataArray.get(position).getName());
		} else {
			viewHolder.mName.setText("");
		}
		viewHolder.mTimeLine.setText(mDataArray.get(position).getTimeLine());
		
		return convertView;
	}
	
	public void addData(List<TrialReportInfo> datas) {
		// A null or empty page changes nothing and triggers no refresh.
		if (datas == null || datas.size() == 0) {
			return;
		}
		mDataArray.addAll(datas);
		notifyDataSetChanged();
	}
	
	/**
	 * With isUpdate false the list is emptied without notifying the grid.
	 */
	public void clear(boolean isUpdate) {
		mDataArray.clear();
		if (isUpdate) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends the page and notifies the grid only when isUpdate is true.
	 */
	public void addItems(ArrayList<TrialReportInfo> pageInfos, boolean isUpdate){
		mDataArray.addAll(pageInfos);
		if (isUpdate) {
			notifyDataSetChanged();
		}
	}
	
	class ItemViewHolder {  
		public TextView  mTitle;  
		public TvImageView mCover;
		public CircularImage  mHeadLogo;
		public TextView  mName;
		public TextView  mTimeLine;
	}
}
