package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;

import java.util.List;

/**
 * The module tiles of the home screen: each shows its icon (imageId, a drawable) and its title.
 */
public class TvIndexGridAdapter extends BaseAdapter {

	private List<AppInfo> appList;
	private LayoutInflater inflater;

	public TvIndexGridAdapter(Context context, List<AppInfo> apps) {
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
			view = inflater.inflate(R.layout.item_tv_index_grid, parent, false);
		}
		AppInfo app = appList.get(position);
		ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);
		if (app.imageId != 0) {
			icon.setImageResource(app.imageId);
		} else {
			icon.setImageDrawable(null);
		}
		((TextView) view.findViewById(R.id.tv_title)).setText(app.title);
		return view;
	}

	public void addItem(AppInfo app) {
		appList.add(app);
	}
}
