package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;

import java.util.List;

/**
 * The category tabs under a thread list. The tab at the current position (setCurId) has the
 * highlighted background, the others the plain one.
 */
public class TvThreadFooterGridAdapter extends BaseAdapter {

	private List<AppInfo> appList;
	private LayoutInflater inflater;
	private int curId = 0;

	public TvThreadFooterGridAdapter(Context context, List<AppInfo> apps) {
		this.inflater = LayoutInflater.from(context);
		this.appList = apps;
	}

	public int getCurId() {
		return curId;
	}

	public void setCurId(int position) {
		this.curId = position;
	}

	@Override
	public int getCount() {
		return appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.item_tv_thread_footer_grid, parent, false);
		}
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		title.setText(appList.get(position).title);
		title.setBackgroundResource(position == curId ? R.drawable.buttonshap_list_footer
				: R.drawable.buttonshap_list_footer_empty);
		return view;
	}
}
