/*
 * Shows trial reports in a three-column grid, loaded page by page over HTTP and filtered by a
 * category and a sort order picked from a two-level slide menu. onCreate sets up the top bar and
 * views, then loadData sends the request for page 1. onHttpSuccess parses the reply, appends the
 * items to the adapter and advances mQuestPage. The grid's selection and scroll listeners call
 * loadData again when focus or view reaches the last row. switchType and switchSubType reset the
 * paging fields, empty the grid and request page 1 again, while mListRequest tags each request so
 * stale replies are ignored.
 */
package com.ralvador.chbbs.trial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.sample.TvCommonActivity;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.views.LeftBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringEscapeUtils;

import reco.frame.tv.view.SlideMenu;

public class TrialReportActivity extends TvCommonActivity implements HttpRequestInterface {
	private WaitProgressDialog waitDialog = null;
	/**
	 * Number of grid columns; it also sets the load-more threshold, since a position at or beyond
	 * getCount() minus 3 lies in the last row.
	 */
	private static final int COL_COUNT = 3;
	/**
	 * Page size sent as "pagesize"; a reply with fewer items than this is taken as the last page.
	 */
	private static final int QUEST_MAX_COUNT = 9;
	private LeftBar mLeftBar = null;
	private GridView mReportGridView = null;
	private TrialReportAdapter mReportAdapter = null;
	
	private SlideMenu mSlideMenu = null;
	private FrameLayout mMainContent = null;
	private View mMaskView = null;
	private TextView mEmptyView = null;
	
	/**
	 * Maps each category label to its catid; mTypeArray keeps the labels in menu order, so a menu
	 * position indexes it directly.
	 */
	private HashMap<String,Integer> mTypeHash = new HashMap<String,Integer>();
	ArrayList<String> mTypeArray = new ArrayList<String>();
	/**
	 * A value of 0 means all categories, and the catid parameter is then sent empty.
	 */
	private Integer mCurrentType = 0;
	
	private Integer mSubCurrentType = 0;
	private HashMap<String,Integer> mSubTypeHash = new HashMap<String,Integer>();
	ArrayList<String> mSubTypeArray = new ArrayList<String>();
	
