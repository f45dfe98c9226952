/*
 * Demonstrates a TvListView. onCreate loads 20 placeholder AppInfo rows into a TvListAdapter, and
 * selection and click events are only logged. The add handler appends 20 more rows to the same
 * adapter and redraws, so load must have run first to create that adapter.
 */
package com.ralvador.chbbs.sample;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.adapter.TvListAdapter;
import com.ralvador.chbbs.entity.AppInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import reco.frame.tv.view.TvListView;

public class TvListViewActivity extends Activity{

	private TvListView tlv_list;
	private TvListAdapter adapter;
	private String TAG ="TvListViewActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tvlistview);
		tlv_list = (TvListView) findViewById(R.id.tlv_list);
		load();
	}

	@Override
	protected void onResume() {
		/**友盟服务*/
		MobclickAgent.onResume(this);
		super.onResume();

	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	private void load() {
		List<AppInfo> appList = new ArrayList<AppInfo>();
		// Each title is a fixed prefix followed by its index, 0 through 19.
		for (int i = 0; i < 20; i++) {
			AppInfo app = new AppInfo();
			app.title = "全家盒框\ufffd?"+i;
			appList.add(app);
		}
		adapter = new TvListAdapter(getApplicationContext(),appList);
		tlv_list.setAdapter(adapter);

		tlv_list.setOnItemSelectListener(new TvListView.OnItemSelectListener() {

			@Override
			public void onItemSelect(View item, int position) {
				Log.i(TAG,"onItemSelect="+position);
			}

			@Override
			public void onItemDisSelect(View item, int position) {

			}
		});

		tlv_list.setOnItemClickListener(new TvListView.OnItemClickListener() {

			@Override
			public void onItemClick(View item, int position) {
				Log.i(TAG,"click="+position);
				Log.i(TAG,"click2="+item.getId());
			}
		});

	}

	public void add(View v){
		// Every call repeats the indexes 0 to 19, so titles recur across calls; one
		// notifyDataSetChanged then redraws the list for all 20 new rows.
		for (int i = 0; i < 20; i++) {
			AppInfo app = new AppInfo();
			app.title = "全家盒框\ufffd?"+i;
			adapter.addItem(app);
		}
		adapter.notifyDataSetChanged();
	}
}
