package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;

import java.util.List;

import reco.frame.tv.view.TvImageView;

/**
 * The recommended threads at the top of the home screen: each tile shows its picture (imageUrl)
 * and its title.
 */
public class TvIndexTopGridAdapter extends AppInfoAdapter {

	public TvIndexTopGridAdapter(Context context, List<AppInfo> apps) {
		super(context, apps, R.layout.item_tv_index_top_grid);
	}

	@Override
	protected void bind(View view, AppInfo app, int position) {
		((TvImageView) view.findViewById(R.id.iv_icon)).configImageUrl(app.imageUrl);
		((TextView) view.findViewById(R.id.tv_title)).setText(app.title);
	}
}
