/*
 * Lists download threads in a five-column grid, one page of 20 at a time, filtered by a type
 * chosen from the slide menu. getDownloadList sends a page request tagged "type/page".
 * onHttpSuccess accepts only the reply whose tag matches the current type and page, moves
 * mQuestPage on, and either builds the adapter and type menu or appends to the adapter. More pages
 * are asked for when the grid stops scrolling near its end or when selection moves into the last
 * row. switchType drops the adapter and resets the paging fields before asking for page 1 of the
 * new type, and tapping an item opens DownloadDetailActivity with it.
 */
package com.ralvador.chbbs.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.sample.TvCommonActivity;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.views.LeftBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import reco.frame.tv.view.SlideMenu;
import reco.frame.tv.view.TvImageView;

public class DownloadActivity extends TvCommonActivity implements HttpRequestInterface {
	
	/**
	 * Page size; a page shorter than this marks the end of the list.
	 */
	private static final int QUEST_MAX_COUNT = 20;
	/**
	 * Columns in the grid, also the width of the near-end window that triggers the next page.
	 */
	private static final int COL_COUNT = 5;
	private WaitProgressDialog waitDialog;
	/**
	 * Next page to request, starting at 1 and raised on each accepted reply.
	 */
	private int mQuestPage = 1;
	/**
	 * Page last sent. When it equals mQuestPage, getDownloadList does nothing, so a page is not
	 * requested again while it is on its way; a failed request clears it.
	 */
	private int mLastPage = -1;
	/**
	 * Item count of the last received page; starting at 100 means the first request is never
	 * skipped.
	 */
	private int mPageNum = 100;
	/**
	 * Position at which selection last triggered a request; selection has to pass it by more than
	 * a row to trigger again.
	 */
	private int mLastQuestPos = 0;
	private LeftBar mLeftBar = null; 
	private GridView mGrid = null;
	private TextView mEmptyView;
	private DownloadAdapter mAdapter = null;
	/**
	 * Maps a menu name to its type id; mTypeArray holds the same names in menu order.
	 */
	private HashMap<String, Integer> mTypeHash = new HashMap<String, Integer>();
	ArrayList<String> mTypeArray = new ArrayList<String>();
	/**
	 * Sent as typeid; 0 is the all-types entry.
	 */
	private Integer mCurrentType = 0;
	private SlideMenu mSlideMenu;
	private View mMaskView;
	private FrameLayout mMainContent;
	private int itemWidth = 0;
	private int itemHeight = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ac_downloads);
		initTopbar();
		initUI();						
		
		// Icon size for each cell, passed to TvImageView in getView.
		itemWidth = getResources().getDimensionPixelSize(R.dimen.value_300);
		itemHeight = getResources().getDimensionPixelSize(R.dimen.value_300);
	}
	
	private void initTopbar() {
		TextView tvMain = (TextView) findViewById(R.id.tv_main);
		TextView tvSecond = (TextView) findViewById(R.id.tv_second);
		tvMain.setText(R.string.downloads);
		tvSecond.setText(R.string.all);
	}	
	
	private void initUI(){
		mLeftBar = (LeftBar)findViewById(R.id.leftbar);
		mLeftBar.getDownImage().setVisibility(View.GONE);
		mEmptyView = (TextView)findViewById(R.id.empty);
		mGrid = (GridView)findViewById(R.id.grid_download);
		
		mSlideMenu = (SlideMenu) findViewById(R.id.slide_menu);
		mMainContent = (FrameLayout) findViewById(R.id.main_content);
		mMaskView = findViewById(R.id.mask);
		
		// 蒙层及内容设置
		setMask(mMaskView, mLeftBar, null);
		setContentGrid(mGrid);
		setContentNumColumn(COL_COUNT);
		// 主菜单设置
		initSlideMenu(mMainContent, mSlideMenu, R.string.menu_type, null, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mTypeArray, the same list given to the menu.
				switchType(mTypeArray.get(position), position);
				hideMenuRightNow();
			}						
		}, -1, -1, null);
		
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent in = new Intent(DownloadActivity.this, DownloadDetailActivity.class);
				in.putExtra("KEY", (DownloadItem)mAdapter.getItem(position));
				startActivity(in);
			}
		});		
		
		mGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					// Example: with 40 items, stopping with position 35 or later visible asks for
					// the next page.
					if(view.getLastVisiblePosition() >= (mAdapter.getCount() - COL_COUNT)){
						getDownloadList();
					}
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2,
					int arg3) {
			}
		});
		
		mGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				setLastSelectContentPost(position);
				// Example: with 20 items and mLastQuestPos 0, selecting 15 passes both checks (15
				// >= 15, 15 > 5), sends a request and stores 15; with 40 items, selecting 35
				// triggers again since 35 > 20.
				if(position >= (mAdapter.getCount() - COL_COUNT)){
					if(position > (mLastQuestPos + COL_COUNT)){
						mLastQuestPos = position;
						getDownloadList();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}			
		});
		mGrid.setSmoothScrollbarEnabled(true);
		getDownloadList();
	}
	
	@Override
	public void onButton(View v) {
		switch (v.getId()) {
		case R.id.leftbar:
			showMenu();
			break;
		case R.id.layout_topbar_left:
			finish();
			break;
		}
	}	
	
	private void getDownloadList(){
		if(mLastPage != mQuestPage){			
			// Only the first page of a type shows the wait dialog.
			if(mQuestPage == 1){
				if (waitDialog == null) {
					waitDialog = new WaitProgressDialog(this);
				}
				if (waitDialog != null && !waitDialog.isShowing()) {
					waitDialog.show();
				}
			}
			// The previous page was short, so there are no more pages; marking this page as sent
			// stops further triggers for this type.
			if(mPageNum < QUEST_MAX_COUNT){
				mLastPage = mQuestPage;
				return;
			}
			// fid and plugin are fixed; typeid is the chosen type and page the next one needed.
			String url = Config.ServerApi + "list_thread&size=" + QUEST_MAX_COUNT + "&fid=" + 134 +
						 "&page=" + mQuestPage + "&typeid=" + mCurrentType + "&kind=" + Config.KIND_DOWNLOAD + "&plugin=ch_download";
			mLastPage = mQuestPage;
			// The tag names the type and page asked for, so a reply for an earlier type is dropped.
			HttpRequestCtrl.httpRequest(this, url, this, mCurrentType + "/" + mQuestPage);
		}
	}
	
	private class DownloadAdapter extends BaseAdapter{

		private Context mCon = null;
		private List<DownloadItem> mDataArray = null;
		
		public DownloadAdapter(Context con, List<DownloadItem> list){
			this.mCon = con;
			this.mDataArray = list;
		}
		
		@Override
		public int getCount() {
			return mDataArray.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is the thread id.
			return mDataArray.get(position).getTid();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Cells are recycled; every field is rebound below, so nothing from the earlier item
			// stays shown.
			if(convertView == null){
				convertView = View.inflate(mCon, R.layout.li_download, null);
			}
			
			TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tvSize = (TextView) convertView.findViewById(R.id.tv_size);
			TextView tvNum = (TextView) convertView.findViewById(R.id.tv_num);
			TvImageView tivIcon = (TvImageView) convertView.findViewById(R.id.tiv_icon);
			
			DownloadItem item = mDataArray.get(position);
			tvName.setText(item.getSubject());
			tvSize.setText(getString(R.string.download_size_txt) + item.getCd_size());
			tvNum.setText(getString(R.string.download_txt) + item.getCd_count());
			tivIcon.configImageWH(itemWidth, itemHeight);
			tivIcon.configImageUrl(item.getImg());
			
			return convertView;
		}

		public void addData(List<DownloadItem> list){
			
			// An empty or null page adds nothing and does not notify the grid.
			if ((list == null) || (list.size() == 0)) {
				return;
			}
			
			mDataArray.addAll(list);
			notifyDataSetChanged();
		}		
	}	

	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		// Drops replies for another type or an already handled page, e.g. a "0/2" reply arriving
		// after a switch to type 3 while "3/1" is awaited.
		if(!(mCurrentType + "/" + mQuestPage).equals(type))
			return;
		if(waitDialog != null && waitDialog.isShowing())
			waitDialog.dismiss();
		
		if(obj != null){
			int oldCount = 0;
			if(mAdapter != null)
				oldCount = mAdapter.getCount();
			
			try{
				// The page moves on before parsing, so a reply whose data fails to parse still
				// moves to the next page.
				mQuestPage++;
				List<DownloadItem> dataList = JSONObject.parseArray(obj.getString("data"), DownloadItem.class);
				// A short page here makes the next getDownloadList call stop asking.
				mPageNum = dataList.size();
				// The first page of a type builds the adapter; the type menu is filled only once,
				// with the all-types entry mapped to 0 first, then the server's types in order.
				if(mAdapter == null){
					mAdapter = new DownloadAdapter(this, dataList);
					mGrid.setAdapter(mAdapter);
					JSONArray jsonType = JSONObject.parseArray(obj.getString("type"));
					/* 类型 */
					if(mTypeArray.size() == 0){
						mTypeArray.add("全部");
						mTypeHash.put("全部", 0);
						for(int i = 0; i < jsonType.size(); ++i){
							JSONObject json = jsonType.getJSONObject(i);
							mTypeHash.put(json.getString("name"), json.getInteger("id"));
							mTypeArray.add(json.getString("name"));
						}
					}
					setSlideMenuMainArray(mTypeArray);
				} else{
					oldCount = mAdapter.getCount();
					mAdapter.addData(dataList);
				}
			} catch (Exception e) {
			}
			
			if(mAdapter != null && mAdapter.getCount() > 0){
				mEmptyView.setVisibility(View.GONE);
				// Focus moves to the grid only when this reply filled an empty grid and neither
				// menu is open.
				if(!(oldCount > 0) && !menuIsShow && !subMenuIsShow){
					mGrid.requestFocus();
				}
			} else{
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}				
	}
	
	private void switchType(String typeName, int position){
		do{	
			if(typeName == null || typeName.isEmpty())
				break;
			
			Integer type = mTypeHash.get(typeName);
			// Choosing the type already shown does nothing.
			if(!mCurrentType.equals(type)){
				setMenuItemSelected(position);
				mCurrentType = type;
				// Reset paging so the next response starts a new list from page 1; the grid drops
				// the old type's items with the adapter.
				mAdapter = null;
				mGrid.setAdapter(null);
				mQuestPage = 1;
				mLastPage = -1;
				mPageNum = 100;
				mLastQuestPos = 0;
				getDownloadList();
				
				// The top bar's second label shows the chosen type.
				TextView tvSecond = (TextView) findViewById(R.id.tv_second);
				tvSecond.setText(typeName);
			}
		} while(false);
	}
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
		// Any menu left open is closed on return.
		hideMenuRightNow();
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
		if(!(mCurrentType + "/" + mQuestPage).equals(type))
			return;
		if(waitDialog != null && waitDialog.isShowing())
			waitDialog.dismiss();
		// the failed page is asked again at the next trigger, from the last row too
		mLastPage = -1;
		mLastQuestPos = 0;
		
		// Items already loaded stay visible; the empty text shows only when nothing has loaded.
		if(mAdapter != null && mAdapter.getCount() > 0){
			mEmptyView.setVisibility(View.GONE);
		} else{
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
