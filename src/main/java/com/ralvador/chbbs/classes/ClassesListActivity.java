/*
 * Loads a category's threads from the server page by page into a grid and opens the topic detail
 * screen for a clicked item. onCreate reads the subtitle, kind and catid from the intent, and
 * initGridView installs the listeners and asks for page 1. Later pages load when the selection or
 * the stopped scroll reaches the last items, and only while the item count is a multiple of 12.
 * loadData sends the request through HttpRequestCtrl. onHttpSuccess and onHttpFailed update the
 * paging fields, fill the adapter (creating it on the first reply) and show or hide the empty
 * view.
 */
package com.ralvador.chbbs.classes;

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

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.detail.TopicDetailActivity;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.sample.TvCommonActivity;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;

import java.util.List;

public class ClassesListActivity extends TvCommonActivity implements HttpRequestInterface  {
	private WaitProgressDialog waitDialog;
	
	/**
	 * The scroll listener loads more once the last visible position is within this many items of
	 * the end.
	 */
	private static final int COL_COUNT=2;
	/**
	 * This is the page size sent in the URL. It is also the divisor in the "full pages only"
	 * checks, since a count that is not a multiple of 12 means the last page was short.
	 */
	private static final int QUEST_MAX_COUNT=12;
	
	/**
	 * Paging state: mQuestPage is the next page to ask for, mLastPage the page last asked for (-1
	 * again once that request fails), and mPageNum the size of the last page received. mPageNum
	 * starts at 100 so the first request passes the short-page check.
	 */
	private int mQuestPage = 1;
	private int mLastPage = -1;
	private int mPageNum=100;
	private int mLastQuestPos = 0;
	private final static int REQUEST_FOCUS_MSG=101;
	
	private String title;
	private GridView gridView;
	private ClassAdapter mAdapter = null;
	private int kind=Config.KIND_ACTIVITY;
	private String mSubTitle=null;
	private int mCatId=-1;

