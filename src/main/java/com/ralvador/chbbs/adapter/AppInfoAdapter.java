package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvador.chbbs.entity.AppInfo;

import java.util.List;

/**
 * Base of the adapters that show a list of AppInfo items: each item is one row of the given
 * layout, filled by bind.
 */
public abstract class AppInfoAdapter extends BaseAdapter {

	protected List<AppInfo> appList;
	private LayoutInflater inflater;
	private int layout;

	protected AppInfoAdapter(Context context, List<AppInfo> apps, int layout) {
		this.inflater = LayoutInflater.from(context);
		this.appList = apps;
		this.layout = layout;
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
			view = inflater.inflate(layout, parent, false);
		}
		bind(view, appList.get(position), position);
		return view;
	}

	/** Shows app, the item at position, in its row view. */
	protected abstract void bind(View view, AppInfo app, int position);

	public void addItem(AppInfo app) {
		appList.add(app);
	}

	public void clear() {
		appList.clear();
	}
}
