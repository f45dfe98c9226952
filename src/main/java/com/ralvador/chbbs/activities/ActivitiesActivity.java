/*
 * Shows a horizontally scrolling, paged list of activity posts fetched from the server, and opens
 * a detail screen for the card that is picked. loadData builds the list request, and
 * HttpRequestCtrl answers through onHttpSuccess or onHttpFailed. The first answer creates the
 * ActivitiesItemAdapter, and later answers append a page to it. The scroll listener, loadData and
 * both callbacks share the page and isLoading fields: isLoading is set before each request and
 * cleared on every callback path, so only one page is requested at a time. A BorderView draws the
 * focus frame for remote-control navigation, and on TVs the first card gets focus shortly after it
 * is bound.
 */
package com.ralvador.chbbs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.RecyclerViewItemClickListener;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.utils.Utils;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.evilbinary.tv.widget.BorderView;
import org.evilbinary.tv.widget.TvLinearLayoutManager;

public class ActivitiesActivity extends Activity implements HttpRequestInterface{
	ActivitiesItemAdapter adapter = null;
	/**
	 * 1-based page sent to the server; page 1 means a fresh list, which clears the adapter and
	 * shows the wait dialog.
	 */
	private int page = 1;
	/**
	 * Sent as the bid query parameter of the list request.
	 */
	private int fid = 682;
	private String title = null;
	private int type = 2;
	/**
	 * Starts as KIND_ACTIVITY, for which loadData adds the mac and special parameters; it is also
	 * passed on to ActivityDetail.
	 */
	private int kind = Config.KIND_ACTIVITY;
	private int typeid = 0;
	/**
	 * True while a request is outstanding; it stops the scroll listener from asking for another
	 * page.
	 */
	private boolean isLoading = false;
	private int activity_type = 0;

	private RecyclerView recyclerView;
	/**
	 * Message code for mHandler; the message obj is the View to focus.
	 */
	private static final int REQUEST_FOCUS_MSG = 101;

