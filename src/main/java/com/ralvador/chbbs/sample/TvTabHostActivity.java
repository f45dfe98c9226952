/*
 * Hosts three fragments as pages of a TvTabHost and logs page changes. onCreate inflates the
 * layout and calls loadFrag. loadFrag adds the pages in display order, builds the layout, attaches
 * a listener and selects the first page. onResume and onPause forward to the Umeng agent.
 */
package com.ralvador.chbbs.sample;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.ralvador.chbbs.R;
import com.umeng.analytics.MobclickAgent;

import reco.frame.tv.view.TvTabHost;

public class TvTabHostActivity extends FragmentActivity {
	private final String TAG = "TvTabHostActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tvtabhost);

		loadFrag();
	}

	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	private void loadFrag() {
		TvTabHost tth_container = (TvTabHost) findViewById(R.id.tth_container);
		tth_container.addPage(getSupportFragmentManager(), new FragmentA(),
				"首页");
		tth_container.addPage(getSupportFragmentManager(), new FragmentB(),
				"中页");
		tth_container.addPage(getSupportFragmentManager(), new FragmentC(),
				"尾页");
		// Called after all three addPage calls so the built layout includes each page, and before
		// setCurrentPage selects one.
		tth_container.buildLayout();
		tth_container
				.setOnPageChangeListener(new TvTabHost.ScrollPageChangerListener() {

					@Override
					public void onPageSelected(int pageCurrent) {
						// pageCurrent is zero-based, so selecting the first page logs 1.
						Log.i(TAG, " " + (pageCurrent + 1) + " ");
					}
				});
		tth_container.setCurrentPage(0);
	}

}
