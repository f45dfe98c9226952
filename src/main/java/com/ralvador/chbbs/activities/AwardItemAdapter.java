/*
 * Builds the rows of the award announcement list. Each row shows a title, a type and a winner line
 * that joins each name and award with a blank string and puts a separator string between pairs;
 * names are colored orange and the rest white. The same styled text goes into both a small and a
 * big text view. Every newly inflated row is recorded so clearFlag can switch all rows back to the
 * small view, which the activity calls before showing the big view on the chosen row. The data
 * lives in the adapter's own list, which addData, addItems, deleteItem and clear change.
 */
package com.ralvador.chbbs.activities;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvador.chbbs.R;

import java.util.ArrayList;

public class AwardItemAdapter extends BaseAdapter {
	private Context mCon = null;
	private ArrayList<Award_Item> mDataArray = new ArrayList<Award_Item>();
	/**
	 * Grows by one for each inflated row and never shrinks; recycled views are not added again, so
	 * it holds each distinct row view once.
	 */
	private ArrayList<View> mAdapterViews=new ArrayList<View>();//控制获奖名单大小字体显示用
	
	/**
	 * Copies the list's elements into the adapter's own list; a null list gives an empty adapter.
	 */
	public AwardItemAdapter(Context con, ArrayList<Award_Item> list) {
		mAdapterViews.clear();
		mCon = con;
		mDataArray.clear();
		if (list != null)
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
		// The id is the position, so ids shift when deleteItem removes an earlier row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater itemInflater = LayoutInflater.from(mCon);
			convertView = itemInflater.inflate(R.layout.li_award,
					parent, false);
			viewHolder = new ItemViewHolder();
			viewHolder.mTitle = (TextView) convertView
					.findViewById(R.id.title);
			viewHolder.mType = (TextView) convertView
					.findViewById(R.id.type);
			viewHolder.mSmallContent = (TextView) convertView
					.findViewById(R.id.small_content);
			viewHolder.mBigContent = (TextView) convertView
					.findViewById(R.id.big_content);
			convertView.setTag(viewHolder);
			// Records the new row so clearFlag can later reset its small and big views.
			mAdapterViews.add(convertView);
		} else {
			viewHolder = (ItemViewHolder) convertView.getTag();
		}

		//设置获奖信息
		String mStrNames=null;
		ArrayList<Award_Couple> awardinfoList=mDataArray.get(position).getInfoList();
		mStrNames=new String("");
		String blank=mCon.getString(R.string.ch_blank);
		String separator=mCon.getString(R.string.ch_seperator);
		//获奖名单显示（大小）
		if(awardinfoList!=null&&awardinfoList.size()>0){
			int i=0;
			// Every pair except the last gets a trailing separator. For example, A/x and B/y
			// become "A"+blank+"x"+separator+"B"+blank+"y".
			for(i=0;i<awardinfoList.size()-1;i++){
				mStrNames+=awardinfoList.get(i).getName();
				mStrNames+=blank;
				mStrNames+=awardinfoList.get(i).getAward();
				mStrNames+=separator;
			}
			mStrNames+=awardinfoList.get(awardinfoList.size()-1).getName();
			mStrNames+=blank;
			mStrNames+=awardinfoList.get(awardinfoList.size()-1).getAward();
		}
		
		
		// The span offsets below recompute the layout of the text built above, so both loops must
		// keep the same order and lengths or the colors shift. Example: name "AB", blank of length
		// 1, award "xyz", separator of length 1 gives an orange span 0–2, then a white span 2–7,
		// and the next name starts at 7.
		SpannableStringBuilder style=new SpannableStringBuilder(mStrNames);
		int start=0;
		if(awardinfoList!=null&&awardinfoList.size()>0){
			int i=0;
			int end=0;
			for(i=0;i<awardinfoList.size()-1;i++){
				end=start+awardinfoList.get(i).getName().length();//名字
				ForegroundColorSpan orangeSpan=new ForegroundColorSpan(android.graphics.Color.rgb(240, 139, 25));
				style.setSpan(orangeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				style.setSpan(orangeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				start=end;//更新起点，能够上一次的终点为开始，并且其他地方参考
				
				// The white span covers the blank, the award and the separator that follow the
				// name.
				end=start+awardinfoList.get(i).getAward().length()+blank.length()+separator.length();//空格+奖品+逗号
				style.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				start=end;
			}

			end=start+awardinfoList.get(awardinfoList.size()-1).getName().length();//名字
			// The last spans use EXCLUSIVE_INCLUSIVE, so text appended at their end would take
			// their color.
			style.setSpan(new ForegroundColorSpan(android.graphics.Color.rgb(240, 139, 25)), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			start=end;//更新起点，能够上一次的终点为开始，并且其他地方参考
			
			// The last pair has no separator, so this end equals the full text length.
			end=start+awardinfoList.get(awardinfoList.size()-1).getAward().length()+blank.length();//空格+奖品
			style.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			
			// Both views get identical text; only their visibility, set by clearFlag and the
			// activity, decides which one shows.
			viewHolder.mSmallContent.setText(style);
			viewHolder.mBigContent.setText(style);
		} else {
			// no winners: a recycled row must not keep the previous item's names
			viewHolder.mSmallContent.setText("");
			viewHolder.mBigContent.setText("");
		}
		viewHolder.mTitle.setText(mDataArray.get(position).getTitle());
		viewHolder.mType.setText(mDataArray.get(position).getType());

		return convertView;
	}

	class ItemViewHolder {
		public TextView mTitle;// 标题
		
		public TextView mType;// 类型
		public TextView mSmallContent;//小字体
		public TextView mBigContent;//大字体


	}

	// 数据更新
	public void addData(ArrayList<Award_Item> list) {
		// Ignores null or empty input; otherwise it appends and redraws.
		if (list == null || list.size() == 0)
			return;
		mDataArray.addAll(list);
		notifyDataSetChanged();
	}

	// 清空数据项
	public void clear() {
		// Does not notify, so the list redraws only after a later notifyDataSetChanged.
		mDataArray.clear();
	}

	// 添加数据项
	public void addItems(ArrayList<Award_Item> pageInfos, boolean refresh) {
		// pageInfos must not be null, unlike in addData; with refresh false, the redraw waits for
		// a later notify.
		mDataArray.addAll(pageInfos);
		if (refresh) {
			notifyDataSetChanged();
		}
	}
	
	//恢复所有条目为小字体显示
	public void clearFlag(){
		// Shows the small text and hides the big text on every row view recorded so far.
		for(int i=0;i<mAdapterViews.size();i++){
			if(mAdapterViews.get(i)!=null&&mAdapterViews.get(i).findViewById(R.id.small_content)!=null){
				mAdapterViews.get(i).findViewById(R.id.small_content).setVisibility(View.VISIBLE);
			}
			if(mAdapterViews.get(i).findViewById(R.id.big_content)!=null){
				mAdapterViews.get(i).findViewById(R.id.big_content).setVisibility(View.GONE);
			}
		}
	}
	
	public void deleteItem(int delPos,boolean refresh) {
		// An out-of-range position is ignored silently.
		if (delPos >= 0 && delPos < mDataArray.size()) {
	         mDataArray.remove(delPos);
		  if (refresh) {
		        notifyDataSetChanged();
		     }
		}
	   }
}
