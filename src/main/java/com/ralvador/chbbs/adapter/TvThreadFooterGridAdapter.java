package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;

import java.util.List;

/**
 * The category tabs under a thread list. The tab at the current position (setCurId) has the
 * highlighted background, the others the plain one.
 */
public class TvThreadFooterGridAdapter extends AppInfoAdapter {

	private int curId = 0;

	public TvThreadFooterGridAdapter(Context context, List<AppInfo> apps) {
		super(context, apps, R.layout.item_tv_thread_footer_grid);
	}

	public int getCurId() {
		return curId;
	}

	public void setCurId(int position) {
		this.curId = position;
	}

	@Override
	protected void bind(View view, AppInfo app, int position) {
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		title.setText(app.title);
		title.setBackgroundResource(position == curId ? R.drawable.buttonshap_list_footer
		: R.drawable.buttonshap_list_footer_empty);
	}
}
