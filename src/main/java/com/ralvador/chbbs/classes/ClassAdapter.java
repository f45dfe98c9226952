/*
 * Shows one of two item lists in grid cells built from the classes_item layout: AppInfo records or
 * ClassesItemInfo records. Constructors and setData fill one list, and addItems appends to it.
 * getCount and getView use the AppInfo list whenever it holds items and fall back to the other
 * list otherwise. getItem checks each list's range in that same order. Only addItems can notify
 * the attached view (when refresh is true); setData and clear leave that to the caller.
 */
package com.ralvador.chbbs.classes;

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
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class ClassAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<AppInfo> mDataList = new ArrayList<AppInfo>();
	private ArrayList<ClassesItemInfo> mClassInfoList=new ArrayList<ClassesItemInfo>();
	
	public ClassAdapter(Context context,
						ArrayList<AppInfo> dataset,
						int column) {
		mContext = context;
		mDataList.clear();
		mDataList.addAll(dataset);
	}
	public ClassAdapter(Context context,
			ArrayList<AppInfo> dataset, int columnWidth,View.OnFocusChangeListener listener,
			int horSpacing) {
		mContext = context;
		mDataList.clear();
		mDataList.addAll(dataset);
	}
	public ClassAdapter(Context context, List<ClassesItemInfo> dataset) {
		mContext = context;
		mClassInfoList.clear();
		mClassInfoList.addAll(dataset);
	}
	
	public ClassAdapter(Context context, List<ClassesItemInfo> dataset, int columnWidth,
			View.OnFocusChangeListener listener, int horSpacing) {
		mContext = context;
		mClassInfoList.clear();
		mClassInfoList.addAll(dataset);
	}

	public void setData(ArrayList<AppInfo> data){
		mDataList.clear();
		mDataList.addAll(data);
	}
	
	public void setData(List<ClassesItemInfo> data){
		mClassInfoList.clear();
		mClassInfoList.addAll(data);
	}
	
	/**
	 * Returns the AppInfo entry if the position is in that list's range, otherwise the
	 * ClassesItemInfo entry if it is in that range. Any other position yields null. For example,
	 * position 5 with three items gives null, which ClassesListActivity shows as an "Error" toast.
	 */
	@Override
	public Object getItem(int position) {
		if(position >= 0 && position < mDataList.size()){
			return mDataList.get(position);
		}else if(position >= 0 && position < mClassInfoList.size()){
			return mClassInfoList.get(position);
		}
		return null;
	}
	
	/**
	 * Empties both lists, so the adapter can switch between item kinds, but it does not call
	 * notifyDataSetChanged.
	 */
	public void clear(){
		mDataList.clear();
		mClassInfoList.clear();
	}

	public void addItems(ArrayList<AppInfo> pageInfos, boolean refresh) {
		mDataList.addAll(pageInfos);
		if (refresh) {
			notifyDataSetChanged();
		}

	}
	public void addItems(List<ClassesItemInfo> pageInfos, boolean refresh) {
		mClassInfoList.addAll(pageInfos);
		if (refresh) {
			notifyDataSetChanged();
		}

	}

	/**
	 * A non-empty AppInfo list wins. With no AppInfo items and 12 class items the count is 12, and
	 * with both lists empty it is 0.
	 */
	@Override
	public int getCount() {
		if (mDataList != null && mDataList.size() > 0)
			return mDataList.size();
		else if(mClassInfoList!=null && mClassInfoList.size()>0)
			return mClassInfoList.size();
		else
			return 0;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers identify items by position or by the tag set in
		// getView.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled cell is reused as is. A new one is inflated against the parent without
		// attaching, so its layout params come from the parent AbsListView, which the cast below
		// relies on.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext)
					.inflate(R.layout.classes_item, parent,false);
		}
		TextView mTitle = (TextView) convertView.findViewById(R.id.tv_title);
		TextView mContent=(TextView) convertView.findViewById(R.id.tv_content);
		AbsListView.LayoutParams param=(AbsListView.LayoutParams) convertView.getLayoutParams();
		// Every cell gets the same fixed height from the value_297 dimension, whatever its text
		// length.
		param.height=mContext.getResources().getDimensionPixelSize(R.dimen.value_297);
		convertView.setLayoutParams(param);
		// Any exception while filling the text is caught and ignored, so the cell keeps whatever
		// text it already had.
		try {
			// AppInfo mode puts the dateline in the title view and the HTML-unescaped title in the
			// content view. Null or empty titles become "".
			if(mDataList != null && mDataList.size() > 0) {
				mTitle.setText(mDataList.get(position).dateline);
				
				String title=mDataList.get(position).title;
				if (title!=null&&!title.isEmpty()) {
					title=StringEscapeUtils.unescapeHtml(title);
				}else{
					title="";
				}
				mContent.setText(title);
			}else{
				// ClassesItemInfo mode puts the unescaped title in the title view and the
				// unescaped summary in the content view, using "" for null or empty text.
				String title=mClassInfoList.get(position).getTitle();
				if (title!=null&&!title.isEmpty()) {
					title=StringEscapeUtils.unescapeHtml(title);
				}else{
					title="";
				}
				mTitle.setText(title);
				
				String summary=mClassInfoList.get(position).getSummary();
				if (summary!=null&&!summary.isEmpty()) {
					summary=StringEscapeUtils.unescapeHtml(summary);
				}else{
					summary="";
				}
				mContent.setText(StringEscapeUtils.unescapeHtml(summary));
			}
			
		} catch (Exception ex) {
		}
		// The tag holds the position this cell was last bound to.
		convertView.setTag(Integer.valueOf(position));
		
		return convertView;
	}
}
