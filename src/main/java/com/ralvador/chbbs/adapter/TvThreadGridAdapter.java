package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;

import java.util.List;

import reco.frame.tv.view.TvImageView;

/**
 * The tiles of a thread list. The list's kind decides what the AppInfo fields mean (as the list
 * screen fills them): for the mall views/replies are the price and the members' price, dateline
 * the stock and name the number sold; for help dateline is the reward; for activities name is the
 * number of applicants (type 1 is the history list); for downloads item1/item2 are the size and
 * the download count; otherwise they are the author, time, views and replies of a thread. The
 * picture shows only when the item has one.
 */
public class TvThreadGridAdapter extends AppInfoAdapter {

	private int type = 1;
	private int kind = 0;

	public TvThreadGridAdapter(Context context, List<AppInfo> apps) {
		super(context, apps, R.layout.item_tv_thread_grid);
	}

	public void setType(int type, int kind) {
		this.type = type;
		this.kind = kind;
	}

	@Override
	protected void bind(View view, AppInfo app, int position) {
		TvImageView icon = (TvImageView) view.findViewById(R.id.iv_icon);
		if (app.imageUrl != null && app.imageUrl.length() > 0) {
			icon.setVisibility(View.VISIBLE);
			icon.configImageUrl(app.imageUrl);
		} else {
			icon.setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.tv_title)).setText(app.title);

		String name = app.name == null ? "" : app.name;
		String dateline = app.dateline == null ? "" : app.dateline;
		String counts = "浏览 " + app.views + "  回复 " + app.replies;
		if (kind == Config.KIND_MALL) {
			name = "已售 " + name;
			dateline = "库存 " + dateline;
			counts = "价格 " + app.views + "  会员价 " + app.replies;
		} else if (kind == Config.KIND_HELP) {
			dateline = "悬赏 " + dateline;
		} else if (kind == Config.KIND_ACTIVITY) {
			name = (type == 1 ? "参与 " : "已报名 ") + name + " 人";
		} else if (kind == Config.KIND_DOWNLOAD) {
			counts = "大小 " + app.item1 + "  下载 " + app.item2;
		}
		((TextView) view.findViewById(R.id.tv_name)).setText(name);
		((TextView) view.findViewById(R.id.tv_dateline)).setText(dateline);
		((TextView) view.findViewById(R.id.tv_views)).setText(counts);
	}
}
