/*
 * Binds goods items to grid cells showing title, cover, price, discount, stock and sold count. It
 * keeps the list it is given instead of copying it, so addData and addItems grow the caller's
 * list. View holders stored as view tags let recycled cells skip the view lookups.
 */
package com.ralvador.chbbs.pointsclub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvador.chbbs.R;

import java.util.ArrayList;
import java.util.List;

import reco.frame.tv.view.TvImageView;

public class PointsClubItemAdapter extends BaseAdapter {

	private Context mCon = null;
	private List<PointsItemInfo> mDataArray = null;
	private int itemWidth = 0;
	private int itemHeight = 0;
	
	public PointsClubItemAdapter(Context con, List<PointsItemInfo> list){
		mCon = con;
		mDataArray = list;
		if(con!=null){
			// One dimension sets both width and height, so covers are square; without a context
			// both stay 0.
			itemWidth = con.getResources().getDimensionPixelSize(R.dimen.value_432);
			itemHeight  = con.getResources().getDimensionPixelSize(R.dimen.value_432);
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
		// The row id is the goods id.
		return mDataArray.get(position ).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View                rootView   = null;
		ItemViewHolder      viewHolder = null;
		// Only new cells inflate and look up views; recycled cells get their holder back from the
		// tag.
		if (convertView == null) {// 初始化
			rootView = LayoutInflater.from(mCon).inflate(R.layout.points_club_item, parent, false);
			viewHolder    = new ItemViewHolder();
			viewHolder.mTitle    =(TextView)   rootView.findViewById(R.id.title);
			viewHolder.mCover    =(TvImageView)rootView.findViewById(R.id.coverImg);
			viewHolder.mPrice    =(TextView)   rootView.findViewById(R.id.price);
			viewHolder.mDiscount =(TextView)   rootView.findViewById(R.id.discount);
			viewHolder.mStock    =(TextView)   rootView.findViewById(R.id.stock);
			viewHolder.mSold     =(TextView)   rootView.findViewById(R.id.sold);
			rootView.setTag(viewHolder);
		} else {
			rootView    = convertView;
			viewHolder  = (ItemViewHolder) rootView.getTag();
		}
		//赋值图片和标题
		viewHolder.mTitle.setText(mDataArray.get(position).getName());
		// Size is set before the URL on every bind, because a recycled cover may be showing
		// another item.
		viewHolder.mCover.configImageWH(itemWidth, itemHeight);
		viewHolder.mCover.configImageUrl(mDataArray.get(position).getPic());
		viewHolder.mDiscount.setText(mDataArray.get(position).getDiscount()+"");
		viewHolder.mPrice.setText(mDataArray.get(position).getPrice()+"");
		viewHolder.mSold.setText(mDataArray.get(position).getSold()+"");
		viewHolder.mStock.setText(mDataArray.get(position).getStock()+"");
		return rootView;
	}
	


	class ItemViewHolder {
		public TextView      mTitle;
		public TvImageView   mCover;
		public TextView      mPrice;
		public TextView      mDiscount;
		public TextView      mStock;
		public TextView      mSold;
	}
	
	/**
	 * Null or empty pages are ignored and cause no redraw.
	 */
	public void addData(List<PointsItemInfo> list){
		if(list != null && list.size()!=0)
		{
			mDataArray.addAll(list);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Sends no change notice; the caller must notify, as switchType does.
	 */
	public void clear(){
		this.mDataArray.clear();
	}
	
	
	
	/**
	 * With refresh false, the caller can add several pages and notify once.
	 */
	public void addItems(ArrayList<PointsItemInfo> pageInfos, boolean refresh) {
		mDataArray.addAll(pageInfos);
		if(refresh){
			notifyDataSetChanged();
		}
	}

}