	/**
	 * Moves focus to the view carried in msg.obj. It is used to focus the grid 100 ms after the
	 * first page is attached.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_FOCUS_MSG:
				if(msg.obj!=null&&msg.obj instanceof View){
					((View)msg.obj).requestFocus();
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ac_list_classes);

		// With no extras mCatId stays -1, and loadData then never sends a request.
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			mSubTitle=bundle.getString("subtitle");
			kind=bundle.getInt("kind");
			// getInt returns 0 for a missing key, so a bundle without "catid" requests category 0.
			mCatId=bundle.getInt("catid");
		}
		title=getString(R.string.classes);
		
		initTopbar();
		initGridView();
	}
	
	private void initTopbar(){
		TextView tvMain=(TextView) findViewById(R.id.tv_main);
		tvMain.setText(title);
		
		TextView tvSecond=(TextView) findViewById(R.id.tv_second);
		tvSecond.setText(mSubTitle);
	}
	
	@Override
	public void onButton(View view){
		switch(view.getId()){
		case R.id.layout_topbar_left:{
			finish();
		}
		break;
		default:break;
		}
	}
	
	/**
	 * Sets up the grid listeners and loads the first page.
	 * */
	public void initGridView() {
		
		gridView = (GridView) findViewById(R.id.grid_view);
		
		gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if(mAdapter == null)
					return;
				// Example: with 24 items, selecting position 22 or 23 loads more, because 24 % 12
				// == 0. With 30 items the remainder is 6, so nothing more is asked for.
				if(position >= mAdapter.getCount() - 2  && mAdapter.getCount() % QUEST_MAX_COUNT == 0) {
					loadData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				if(mAdapter != null) {
					Object infoItem = mAdapter.getItem(pos);
					if (infoItem == null) {
						Toast.makeText(ClassesListActivity.this, "Error", Toast.LENGTH_SHORT).show();
						return;
					} 
					Intent toNextIntent=new Intent();
					toNextIntent.setClass(ClassesListActivity.this, TopicDetailActivity.class);
					
					Bundle bundle=new Bundle();
					// The detail screen gets its tid from the AppInfo id or from the
					// ClassesItemInfo tid, depending on which list produced the item.
					if(infoItem instanceof AppInfo)
						bundle.putInt("tid", ((AppInfo)infoItem).id);
					else if(infoItem instanceof ClassesItemInfo)
						bundle.putInt("tid", ((ClassesItemInfo)infoItem).getTid());
					bundle.putInt("kind", kind);
					toNextIntent.putExtras(bundle);
					
					startActivityForResult(toNextIntent, 0);
				}
			}
		});
		
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(mAdapter != null) {
					// Loading is checked only when scrolling stops and the last visible position
					// is within COL_COUNT of the end, for example at position 22 or later out of
					// 24.
					if(scrollState == SCROLL_STATE_IDLE  && view.getLastVisiblePosition() >= mAdapter.getCount() - COL_COUNT) {
						if(mAdapter.getCount() % QUEST_MAX_COUNT == 0)
							loadData();
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		loadData();
	}	
	
	
	/**
	 * Guards run in order. With no category, nothing is sent. A page equal to mLastPage is already
	 * pending or finished. A previous page with fewer than 12 items means the list is complete.
	 */
	private void loadData() {
		if(mCatId==-1)
			return;
		
		// While page 2 is in flight, mLastPage and mQuestPage are both 2, so repeated selection
		// and scroll events send nothing.
		if(mLastPage == mQuestPage)
			return;
		
		// Example: page 3 returned 5 items, so mPageNum is 5. The next call marks page 4 as asked
		// for and returns, which makes the check above stop every later call.
		if(mPageNum < QUEST_MAX_COUNT){
			mLastPage=mQuestPage;
			return;
		}
		// The wait dialog is shown only for the first page. Later pages load without blocking the
		// screen.
		if(mQuestPage == 1) {
			if(waitDialog == null) {
				waitDialog = new WaitProgressDialog(this);	
			}
			if(waitDialog != null && !waitDialog.isShowing()) {
				waitDialog.show();
			}
		}
		String url = XConstants.X_EPK_URL + "&catid=" + mCatId + "&page=" + mQuestPage + "&pagesize=" + QUEST_MAX_COUNT;
		// This is set before the request goes out, so that calls arriving before the reply are
		// blocked.
		mLastPage = mQuestPage;
		HttpRequestCtrl.httpRequest(this, url, this, "class_list");
	}

	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		// The dialog is dismissed before parsing, so it closes whether the reply can be used or
		// not.
		if(waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		
		if(obj == null)
			return;
		try {
			// Only a reply without an "api" field is read as a page of threads.
			String apiFlag = obj.getString("api");
			if(apiFlag == null) {
				// The page counter moves on before parsing, so a parse exception still advances
				// it.
				mQuestPage++;
				List<ClassesItemInfo> dataList = JSONObject.parseArray(obj.getJSONObject("data").getString("threadlist"), ClassesItemInfo.class);
				// An empty or missing thread list leaves mPageNum at 0, and loadData then treats
				// the list as complete.
				mPageNum=0;
				if(dataList != null && dataList.size() > 0) {
					mPageNum=dataList.size();
					if(mQuestPage == 1 && mAdapter != null) {
						mAdapter.clear();
					}
					// The first page with items creates the adapter and attaches it to the grid.
					// Later pages are appended and the grid is notified.
					if(mAdapter == null) {
						mAdapter = new ClassAdapter(this, dataList);
						gridView.setAdapter(mAdapter);
						if(mAdapter.getCount() > 0){
							Message msg = Message.obtain();
							msg.what = REQUEST_FOCUS_MSG;
							msg.obj = gridView;
							mHandler.sendMessageDelayed(msg, 100);
						}
					} else {
						mAdapter.addItems(dataList, true);
					}
				}
			} else {
				// A reply with an "api" field carries no page, so the page may be asked for again.
				mLastPage = -1;
			}
		} catch(Exception ex) {}
		
		// The empty view is updated after every reply, including ones that add nothing.
		checkEmpty();
	}

	/**
	 * Hides the empty view while the adapter holds items and shows it otherwise, including before
	 * any adapter exists.
	 */
	private void checkEmpty() {
		if(mAdapter !=null && mAdapter.getCount() > 0) {
			TextView empty = (TextView) findViewById(R.id.empty);
			if(empty != null) {
				empty.setVisibility(View.GONE);
			}
		} else {
			TextView empty = (TextView) findViewById(R.id.empty);
			if(empty != null) {
				empty.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
		if(waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		// The failed page may be asked for again.
		mLastPage = -1;
		checkEmpty();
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
}
