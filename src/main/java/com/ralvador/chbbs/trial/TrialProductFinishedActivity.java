/*
 * Shows a paged grid of trial products fetched from the server and filtered by a type picked in a
 * slide menu; tapping an item opens its report screen. loadData builds each page request and tags
 * it with a running counter. onHttpSuccess and onHttpFailed drop replies whose tag is stale,
 * append parsed items to the adapter, and toggle the wait dialog and the empty view. The paging
 * fields are shared by these methods and reset by switchType. For the "all" type, getNextTypeData
 * walks the applying, coming and finished phases in turn, paging each from page one into the same
 * list.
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

public class TrialProductFinishedActivity extends TvCommonActivity implements
		HttpRequestInterface {

	private static final int COL_COUNT = 5;//GridView列数
	private HashMap<String,Integer> mTypeHash = new HashMap<String,Integer>();//全部类型哈希map<String, Integer> 

	private LeftBar mLeftBar;//侧边类型栏
	private GridView mFinishedGridView;//试用列表Grid

	private SlideMenu mSlideMenu;//侧边类型选择区域
	private FrameLayout mMainContent;//Grid区域
	private View mMaskView;//遮罩layout
	private TextView mEmptyView;//列表为空时显示的view
	
	ArrayList<String> mTypeArray = new ArrayList<String>();//类型Array<String>

	private WaitProgressDialog waitDialog;//请求网络时等待的progressDialog

	private Integer mCurrentType = 0;//当前选择的试用商品类型，0为全部
	private static final int QUEST_MAX_COUNT = 15;//每次请求加载的数据条数

	private TrialProductAdapter mProductAdapter;

	private int mQuestPage = 1;//默认的请求网络数据的页码
	private int mLastPage = -1;//上次请求网络数据的页码
	/**
	 * Starts above QUEST_MAX_COUNT so the first request is never skipped. A reply with fewer
	 * items, for example 9 < 15, marks that page as the last one.
	 */
	private int mPageNum = 100;//上次返回的试用商品条数，默认100
	/**
	 * Selected grid position that last triggered a load, so a new load waits until the selection
	 * moves more than one row further.
	 */
	private int mLastQuestPos = 0;//上次请求数据的位置position
	/**
	 * In "all" mode it sums the count reported on each phase's first page. The adapter size is
	 * compared against it to tell when a phase is drained.
	 */
	private int totalCount = 0;//请求网络总数据的条数
	/**
	 * Numbers the list requests. Only the reply tagged with the latest number is used, so a reply
	 * for a type left meanwhile is dropped.
	 */
	private int mListRequest = 0;

	/**
	 * loadData only sends requests in the three *_START phases. Any other value, such as
	 * FINISHED_END after the last phase, makes it return without a request.
	 */
	private enum QUEST_ALL_STATUS {//请求网络“全部”试用产品时所处的阶段，IDLE：未开始
		IDLE, APPLYING_START, APPLYING_END, COMING_START, COMING_END, FINISHED_START, FINISHED_END
	};

	private QUEST_ALL_STATUS mQuestStatus = QUEST_ALL_STATUS.APPLYING_START;// 默认为申请中
	/**
	 * Phase of the last request sent. When it differs from mQuestStatus, a new phase may request
	 * page 1 again even though mLastPage already equals 1.
	 */
	private QUEST_ALL_STATUS mLastStatus = QUEST_ALL_STATUS.IDLE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_product_finished);

		Intent intent = getIntent();
		if (intent != null) {
			// 0 means "all" and switches loadData to phase-by-phase loading.
			mCurrentType = intent.getIntExtra("type", 0);//初始化试用商品类型
		}

		initTopbar();
		initUI();
		loadData();
	}

	/**
	 * Requests the next page for the current type. It is a no-op when that page is already asked
	 * for or the previous page came back short.
	 */
	private void loadData() {
		if (mCurrentType != 0) {
			// This page was already requested, so a second scroll or selection event must not send
			// a duplicate.
			if (mLastPage == mQuestPage) {
				return;
			}
			// The previous page was short, so no pages remain for this type.
			if (mPageNum < QUEST_MAX_COUNT) {
				mLastPage = mQuestPage;
				return;
			} else {

				// The wait dialog only shows on the first page, so later pages load behind the
				// visible grid.
				if (mQuestPage == 1) {
					if (null == waitDialog) {
						waitDialog = new WaitProgressDialog(this);
					}
					if (null != waitDialog && !waitDialog.isShowing()) {
						waitDialog.show();
					}
				}
				TextView tv = (TextView) findViewById(R.id.empty);
				tv.setVisibility(View.GONE);

				final String url = XConstants.X_TRIAL_LIST_REQUEST
						+ "&page="
						+ mQuestPage
						+ "&pagesize="
						+ QUEST_MAX_COUNT
						+ "&status="
						+ (mCurrentType == 0 ? "" : mCurrentType);
				// The page is marked as requested before the reply arrives, which is what the
				// guard above relies on.
				mLastPage = mQuestPage;

				HttpRequestCtrl.httpRequest(TrialProductFinishedActivity.this,
						url, this, "product_list" + mCurrentType + "_" + (++mListRequest));
			}

		} else {
			// Same page in the same phase means the request is already pending. A changed phase
			// lets page 1 be asked for again.
			if (mLastPage == mQuestPage) {

				if (mLastStatus == mQuestStatus) {
					return;
				} else {
					mLastStatus = mQuestStatus;
				}
			}

			if (mPageNum < QUEST_MAX_COUNT) {

				if (mLastStatus == mQuestStatus) {
					mLastPage = mQuestPage;
					return;
				} else {
					mLastStatus = mQuestStatus;
				}
			}

			String url;

			int status;

			// Maps the phase to the server status: coming 1, applying 2, finished 3. Any other
			// phase stops loading.
			if (mQuestStatus == QUEST_ALL_STATUS.COMING_START) {
				status = 1;
			} else if (mQuestStatus == QUEST_ALL_STATUS.APPLYING_START) {
				status = 2;
			} else if (mQuestStatus == QUEST_ALL_STATUS.FINISHED_START) {
				status = 3;
			} else {
				return;
			}

			// Only the first page of the first phase shows the dialog, because later phases keep
			// filling the same list.
			if (mQuestStatus == QUEST_ALL_STATUS.APPLYING_START) {
				if (mQuestPage == 1) {
					if (mQuestPage == 1) {
						if (null == waitDialog) {
							waitDialog = new WaitProgressDialog(this);
						}
						if (null != waitDialog && !waitDialog.isShowing()) {
							waitDialog.show();
						}
					}
				}
			}

			TextView tv = (TextView) findViewById(R.id.empty);
			tv.setVisibility(View.GONE);

			url = XConstants.X_TRIAL_LIST_REQUEST + "&page=" + mQuestPage
					+ "&pagesize=" + QUEST_MAX_COUNT + "&status=" + status;
			mLastPage = mQuestPage;

			// The phase is recorded with the page so the guards at the top can tell a repeat from
			// a new phase.
			mLastStatus = mQuestStatus;

			HttpRequestCtrl.httpRequest(TrialProductFinishedActivity.this, url,
					this, "product_list" + status + "_" + (++mListRequest));
		}

	}

	private void initTopbar() {
		TextView tvMain = (TextView) findViewById(R.id.tv_main);
		TextView tvSecond = (TextView) findViewById(R.id.tv_second);

		tvMain.setText(R.string.trial_product);
		tvSecond.setText(R.string.all);
	}

	private void initUI() {
		mLeftBar = (LeftBar) findViewById(R.id.leftbar);
		mLeftBar.getDownImage().setVisibility(View.GONE);
		mFinishedGridView = (GridView) findViewById(R.id.finished_grid);

		mSlideMenu = (SlideMenu) findViewById(R.id.slide_menu);
		mMainContent = (FrameLayout) findViewById(R.id.main_content);
		mMaskView = findViewById(R.id.mask);
		mEmptyView = (TextView) findViewById(R.id.empty);
		// Passes the mask and left bar to the base class, which handles the menu overlay.
		setMask(mMaskView, mLeftBar, null);


		addContentGrid(mFinishedGridView);
		setContentNumColumn(COL_COUNT);
		initSlideMenu(mMainContent, mSlideMenu, R.string.menu_type, -1,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position indexes mTypeArray, whose order is set in
						// initSlideMenuType.
						switchType(mTypeArray.get(position), position);
						hideMenuRightNow();
					}
				}, -1, -1, null);
		mFinishedGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent toNextIntent = new Intent();
						toNextIntent.setClass(
								TrialProductFinishedActivity.this,
								TrialProductReportsActivity.class);
						toNextIntent.putExtra("data",
								(TrialProductInfo) mProductAdapter
										.getItem(position));
						startActivity(toNextIntent);
					}
				});
		mFinishedGridView
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						setLastSelectContentPost(position);
						// Loads more once the selection reaches the last row and is over a row
						// past the last trigger. For example, with 15 items, position 10 gives 10
						// >= 10 and 10 > 0 + 5, so it loads and records 10.
						if (position >= mProductAdapter.getCount() - COL_COUNT) {
							if (position > mLastQuestPos + COL_COUNT) {
								mLastQuestPos = position;
								loadData();
							}
						}
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});
		mFinishedGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scrolling that comes to rest with the last row visible also fetches the next
                // page. loadData's guards absorb repeats.
                if(scrollState == SCROLL_STATE_IDLE){
                    if(view.getLastVisiblePosition() >= mProductAdapter.getCount() - COL_COUNT){
                        loadData();
                    }
                }
            }

        });
		// Fills the menu types after the slide menu has been set up above.
		initSlideMenuType();
	}

	/**
	 * Changes the filter to the type named in the menu, clears the list and starts again from page
	 * 1. Choosing the current type does nothing.
	 */
	private void switchType(String typeName, int position) {
		if (null == typeName || typeName.isEmpty()) {
			return;
		}

		Integer type = mTypeHash.get(typeName);

		if (!mCurrentType.equals(type)) {
			setMenuItemSelected(position);

			mCurrentType = type;

			// All paging and phase state returns to its start values so loadData treats this as a
			// fresh list.
			mQuestPage = 1;
			mLastPage = -1;
			mPageNum = 100;
			mLastQuestPos = 0;
			totalCount = 0;

			mLastStatus = QUEST_ALL_STATUS.IDLE;
			mQuestStatus = QUEST_ALL_STATUS.APPLYING_START;

			if (null != mProductAdapter) {
				mProductAdapter.clear(true);
			}

			getTrialProductFinishedList();

			TextView tvSecond = (TextView) findViewById(R.id.tv_second);
			// Works because each type's id equals its index in mTypeArray (0 to 3).
			tvSecond.setText(mTypeArray.get(mCurrentType));
		}
	}

	private void getTrialProductFinishedList() {
		loadData();
	}

	/**
	 * 请求网络数据的回调方法，解析返回的试用商品列表JSONObject
	 */
	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		// Replies tagged with an older counter, for example from a type left meanwhile, are
		// ignored entirely.
		if (type != null && type.endsWith("_" + mListRequest)) {
			if (mCurrentType != 0) {
				if ((null != waitDialog) && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
			} else {
				// In "all" mode the dialog stays up while phases come back empty. It is dismissed
				// once items exist or the last phase has answered.
				if (type.startsWith("product_list")) {
					if (null != mProductAdapter && mProductAdapter.getCount() > 0) {
						if ((null != waitDialog) && waitDialog.isShowing()) {
							waitDialog.dismiss();
						}
					} else {
						if (mQuestStatus == QUEST_ALL_STATUS.FINISHED_START) {
							if ((null != waitDialog) && waitDialog.isShowing()) {
								waitDialog.dismiss();
							}
						}
					}
				}
			}

			if (obj != null) {
				try {
					String apiFlag = obj.getString("api");

					// The list is only parsed when the reply has no "api" field.
					if (apiFlag == null) {

						int errStatus = obj.getIntValue("errno");
						// A server error in "all" mode skips on to the next phase, and for a
						// single type it just reveals the empty view if nothing is shown.
						if (errStatus != 0) {
							if (mCurrentType == 0) {
								getNextTypeData();
							} else {

								if (mProductAdapter.getCount() <= 0) {
									mEmptyView.setVisibility(View.VISIBLE);
								}
							}
							return;
						}

						JSONObject jsonObject = obj.getJSONObject("data");

						int status = obj.getIntValue("errno");
						if (status == 0) {
							int count = jsonObject.getIntValue("count");
							if (type.startsWith("product_list")) {
								// The count is only added on page 1, so each phase adds its total
								// once. For example, applying 20 and coming 7 give 27.
								if (mQuestPage == 1) {
									totalCount += count;
								}

								// The page is advanced before parsing, so the next loadData asks
								// for the following page even if parsing fails later.
								mQuestPage++;
								JSONArray jsonObjs = jsonObject
										.getJSONArray("prodList");

								ArrayList<TrialProductInfo> pageInfos = new ArrayList<TrialProductInfo>();

								pageInfos.clear();

								for (int i = 0; i < jsonObjs.size(); ++i) {
									JSONObject jsonObj;
									try {
										jsonObj = (JSONObject) jsonObjs.get(i);
										if (null == jsonObj) {
											// A null or unreadable entry ends the page, and the
											// items read so far are still added.
											break;
										}

									} catch (Exception e) {
										System.out.println("Jsons parse error !");
										e.printStackTrace();
										break;
									}

									TrialProductInfo app = new TrialProductInfo();

									String title = jsonObj.getString("title");

									if (title != null && !title.isEmpty()) {
										title = StringEscapeUtils
												.unescapeHtml(title);
									}
									if (title == null) {
										title = "";
									}
									app.setTitle(title);

									String desc = jsonObj.getString("article");

									if (desc != null) {
										// Line breaks are removed before unescaping HTML entities
										// so the description shows on one line.
										desc = desc.replaceAll("\r|\n", "");
									}

									if (desc != null && !desc.isEmpty()) {
										desc = StringEscapeUtils
												.unescapeHtml(desc);
									}
									if (desc == null) {
										desc = "";
									}
									app.setDesc(desc);

									app.setImageUrl(jsonObj.getString("pic"));
									app.setStatus(jsonObj.getIntValue("status"));
									app.setAmount(jsonObj.getIntValue("amount"));
									app.setApplys(jsonObj.getIntValue("applys"));
									app.setCHCoinPrice(jsonObj
											.getIntValue("extcredits"));
									app.setDays(jsonObj.getIntValue("days"));
									app.setDetailUrl(jsonObj.getString("buyurl"));

									app.setId(jsonObj.getIntValue("id"));
									app.setEndTime(jsonObj.getString("enddate"));
									app.setReportNum(jsonObj
											.getIntValue("report"));

									pageInfos.add(app);
								}

								// The parsed size, not the server count, decides whether another
								// page exists.
								mPageNum = pageInfos.size();

								int oldCount;

								if (mProductAdapter == null) {
									oldCount = 0;
								} else {
									oldCount = mProductAdapter.getCount();
								}

								if (mProductAdapter == null) {
									mProductAdapter = new TrialProductAdapter(
											this, pageInfos);
									mFinishedGridView.setAdapter(mProductAdapter);
								} else {
									mProductAdapter.addData(pageInfos);
								}
								if (mProductAdapter.getCount() <= 0) {
									mEmptyView.setVisibility(View.VISIBLE);
								} else if (oldCount <= 0) {
									mEmptyView.setVisibility(View.GONE);

									// Focus moves to the grid only when the first items arrive and
									// neither menu is open, so an open menu keeps focus.
									if (!menuIsShow && !subMenuIsShow) {
										mFinishedGridView.requestFocus();
									}
								}

								if (mCurrentType == 0) {
									// When every item of the phases so far is loaded, for example
									// 20 of 20, the next phase starts. Its first page then adds
									// its own count to totalCount.
									if (mProductAdapter.getCount() >= totalCount) {
										getNextTypeData();
									}

								}
							}
						} else {
							if (mCurrentType == 0) {
								if (type.startsWith("product_list")) {
									getNextTypeData();
								}
							} else {
								if (mProductAdapter.getCount() <= 0) {
									mEmptyView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				} catch (Exception e) {

				}

				if (mCurrentType != 0) {
					if (null != mProductAdapter && mProductAdapter.getCount() > 0) {
						mEmptyView.setVisibility(View.GONE);
					} else {
						mEmptyView.setVisibility(View.VISIBLE);
					}
				} else {
					if (type != null && type.startsWith("product_list")) {
						// In "all" mode, a full page's worth of items is enough to hide the dialog
						// even while further phases load.
						if (null != mProductAdapter && mProductAdapter.getCount() >= QUEST_MAX_COUNT) {
							if ((null != waitDialog) && waitDialog.isShowing()) {
								waitDialog.dismiss();
							}
						}
						if (null != mProductAdapter && mProductAdapter.getCount() > 0) {
							mEmptyView.setVisibility(View.GONE);
						} else {
							if (mQuestStatus == QUEST_ALL_STATUS.FINISHED_START) {
								if (null != mProductAdapter && mProductAdapter.getCount() > 0) {
									mEmptyView.setVisibility(View.GONE);
								} else {
									mEmptyView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Advances the "all" mode phase: applying, then coming, then finished. It resets paging and
	 * loads page 1 of the new phase.
	 */
	private void getNextTypeData() {
		if (mQuestStatus == QUEST_ALL_STATUS.APPLYING_START) {
			mQuestStatus = QUEST_ALL_STATUS.COMING_START;

			mQuestPage = 1;
			mLastPage = -1;
			mPageNum = 100;

			loadData();
		} else if (mQuestStatus == QUEST_ALL_STATUS.COMING_START) {
			mQuestStatus = QUEST_ALL_STATUS.FINISHED_START;

			mQuestPage = 1;
			mLastPage = -1;
			mPageNum = 100;

			loadData();
		} else if (mQuestStatus == QUEST_ALL_STATUS.FINISHED_START) {
			// After the finished phase no further status exists, so loadData stops requesting.
			mQuestStatus = QUEST_ALL_STATUS.FINISHED_END;
		}
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
		// Stale failures are dropped the same way as stale successes.
		if (type == null || !type.endsWith("_" + mListRequest)) {
			return;
		}
		if (mCurrentType != 0) {
			if ((null != waitDialog) && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}

			if (null != mProductAdapter && mProductAdapter.getCount() > 0) {
				mEmptyView.setVisibility(View.GONE);
			} else {
				mEmptyView.setVisibility(View.VISIBLE);
			}
		} else {
			// Each branch closes the dialog, and the empty view shows only when the adapter is
			// still empty.
			if (type != null && type.startsWith("product_list")) {
				if (null != mProductAdapter && mProductAdapter.getCount() > 0) {
					if ((null != waitDialog) && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
					
					mEmptyView.setVisibility(View.GONE);
				} else {
					if ((null != waitDialog) && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}

					if (null != mProductAdapter && mProductAdapter.getCount() > 0) {
						mEmptyView.setVisibility(View.GONE);
					} else {
						mEmptyView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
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
		default:
			break;
		}

	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Builds the menu labels and their ids. The insertion order must match the ids, because
	 * switchType reads labels back by id.
	 */
	private void initSlideMenuType() {

		String item_name = "全部";
		mTypeArray.add(item_name);
		mTypeHash.put(item_name, 0);
		item_name = "即将开始";
		mTypeArray.add(item_name);
		mTypeHash.put(item_name, 1);
		item_name = "申请中";
		mTypeArray.add(item_name);
		mTypeHash.put(item_name, 2);
		item_name = "已结束";
		mTypeArray.add(item_name);
		mTypeHash.put(item_name, 3);

		setSlideMenuMainArray(mTypeArray);
	}

	@Override
	protected void onResume() {
		// Starts the analytics session for this screen and closes any open menu when returning to
		// it.
		MobclickAgent.onResume(this);
		super.onResume();
		hideMenuRightNow();
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
