package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;

import java.util.List;

/**
 * A grid of text tiles. For the reply tags (Config.KIND_POST_REPLAY) a tile shows the tag's name,
 * which the reply screen adds to the reply; otherwise it shows the item's title.
 */
public class TvGridAdapter extends BaseAdapter {

	private List<AppInfo> appList;
	private LayoutInflater inflater;
	private int kind = 0;

	public TvGridAdapter(Context context, List<AppInfo> apps) {
		this.inflater = LayoutInflater.from(context);
		this.appList = apps;
	}

	public void setKind(int kind) {
		this.kind = kind;
		notifyDataSetChanged();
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
			view = inflater.inflate(R.layout.item_tv_grid, parent, false);
		}
		AppInfo app = appList.get(position);
		((TextView) view.findViewById(R.id.tv_title)).setText(kind == Config.KIND_POST_REPLAY ? app.name : app.title);
		return view;
	}
}