	private BorderView border;
	private WaitProgressDialog waitDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_activities);
		title = getString(R.string.activities_title);
		initTopbar();
		// The BorderView must exist before initRecyclerViewLinearLayout runs, because that method
		// attaches it to the list.
		border = new BorderView(this);
		border.setBackgroundResource(R.drawable.index_focus);
		float margin= XConstants.getFocusBorderMargin(this);
		border.getEffect().setMargin((int) margin);
		border.getEffect().setScalable(false);
		initRecyclerViewLinearLayout();
	}

	private void initTopbar(){
		TextView tvMain = (TextView)findViewById(R.id.tv_main);
		tvMain.setText(getString(R.string.activities_title));
		findViewById(R.id.tv_second).setVisibility(View.GONE);
	}

	public void onButton(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.layout_topbar_left:
			finish();
			break;
		default:
			break;
		}
	}

	public void initRecyclerViewLinearLayout() {
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		TvLinearLayoutManager layoutManager = new TvLinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setFocusable(false);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override 
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					// Asks for the next page only if all of these hold: scrolling has stopped near
					// the end, no request is running, and the real entry count (item count minus
					// the trailing history tile) is a multiple of Config.PAGE_SIZE. The last
					// condition means every page so far came back full, so a short last page stops
					// further loads.
					if (adapter != null &&
							isSlideToBottom(recyclerView) && !isLoading && ((adapter.getItemCount() - 1) % Config.PAGE_SIZE) == 0) {
						page++;
						loadData();
					}
				}
			}
		});
		border.attachTo(recyclerView);
		// When focus lands on the list itself, it is passed to the first child, so a card is
		// highlighted instead.
		recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && recyclerView.getChildCount() > 0) {
					recyclerView.getChildAt(0).requestFocus();
				}
			}
		});
		loadData();
	}
	/**
	 * 判断是否滑动到了底部
	 *
	 * @param recyclerView 列表RecyclerView的实例
	 * @return true 是，false 否
	 */
	private boolean isSlideToBottom(RecyclerView recyclerView) {
		// Counts as the bottom when the visible end is within one item width of the full scroll
		// range. For example, a range of 3000, an extent of 1920 and a width of 432 need an offset
		// of at least 648.
		return recyclerView != null && recyclerView.computeHorizontalScrollExtent() +
				recyclerView.computeHorizontalScrollOffset() >= recyclerView.computeHorizontalScrollRange() - getItemWidth();
	}

	private int getItemWidth() {
        return (int)getResources().getDimension(R.dimen.value_432);
	}

	/**
	 * Delivers delayed focus requests on the main thread; used to focus the first card after it
	 * has been bound.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {		
			case REQUEST_FOCUS_MSG:
				if (msg.obj != null && msg.obj instanceof View) {
					View view = (View) msg.obj;
					view.requestFocus();
				}
				break;
			default:
				break;
			}
		}		
	};
	private void loadData() {
		// Set before the request is sent, so the scroll listener cannot start a second one.
		isLoading = true;
		// The wait dialog is shown only for the first page; later pages load without it.
		if(page == 1) {
			if(waitDialog == null) {
				waitDialog = new WaitProgressDialog(this);
			}
			if(waitDialog != null && !waitDialog.isShowing()) {
				waitDialog.show();
			}
		}
		String url = Config.ServerApi + "list_diy&size=12&bid=" + fid + "&page=" + page + "&typeid=" + typeid + "&kind=" + kind;
		if(kind == Config.KIND_ACTIVITY) {
			url += "&mac=" + Config.mac + "&special=activity";
		}
		// The reply arrives in onHttpSuccess or onHttpFailed with type "list_diy".
		HttpRequestCtrl.httpRequest(this, url, this, "list_diy");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		if(waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		// A null body is handled as a failure, so the empty view and the page counter are updated
		// the same way.
		if (obj == null) {
			onHttpFailed(null, type);
			return;
		}
		try {
			JSONArray jsonObjs = obj.getJSONArray("data");
			Log.i("ZY", "*** jsonObjs size: " + jsonObjs.size());
			// A fresh first page replaces whatever the adapter already holds.
			if(page == 1 && adapter != null) {
				adapter.clear();
			}
			ArrayList<AppInfo> pageInfos = new ArrayList<AppInfo>();
			pageInfos.clear();
			for (int i = 0; i < jsonObjs.size(); ++i) {
				JSONObject jsonObj = null;
				try{
					jsonObj = (JSONObject) jsonObjs.get(i);
				}catch (Exception e) {
					System.out.println("Jsons parse error !");
					e.printStackTrace();
				}
				// stop parsing at the first missing or malformed entry
				if(null == jsonObj) {
					break;
				}
				AppInfo app = new AppInfo();
				// Titles arrive HTML-escaped and are unescaped here; a missing title becomes an
				// empty string, so a card never shows null.
				String title = jsonObj.getString("title");
				if(title != null && !title.isEmpty()) {
					title = StringEscapeUtils.unescapeHtml(title);
				}
				if (null == title){
					title = "";
				}
				app.title = title;
				app.imageUrl = jsonObj.getString("pic");
				app.id = jsonObj.getIntValue("id");
				app.views = jsonObj.getIntValue("views");
				app.replies = jsonObj.getIntValue("replies");
				app.dateline = jsonObj.getString("time");
				// The applicant count is stored in name; the adapter parses it as a number for
				// display.
				app.name = jsonObj.getString("applynumber");
				pageInfos.add(app);
			}
			isLoading = false;
			// The first successful reply creates the adapter, whose constructor appends the
			// history tile (id -1) after the entries.
			if (adapter == null ){
				adapter = new ActivitiesItemAdapter(this, pageInfos, recyclerView);
				adapter.setOnItemClickListener(new RecyclerViewItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						// getItem returns null for an out-of-range position. The history tile has
						// id -1 and opens HistoryActivity instead of a detail screen.
						AppInfo app = adapter.getItem(position);
						if(app == null) {
							Toast.makeText(ActivitiesActivity.this, "Error", Toast.LENGTH_SHORT).show();
						}else if(app.id == -1){
							Intent toNextIntent = new Intent();
							toNextIntent.setClass(ActivitiesActivity.this, HistoryActivity.class);
							startActivity(toNextIntent);
						}else {
							Intent toNextIntent = new Intent();
							toNextIntent.setClass(ActivitiesActivity.this, ActivityDetail.class);
							Bundle bundle = new Bundle();
							bundle.putInt("tid", app.id);
							bundle.putInt("kind", kind);
							bundle.putInt("activity_type", activity_type);
							bundle.putString("applaynum", app.name);
							toNextIntent.putExtras(bundle);
							startActivityForResult(toNextIntent, 0);
						}
					}
				});
				recyclerView.setAdapter(adapter);

				if (adapter.getItemCount() > 0) {
					recyclerView.scrollToPosition(0);
					if (!Utils.isPhone(this)) {   // only for TV
						// On non-phone devices, a one-shot bind listener posts the first card's
						// view to mHandler to be focused 100 ms later. It then unregisters itself,
						// so a later rebind of position 0 does not take focus again.
						adapter.setOnBindListener(new ActivitiesItemAdapter.OnBindListener() {
							@Override
							public void onBind(View view, int position) {
								if (position == 0) {
									Message msg = Message.obtain();
									msg.what = REQUEST_FOCUS_MSG;
									msg.obj = view;
									mHandler.sendMessageDelayed(msg, 100);
									adapter.setOnBindListener(null);
								}
							}
						});
					}
				}
			}else {
				// Later pages are inserted before the history tile, which stays last.
				adapter.addItems(pageInfos, true);
			}
			// A later page with no entries changes nothing, so the redraw is skipped.
			if(page == 1) {
				adapter.notifyDataSetChanged();
			}else {
				if(jsonObjs.size() > 0) {
					adapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs even after a parse exception, so the empty view reflects what the adapter holds.
		TextView empty = (TextView)findViewById(R.id.empty);
		if(empty != null) {
			if(adapter != null && adapter.getItemCount() > 0) {
				empty.setVisibility(View.GONE);
			}else {
				empty.setVisibility(View.VISIBLE);
			}
		}
		// Cleared here too, because an exception in the try block skips the earlier reset.
		isLoading = false;
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
		if(waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		// Existing cards stay visible after a failure; the empty view appears only when nothing
		// was loaded.
		TextView empty = (TextView)findViewById(R.id.empty);
		if(empty != null) {
			if(adapter != null && adapter.getItemCount() > 0) {
				empty.setVisibility(View.GONE);
			}else {
				empty.setVisibility(View.VISIBLE);
			}
		}
		// The failed page is asked again at the next scroll to the end.
		if(page > 1) {
			page--;
		}
		isLoading = false;
	}

}
