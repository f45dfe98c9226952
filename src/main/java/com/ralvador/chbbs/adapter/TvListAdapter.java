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
 * Rows of the TV list sample: the title of each item.
 */
public class TvListAdapter extends BaseAdapter {

	private List<AppInfo> appList;
	private LayoutInflater inflater;

	public TvListAdapter(Context context, List<AppInfo> apps) {
		this.inflater = LayoutInflater.from(context);
		this.appList = apps;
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
			view = inflater.inflate(R.layout.item_tv_list, parent, false);
		}
		((TextView) view.findViewById(R.id.tv_title)).setText(appList.get(position).title);
		return view;
	}

	public void addItem(AppInfo app) {
		appList.add(app);
	}
}
