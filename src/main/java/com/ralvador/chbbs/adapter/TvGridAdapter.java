package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;

import java.util.List;

/**
 * A grid of text tiles. For the reply tags (Config.KIND_POST_REPLAY) a tile shows the tag's name,
 * which the reply screen adds to the reply; otherwise it shows the item's title.
 */
public class TvGridAdapter extends AppInfoAdapter {

	private int kind = 0;

	public TvGridAdapter(Context context, List<AppInfo> apps) {
		super(context, apps, R.layout.item_tv_grid);
	}

	public void setKind(int kind) {
		this.kind = kind;
		notifyDataSetChanged();
	}

	@Override
	protected void bind(View view, AppInfo app, int position) {
		((TextView) view.findViewById(R.id.tv_title)).setText(kind == Config.KIND_POST_REPLAY ? app.name : app.title);
	}
}
