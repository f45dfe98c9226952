/*
 * Screen showing past activities in a GridView, loaded page by page from the server's list_diy
 * endpoint, QUEST_MAX_COUNT items at a time. loadData requests page mQuestPage. onHttpSuccess
 * parses the data array into AppInfo objects, creates the adapter on the first response and
 * appends on later ones, then shows or hides the empty label. onHttpFailed resets the guards so
 * the page can be asked for again. More pages load when scrolling stops, or when selection moves,
 * near the end of the grid, but only while the item count is a whole multiple of the page size,
 * meaning the last page came back full. Clicking an item opens ActivityDetail with its id and
 * applicant count.
 */
package com.ralvador.chbbs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;

public class HistoryActivity extends Activity implements HttpRequestInterface {

	/**
	 * Used as the "near the end" margin: loading starts once the relevant position is within
	 * COL_COUNT items of the last one.
	 */
	private static final int COL_COUNT = 5;

	private GridView mGridView;

	private int page = 1;
	private static final int QUEST_MAX_COUNT = 18; // 每次最多请求的个数
	private HistoryActivityItemAdapter mAdapter = null;
	private int mQuestPage = 1;// 当前请求的页面
	private int mLastPage = -1;// 上一次请求的页面
	private int mPageNum = 100; // 初始值大于每次请求的个数即可正常请求
	/**
	 * A selection-triggered load needs the selection to move more than COL_COUNT past this
	 * position.
	 */
	private int mLastQuestPos = 0;// 上次请求时焦点位置

	// 参数
	private int fid = 685;// 版块id
	private int type = 2;// 获取数据类型
	private int kind = Config.KIND_ACTIVITY;// 信息类型
	private int typeid = 0;
	private int activity_type = 1;

	private WaitProgressDialog waitDialog; 
	private String title;

	private final static int REQUEST_FOCUS_MSG = 101;

