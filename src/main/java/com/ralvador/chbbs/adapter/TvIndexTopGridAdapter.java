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

import reco.frame.tv.view.TvImageView;

/**
 * The recommended threads at the top of the home screen: each tile shows its picture (imageUrl)
 * and its title.
 */
public class TvIndexTopGridAdapter extends BaseAdapter {

	private List<AppInfo> appList;
	private LayoutInflater inflater;

	public TvIndexTopGridAdapter(Context context, List<AppInfo> apps) {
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
			view = inflater.inflate(R.layout.item_tv_index_top_grid, parent, false);
		}
		AppInfo app = appList.get(position);
		((TvImageView) view.findViewById(R.id.iv_icon)).configImageUrl(app.imageUrl);
		((TextView) view.findViewById(R.id.tv_title)).setText(app.title);
		return view;
	}

	public void addItem(AppInfo app) {
		appList.add(app);
	}

	public void clear() {
		appList.clear();
	}
}
