package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;

import java.util.List;

/**
 * Rows of the TV list sample: the title of each item.
 */
public class TvListAdapter extends AppInfoAdapter {

	public TvListAdapter(Context context, List<AppInfo> apps) {
		super(context, apps, R.layout.item_tv_list);
	}

	@Override
	protected void bind(View view, AppInfo app, int position) {
		((TextView) view.findViewById(R.id.tv_title)).setText(app.title);
	}
}