	// 处理请求焦点消息
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Gives focus to the View carried in msg.obj; other objects are ignored.
			case REQUEST_FOCUS_MSG:
				if (msg.obj != null && msg.obj instanceof View) {
					((View) msg.obj).requestFocus();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_historyactivities);
		this.title = this.getString(R.string.history_activity_title);
		initTopbar();
		initUI();
	}
	/**
	 * 初始化gridview
	 */
	private void initUI() {
		/** 初始化GridView */
		mGridView = (GridView) findViewById(R.id.grid_history);
		mGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The grid gets an adapter only in onHttpSuccess, so mAdapter is set
						// whenever an item can be clicked.
						AppInfo app = (AppInfo) mAdapter.getItem(position);
						if (app == null) {
							Toast.makeText(HistoryActivity.this, "Error",
									Toast.LENGTH_SHORT).show();
						} else {
							Intent toNextIntent = new Intent();
							toNextIntent
									.setClass(HistoryActivity.this, ActivityDetail.class);
							Bundle bundle = new Bundle();
							bundle.putInt("tid", app.id);
							bundle.putInt("kind", kind);
							bundle.putInt("activity_type", activity_type);
							// The name field carries the applynumber string read in onHttpSuccess.
							bundle.putString("applaynum", app.name);// 在name字段放报名人数
							toNextIntent.putExtras(bundle);
							HistoryActivity.this.startActivityForResult(toNextIntent, 0);
						}
					}
				});
		// 设置GridView滚动监听器
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当不滚动时
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

					// Example: with 36 items, a load starts when the last visible position is 31
					// or more and 36 % 18 == 0. If that page returns 10 items, the count becomes
					// 46, 46 % 18 != 0, and loading stops.
					if (mGridView.getLastVisiblePosition() >= mAdapter
							.getCount() - COL_COUNT) {
						if (mAdapter.getCount() % QUEST_MAX_COUNT == 0) {
							// 判断是否滚到底部
							loadData();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// 选中回调
		mGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long arg3) {
				// Same end and full-page test as on scroll. Example: after a selection load at
				// position 31, the next one needs position 37 or more.
				if (position >= mAdapter.getCount() - COL_COUNT
						&& mAdapter.getCount() % QUEST_MAX_COUNT == 0) {
					if (position > mLastQuestPos + COL_COUNT) {
						mLastQuestPos = position;
						loadData();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		mGridView.setSmoothScrollbarEnabled(true);

		// 获取數據
		loadData();// 加载数据

	}

	private void initTopbar() {
		TextView tvMain = (TextView) findViewById(R.id.tv_main);
		tvMain.setText(title);
		
		View second = findViewById(R.id.tv_second);
		second.setVisibility(View.GONE);
	}

	/**
	 * 响应topbar中的返回按钮事件
	 * 
	 * @param v
	 */
	public void onButton(View v) {
		int resId = v.getId();
		switch (resId) {
		case R.id.layout_topbar_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 拉取数据
	 */
	private void loadData() {
		// Each page is requested once, again only after a failure (onHttpFailed clears mLastPage).
		// mLastPage is set before sending, and mQuestPage advances only after a response's data
		// array is read, so repeated triggers during a request do nothing.
		if (mLastPage != mQuestPage) {
			if (mPageNum < QUEST_MAX_COUNT) {
				mLastPage = mQuestPage;
			} else {
				// 当页面编号为1的时候，才显示等待菜单
				if (mQuestPage == 1) {
					// The dialog is created once and reused, and it is shown only for the first
					// page.
					if (waitDialog == null) {
						waitDialog = new WaitProgressDialog(this);
					}
					if (waitDialog != null && !waitDialog.isShowing()) {
						waitDialog.show();
					}
				}
				// Example: page 2 gives "list_diy&size=18&bid=685&page=2&typeid=0&kind=" followed
				// by the kind value, appended to Config.ServerApi.
				String url = Config.ServerApi + "list_diy&size="
						+ QUEST_MAX_COUNT + "&bid=" + fid + "&page="
						+ mQuestPage + "&typeid=" + typeid + "&kind=" + kind;
				// Activity listings also send the device mac and special=activity.
				if(kind==Config.KIND_ACTIVITY){
					url+="&mac="+Config.mac+"&special=activity";
				}
				mLastPage = mQuestPage;
				HttpRequestCtrl.httpRequest(HistoryActivity.this, url, HistoryActivity.this,
						"list_diy");
			}
		}
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		// The dialog is dismissed before parsing, so it closes even if parsing throws.
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		try {
			JSONArray jsonObjs = obj.getJSONArray("data");
			// Advances before the items are parsed. An exception in the loop below is caught after
			// this increment, and since mLastPage still holds the old page, the next loadData asks
			// for the new one.
			mQuestPage++;

			ArrayList<AppInfo> pageInfos = new ArrayList<AppInfo>();
			pageInfos.clear();
			// A non-object or null element stops the loop; the items parsed so far are still
			// added.
			for (int i = 0; i < jsonObjs.size(); i++) {
				JSONObject jsonObj;
				try {
					jsonObj = (JSONObject) jsonObjs.get(i);
				} catch (Exception e) {
					System.out.println("Jsons parse error !");

					e.printStackTrace();
					break;
				}
				if (jsonObj == null)
					break;
				AppInfo app = new AppInfo();

				String aTitle = jsonObj.getString("title");
				// HTML entities in the title are unescaped; a missing title becomes "" so the
				// adapter always sets a string.
				if(aTitle!=null && !aTitle.isEmpty()) {
					aTitle = StringEscapeUtils.unescapeHtml(aTitle);
				}
				if(aTitle==null) {
					aTitle ="";
				}
				app.title = aTitle;
				app.imageUrl = jsonObj.getString("pic");
				// Missing numeric fields read as 0 through fastjson's getIntValue.
				app.id = jsonObj.getIntValue("id");
				app.views = jsonObj.getIntValue("views");
				app.replies = jsonObj.getIntValue("replies");
				app.dateline = jsonObj.getString("time");
				app.name = jsonObj.getString("applynumber");

				pageInfos.add(app);
			}
			// The first successful response creates and attaches the adapter; later pages are
			// appended with a redraw.
			if (mAdapter == null) {
				mAdapter = new HistoryActivityItemAdapter(
						HistoryActivity.this, pageInfos);
				mGridView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter.addItems(pageInfos, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The empty label shows when there are no items, including when parsing threw before any
		// adapter was created.
		if (mAdapter != null && mAdapter.getCount() > 0) {
			TextView empty = (TextView) findViewById(R.id.empty);
			if (empty != null) {
				empty.setVisibility(View.GONE);
			}
		} else {
			TextView empty = (TextView) findViewById(R.id.empty);
			if (empty != null) {
				empty.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		// the failed page is asked again at the next trigger, from the last row too
		mLastPage = -1;
		mLastQuestPos = 0;

		if (mAdapter != null && mAdapter.getCount() > 0) {
			TextView empty = (TextView) findViewById(R.id.empty);
			if (empty != null) {
				empty.setVisibility(View.GONE);
			}
		} else {
			TextView empty = (TextView) findViewById(R.id.empty);
			if (empty != null) {
				empty.setVisibility(View.VISIBLE);
			}
		}
		Toast.makeText(getApplicationContext(),
				R.string.data_get_failed,
				Toast.LENGTH_LONG).show();
	}

}