	/**
	 * Next page to request; it rises by one after each accepted reply.
	 */
	private int mQuestPage = 1;
	/**
	 * Page most recently requested. It equals mQuestPage while a request is in flight, which
	 * blocks a duplicate send.
	 */
	private int mLastPage = -1;
	/**
	 * Size of the last received page; it starts at 100 so page 1 is never mistaken for the end.
	 */
	private int mPageNum = 100;
	/**
	 * Grid position that last triggered a load from selection.
	 */
	private int mLastQuestPos = 0;
	/**
	 * Numbers the list requests. Only the reply tagged with the latest number is used, so a reply
	 * for a category or sort left meanwhile is dropped.
	 */
	private int mListRequest = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_trial_report);
		initTopbar();
		initUI();
		loadData();
	}
	
	/**
	 * Requests page mQuestPage unless it is on its way. A last page with fewer than QUEST_MAX_COUNT
	 * items marks the end, so only mLastPage is set and nothing is sent. After a failed reply
	 * mQuestPage is unchanged and mLastPage is reset to -1, so the next trigger sends it again.
	 */
	private void loadData() {
		if (mLastPage != mQuestPage) {
			// Example: page 2 returned 5 items, so mPageNum is 5, which is below 9, and nothing
			// more is requested.
			if (mPageNum < QUEST_MAX_COUNT) {
				mLastPage = mQuestPage;
			} else {
				// Only page 1 shows the blocking dialog; later pages load while the grid stays
				// usable.
				if (mQuestPage == 1) {
					if (waitDialog == null) waitDialog = new WaitProgressDialog(this);
					if ((waitDialog != null) && !waitDialog.isShowing()) {
						waitDialog.show();
					}
				}
				// Example: category 2 with sort 0 gives "&page=1&pagesize=9&catid=2&type=".
				String requestStr = XConstants.X_TRIAL_REPORT_REQUEST
						+ "&page=" + mQuestPage
						+ "&pagesize=" + QUEST_MAX_COUNT
						+ "&catid=" + (mCurrentType == 0 ? "" : ""+mCurrentType)
						+ "&type=" + (mSubCurrentType == 0 ? "" : ""+mSubCurrentType);
				// Set before sending, so any trigger during the request finds mLastPage equal to
				// mQuestPage and does nothing.
				mLastPage = mQuestPage;
				// The tag carries the new request number, for example "report_list3", which the
				// reply handlers compare against.
				HttpRequestCtrl.httpRequest(this, requestStr, this, "report_list" + (++mListRequest));
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void loadTestContent() {
		TrialReportInfo reportInfo = new TrialReportInfo();
		reportInfo.setId(1);
		reportInfo.setHeadLogo("http://img11.360buyimg.com/n1/jfs/t1885/327/1736340657/249506/62b8ab3e/567ba1ccNafa7009f.jpg");
		reportInfo.setImage("http://img11.360buyimg.com/n1/jfs/t1885/327/1736340657/249506/62b8ab3e/567ba1ccNafa7009f.jpg");
		reportInfo.setName("测试test大白老兵驱蚊灯");
		reportInfo.setTimeLine("得力A4打印纸");
		reportInfo.setTimeLine("2016-6-15");
		reportInfo.setTitle("爸妈也会用的智能手机——长虹TO2炫彩智能手机体验报告");
		ArrayList<TrialReportInfo> reportList = new ArrayList<TrialReportInfo>();
		for (int i = 0; i<20; i++) {
			reportList.add(reportInfo);
		}
		mReportAdapter = new TrialReportAdapter(this,reportList);
		if (mReportAdapter != null) {
			mReportGridView.setAdapter(mReportAdapter);
		}
		if (reportList.size() <= 0) {
			TextView emptyView = (TextView) findViewById(R.id.empty);
			emptyView.setText(R.string.no_report_yet);
		}
		
		mReportGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent toNextIntent = new Intent();
				toNextIntent.setClass(TrialReportActivity.this, TrialProductReportsActivity.class);
				startActivity(toNextIntent);
			}
		});
		
		mReportGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setLastSelectContentPost(position);
				if (position >= mReportAdapter.getCount()-COL_COUNT) {
					if (position > (mLastQuestPos + COL_COUNT)) {
						mLastQuestPos = position;
						loadData();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mReportGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int lastPos = view.getLastVisiblePosition();	
                    if (lastPos >= mReportAdapter.getCount()-COL_COUNT) {
                    	loadData();
                    }
                }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
	}
	
	
	/**
	 * The second title line starts with the "all" label; switchType and switchSubType replace it
	 * later.
	 */
	private void initTopbar() {
		TextView tvMain = (TextView)findViewById(R.id.tv_main);
		TextView tvSecond = (TextView)findViewById(R.id.tv_second);
		tvMain.setText(R.string.trial_report);
		tvSecond.setText(R.string.all);
	}
	
	/**
	 * Finds the views, registers the grid with the base class for content focus, and builds both
	 * slide menus. Their click handlers turn a menu position into a label through mTypeArray or
	 * mSubTypeArray, which are filled last by initSlideMenuType.
	 */
	private void initUI() {
		mLeftBar = (LeftBar)findViewById(R.id.leftbar);
		mLeftBar.getDownImage().setVisibility(View.GONE);
		mReportGridView = ((GridView)findViewById(R.id.report_grid));
		
		mSlideMenu = (SlideMenu)findViewById(R.id.slide_menu);
		mMainContent = (FrameLayout)findViewById(R.id.main_content);
		mMaskView = findViewById(R.id.mask);
		mEmptyView = (TextView)findViewById(R.id.empty);
		setMask(mMaskView, mLeftBar, null);

		//使用内容网格来管理内容焦点
		addContentGrid(mReportGridView);
		setContentNumColumn(COL_COUNT);
		
		initSlideMenu(mMainContent, mSlideMenu, 
				R.string.menu_type, -1, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						switchType(mTypeArray.get(position), position);
						hideMenuRightNow();
					}
				}, R.string.time, -1, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						switchSubType(mSubTypeArray.get(position), position);
						hideMenuRightNow();
					}
				});
		
        // Opens the detail screen and passes the clicked report under the key "data".
        mReportGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent toNextIntent = new Intent();
				toNextIntent.setClass(TrialReportActivity.this, TrialReportDetailActivity.class);
				toNextIntent.putExtra("data", (TrialReportInfo)mReportAdapter.getItem(position));
				startActivity(toNextIntent);
			}
		});
		
		mReportGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setLastSelectContentPost(position);
				// Loads more only when the selection is in the last row and more than one row past
				// the position that last triggered a load. Example: with 9 items and mLastQuestPos
				// at 0, position 6 is above 3, so it loads and mLastQuestPos becomes 6.
				if (position >= mReportAdapter.getCount()-COL_COUNT) {
					if (position > (mLastQuestPos + COL_COUNT)) {
						mLastQuestPos = position;
						loadData();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mReportGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int lastPos = view.getLastVisiblePosition();	
                    // When scrolling stops with the last visible cell in the last row, a load is
                    // tried; loadData's own page check stops repeats.
                    if (lastPos >= mReportAdapter.getCount()-COL_COUNT) {
                    	loadData();
                    }
                }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		initSlideMenuType();
	}
	
	
	/**
	 * Looks up the catid for the label and acts only if it differs from the current one. It then
	 * restores the initial paging values, empties the grid, requests page 1 and rewrites the
	 * subtitle.
	 */
	private void switchType(String typeName, int position) {
		if ((typeName != null) && !typeName.isEmpty()) {
			Integer type = mTypeHash.get(typeName);
			if (!mCurrentType.equals(type)) {
				setMenuItemSelected(position);
				mCurrentType = type;
				mQuestPage = 1;
				mLastPage = -1;
				mPageNum = 100;
				mLastQuestPos = 0;
				if (mReportAdapter != null) {
					mReportAdapter.clear(true);
				}
				getTrialReportList();
				//切换标题
				TextView tvSecond = (TextView)findViewById(R.id.tv_second);
				String combinString;
				// With both at 0 only the "all" label is shown. Otherwise the category and sort
				// labels are joined, which relies on each id equalling its array position as built
				// in initSlideMenuType.
				if (mCurrentType == 0 && mSubCurrentType == 0) {
					combinString = mTypeArray.get(mCurrentType);
				} else {
					combinString = mTypeArray.get(mCurrentType)+mSubTypeArray.get(mSubCurrentType);
				}
				tvSecond.setText(combinString);
			}
		}
	}
	
	/**
	 * Same as switchType, but for the sort order and its sub-menu.
	 */
	private void switchSubType(String typeName, int position) {
		if ((typeName != null) && !typeName.isEmpty()) {
			Integer type = mSubTypeHash.get(typeName);
			if (!mSubCurrentType.equals(type)) {
				setSubMenuItemSelected(position);
				mSubCurrentType = type;
				mQuestPage = 1;
				mLastPage = -1;
				mPageNum = 100;
				mLastQuestPos = 0;
				if (mReportAdapter != null) {
					mReportAdapter.clear(true);
				}
				getTrialReportList();
				//切换标题
				TextView tvSecond = (TextView)findViewById(R.id.tv_second);
				String combinString;
				if (mCurrentType == 0 && mSubCurrentType == 0) {
					combinString = mTypeArray.get(mCurrentType);
				} else {
					combinString = mTypeArray.get(mCurrentType)+mSubTypeArray.get(mSubCurrentType);
				}
				tvSecond.setText(combinString);
			}
		}
	}

	/**
	 * Reached after the paging fields have been reset, so loadData sends page 1.
	 */
	private void getTrialReportList() {
		loadData();
	}

	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		if (type != null) {
			// Only the reply to the latest request closes the dialog; an older reply leaves it
			// showing.
			if (type.equals("report_list" + mListRequest) && waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			if (obj != null) {
				try {
					String apiFlag = obj.getString("api");
					// A reply without an "api" key counts as success, but only a status of 0 is
					// parsed.
					if (apiFlag == null) { //请求成功
						JSONObject jsonObject = obj.getJSONObject("data");
						int status = obj.getIntValue("status");
						if (status == 0) {
							//成功返回
							jsonObject.getIntValue("count");
							if (type.equals("report_list" + mListRequest)) { //加载报告列表
								// Advanced before parsing, so the next loadData asks for the
								// following page even if parsing later fails.
								mQuestPage++;
								JSONArray jsonObjs = jsonObject.getJSONArray("reportList");
								ArrayList<TrialReportInfo> pageInfos = new ArrayList<TrialReportInfo>();
								pageInfos.clear();
								JSONObject jsonObj = null;
								for (int i = 0; i < jsonObjs.size(); i++) {
									try {
										jsonObj = (JSONObject)jsonObjs.get(i);
										// A null or non-object entry ends the loop, and the
										// entries after it are dropped.
										if (jsonObj == null) break;
									} catch (Exception e) {
										System.out.println("Jsons parse error !");
										e.printStackTrace();
										break;
								    }
									TrialReportInfo app = new TrialReportInfo();
									String title = jsonObj.getString("title");
									// A missing or empty title skips unescaping.
									if (title != null && !title.isEmpty()) {
										// Titles arrive HTML-escaped, e.g. "&amp;" becomes "&". A
										// missing title becomes "".
										title = StringEscapeUtils.unescapeHtml(title);
									}
									if (title == null) title = "";
									app.setTitle(title);
									app.setDesc(jsonObj.getString("article"));
									app.setImage(jsonObj.getString("pic"));
									app.setStatus(jsonObj.getIntValue("status"));
									app.setTimeLine(jsonObj.getString("dateline"));
									app.setComments(jsonObj.getIntValue("comments"));
									app.setLikes(jsonObj.getIntValue("likes"));
									app.setGrade(jsonObj.getString("grade"));
									app.setUrl(jsonObj.getString("url"));
									app.setId(jsonObj.getIntValue("id"));
									app.setHeadLogo(jsonObj.getString("avatar"));
									app.setName(jsonObj.getString("username"));
									
									pageInfos.add(app);
								}
								// Example: 9 parsed items mean more pages may follow, while 4 mark
								// this page as the last.
								mPageNum = pageInfos.size();
								int oldCount = 0;
								// The first reply creates the adapter with this page's list; later
								// replies append to it.
								if (mReportAdapter == null) {
									oldCount = 0;
								} else {
									oldCount = mReportAdapter.getCount();
								}
								if (mReportAdapter == null) {
									mReportAdapter = new TrialReportAdapter(this,pageInfos);
									mReportGridView.setAdapter(mReportAdapter);
								} else {
									mReportAdapter.addData(pageInfos);
								}
								
								if (mReportAdapter.getCount() <= 0) {
									TextView emptyView = (TextView) findViewById(R.id.empty);
									emptyView.setText(R.string.no_report_yet);
								} else {
									// After the first non-empty page, focus moves to the grid
									// unless a menu is open. In that case the method returns early
									// and checkEmpty is not reached.
									if (oldCount <= 0) {
										if (menuIsShow == false && subMenuIsShow == false) {
											mReportGridView.requestFocus();
										} else {
											return;
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					
				}
				checkEmpty(type);
			}
		}
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
		// Resets mLastPage so the next trigger sends the same page again; failures of older
		// requests are ignored.
		if (type != null && type.equals("report_list" + mListRequest)) {
			mLastPage = -1;
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			checkEmpty(type);
		}
	}
	
	/**
	 * Shows the empty text only when the latest request leaves the grid with no items, and hides
	 * it otherwise.
	 */
	private void checkEmpty(String type) {
		if (type != null && type.equals("report_list" + mListRequest)) {
			if (mEmptyView != null) {
				if (mReportAdapter == null || mReportAdapter.getCount() <= 0) {
					mEmptyView.setVisibility(View.VISIBLE);
				} else {
					mEmptyView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void onButton(View v) {
		switch (v.getId()) {
		// The left bar opens the slide menu, and the top-bar left button closes the screen.
		case R.id.leftbar: {
			showMenu();
		} break;
		case R.id.layout_topbar_left: {
			finish();
		} break;
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_top_in, R.anim.slide_bottom_out);
	}
	
	/**
	 * Fills both menus. Each label's id equals its list position, which the subtitle code in
	 * switchType and switchSubType depends on.
	 */
	private void initSlideMenuType() {
		mTypeArray.add("全部");
		mTypeHash.put("全部",0);
		mTypeArray.add("家电数码");
		mTypeHash.put("家电数码",1);
		mTypeArray.add("运动休闲");
		mTypeHash.put("运动休闲",2);
		mTypeArray.add("汽车用品");
		mTypeHash.put("汽车用品",3);
		mTypeArray.add("玩具饰品");
		mTypeHash.put("玩具饰品",4);
		setSlideMenuMainArray(mTypeArray);
		
		mSubTypeArray.add("全部");
		mSubTypeHash.put("全部",0);
		mSubTypeArray.add("最新");
		mSubTypeHash.put("最新",1);
		mSubTypeArray.add("周排行");
		mSubTypeHash.put("周排行",2);
		mSubTypeArray.add("月排行");
		mSubTypeHash.put("月排行",3);
		setSlideMenuSubArray(mSubTypeArray);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
		hideMenuRightNow();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

}
