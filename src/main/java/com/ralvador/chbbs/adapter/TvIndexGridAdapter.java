package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;

import java.util.List;

/**
 * The module tiles of the home screen: each shows its icon (imageId, a drawable) and its title.
 */
public class TvIndexGridAdapter extends AppInfoAdapter {

	public TvIndexGridAdapter(Context context, List<AppInfo> apps) {
		super(context, apps, R.layout.item_tv_index_grid);
	}

	@Override
	protected void bind(View view, AppInfo app, int position) {
		ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);
		if (app.imageId != 0) {
			icon.setImageResource(app.imageId);
		} else {
			icon.setImageDrawable(null);
		}
		((TextView) view.findViewById(R.id.tv_title)).setText(app.title);
	}
}
