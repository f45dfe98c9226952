/*
 * List adapter for a slide menu. It keeps the menu labels in nameList, renders each one as a
 * slide_menu_item row, and shows a background image on the selected row only. Each mutator changes
 * the labels or the selection state and then calls notifyDataSetChanged, so the attached list
 * redraws its rows.
 */
package reco.frame.tv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import reco.frame.tv.R;

public class SlideMenuAdapter extends BaseAdapter {
	private Context mContext;

	/**
	 * -1 matches no row position, so no row is highlighted until setSelectItem is called.
	 */
	private int mSelectPos = -1;

	private boolean mSelectFlag = true;
	
	public SlideMenuAdapter(Context context) {
		this.mContext = context;
	}

	ArrayList<String> nameList = new ArrayList<String>();
	@Override
	public int getCount() {
		return nameList.size();
	}

	@Override
	public Object getItem(final int index) {
		// Returns null for an empty list or an out-of-range index. For example, with three names,
		// index 3 or -1 gives null.
		return (nameList != null) ? (nameList.size() > 0) ? (index >= 0 && index < nameList
				.size()) ? nameList.get(index) : null
				: null
				: null;
	}

	@Override
	public long getItemId(final int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuViewHolder viewHolder = null;
		// A recycled row already holds its MenuViewHolder in its tag, so the findViewById lookups
		// run only for newly inflated rows.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.slide_menu_item, parent,
					false);
			viewHolder = new MenuViewHolder();
			viewHolder.tvMenuText = (TextView) convertView
					.findViewById(R.id.menu_item_txt);
			viewHolder.ivMenuBg = (ImageView) convertView
					.findViewById(R.id.menu_item_bg);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MenuViewHolder) convertView.getTag();
		}
		
		// Both conditions must hold, so with mSelectPos 2 and the flag false no row shows its
		// background. The else branch also hides a background left visible on a recycled row.
		if(mSelectPos == position && mSelectFlag){
			viewHolder.ivMenuBg.setVisibility(View.VISIBLE);
		}else {
			viewHolder.ivMenuBg.setVisibility(View.GONE);
		}
		
		viewHolder.tvMenuText.setText(nameList.get(position));
		return convertView;

	}

	public void setMenuItems(ArrayList<String> menuItemNames) {
		nameList.clear();
		// addAll copies the elements, so later changes to the caller's list do not reach the
		// adapter.
		nameList.addAll(menuItemNames);
		notifyDataSetChanged();
	}
	
	public void setMenuItems(String[] names){		
		nameList.clear();
		for (int i = 0; i < names.length; i++) {
			nameList.add(names[i]);
		}
		notifyDataSetChanged();
	}
	
	public void addMenuItem(String menuItemName){
		nameList.add(menuItemName);
		notifyDataSetChanged();
		
	}

	/**
	 * 当前选中项
	 * @param position
	 */
	public void setSelectItem(int position) {
		mSelectPos = position;
		this.notifyDataSetChanged();
	}
	
	/**
	 * 是否显示选中状态
	 * @param flag
	 */
	public void setSelectionFlag(boolean flag){
		this.mSelectFlag = flag;
		notifyDataSetChanged();
	}
	
	class MenuViewHolder {	
		public TextView tvMenuText;
		public ImageView ivMenuBg;

	}
}
