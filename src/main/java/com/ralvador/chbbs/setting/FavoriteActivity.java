/*
 * Shows the user's favorites as a one-column list that is loaded page by page from the server API.
 * loadData builds the favorite_list request and records which page is in flight. onHttpSuccess
 * parses each page into AppInfo rows, builds FavoriteAdapter on the first page and appends later
 * pages to it. onHttpFailed clears the in-flight mark so that page can be requested again.
 * Scrolling to the last row, or selecting it, asks for the next page. Tapping a row opens a detail
 * screen chosen by the row's kind, and a result saying the item is no longer a favorite resets
 * paging and reloads from page 1.
 */
package com.ralvador.chbbs.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.activities.ActivityDetail;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.detail.TopicDetailActivity;
import com.ralvador.chbbs.download.DownloadDetailActivity;
import com.ralvador.chbbs.download.DownloadItem;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.ralvador.chbbs.trial.TrialReportDetailActivity;
import com.ralvador.chbbs.trial.TrialReportInfo;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 收藏夹页面
 * 
 */
public class FavoriteActivity extends Activity implements
		HttpRequestInterface {
	private static final int COL_COUNT = 1;
	/**
	 * Page size sent in the size parameter of each request; loadData also compares mPageNum with
	 * it.
	 */
	private static final int QUEST_MAX_COUNT = 12;
	private GridView mGridView;
	private FavoriteAdapter mAdapter;
	private View mLastItem = null;
	private WaitProgressDialog waitDialog;

	/**
	 * Next page to request, starting at 1; each non-null response increments it.
	 */
	private int mQuestPage = 1;
	/**
	 * Page whose request was last sent, or -1 when none is pending; loadData does nothing while
	 * this equals mQuestPage.
	 */
	private int mLastPage = -1;
	private int mPageNum = 100;
	private int mLastQuestPos = 0;
	/**
	 * Total number of favorites reported by the server in data.total; it stays 0 until the first
	 * response, and while it is 0 or less loadData never stops paging.
	 */
	private int totalCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_school_detail);
		initTopbar();
		initData();
		initUI();
		// Runs after initUI so the grid already exists when the first response arrives and builds
		// the adapter.
		loadData();
	}

	private void initTopbar() {
		((TextView) findViewById(R.id.tv_main))
				.setText(R.string.title_favorite);
		findViewById(R.id.tv_second).setVisibility(View.GONE);
	}

	private void initData() {
	}

	/**
	 * Requests the next page, at most once per page number while it is on its way. mQuestPage only
	 * advances on a successful response, and a failure clears mLastPage, so a failed page is
	 * requested again.
	 */
	private void loadData() {
		if (mLastPage != mQuestPage) {
			// The wait dialog is shown only for the first page; later pages load behind the list
			// that is already visible.
			if (mQuestPage == 1) {
				if (waitDialog == null)
					waitDialog = new WaitProgressDialog(this);
				if (waitDialog != null && !waitDialog.isShowing())
					waitDialog.show();
			}
			// mPageNum starts at 100 and is set back to 100 on reset, so with those values the
			// request branch below is taken; a value below the page size would mark the page as
			// requested without sending anything.
			if (mPageNum < QUEST_MAX_COUNT) {
				mLastPage = mQuestPage;
			} else {
				// Paging stops once the adapter holds totalCount rows: with a total of 30 and 12
				// per page, pages 1 to 3 give 12, 24 and 30 rows, and after page 3 the test 30 <
				// 30 is false, so page 4 is never requested.
				if (mAdapter == null || totalCount <= 0
						|| mAdapter.getCount() < totalCount) {
					String url = Config.ServerApi + "favorite_list&size=" + QUEST_MAX_COUNT
							+ "&page=" + mQuestPage;
					// Set before the request so scroll and selection events that arrive while it
					// is pending do not send the same page twice.
					mLastPage = mQuestPage;
					HttpRequestCtrl.httpRequest(this, url, this,
							"favorite_list");
				}
			}
		}
	}

	private void initUI() {
		mGridView = (GridView) findViewById(R.id.grid_view);
		mGridView
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Selecting the last row, for example by moving the selection with keys,
						// requests the next page.
						if (FavoriteActivity.this.mAdapter != null
								&& position >= FavoriteActivity.this.mAdapter
										.getCount() - 1)
							loadData();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (FavoriteActivity.this.mAdapter != null) {
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						// Acts only when scrolling comes to rest with the last row visible; the
						// other scroll states do nothing.
						if (view.getLastVisiblePosition() >= FavoriteActivity.this.mAdapter
								.getCount() - 1) {
							loadData();
						}
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						break;
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void onButton(View v) {
		switch (v.getId()) {
		case R.id.layout_topbar_left:
			finish();
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Every detail screen is started with this request code. A favorite extra of false
			// means the item was removed, so paging state and the adapter are dropped and page 1
			// is fetched again; its response builds a new adapter.
			case XConstants.ACTIVITY_RESULT_FAVORITE_CHANGE:
				boolean isFavorite = data.getBooleanExtra("favorite", true);
				if (!isFavorite) {
					mQuestPage = 1;
					mLastPage = -1;
					mPageNum = 100;
					mLastQuestPos = 0;
					mAdapter = null;
					loadData();
				}
				break;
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
	public void onHttpSuccess(final JSONObject obj, final String type) {
		if (waitDialog != null && waitDialog.isShowing())
			waitDialog.dismiss();
		if (obj != null) {
			try {
				// Advanced before parsing, so a page whose body fails to parse is not requested
				// again.
				mQuestPage++;
				JSONObject jsonData = obj.getJSONObject("data");
				if (jsonData != null) {
					totalCount = jsonData.getIntValue("total");
					JSONArray jsonObjs = jsonData.getJSONArray("message");
					ArrayList<AppInfo> dataList = new ArrayList<AppInfo>();
					// Entries that are not JSON objects, or are null, are skipped, so a page can
					// add fewer rows than it lists.
					for (int i=0; i < jsonObjs.size(); i++) {
						JSONObject jsonObj = null;
						try {
							jsonObj = (JSONObject) jsonObjs.get(i);
						} catch (Exception e) {
							continue;
						}
						if (jsonObj == null)
							continue;

						AppInfo info = new AppInfo();
						info.setDateline(jsonObj.getString("date"));
						String title = jsonObj.getString("title");
						// Titles arrive HTML-escaped, so &amp; becomes &; a missing title becomes
						// an empty string.
						if (title != null && !title.isEmpty())
							title = StringEscapeUtils.unescapeHtml(title);
						if (title == null)
							title = "";
						info.setTitle(title);
						info.setId(jsonObj.getIntValue("id"));
						// Kind defaults to KIND_TRIAL and only idtype tid entries are remapped:
						// special 0 gives kind 0, 4 gives KIND_ACTIVITY and 127 gives
						// KIND_DOWNLOAD, while any other special value keeps KIND_TRIAL.
						info.setKind(Config.KIND_TRIAL);
						String idType = jsonObj.getString("idtype");
						if (idType != null && idType.equals("tid")) {
							int special = jsonObj.getIntValue("special");
							if (special == 0) {
								info.setKind(0);
							} else if (special == 4) {
								info.setKind(Config.KIND_ACTIVITY);
							} else if (special == 127) {
								info.setKind(Config.KIND_DOWNLOAD);
							}
						}
						// The adapter shows the name in its title view, so this leaves that view
						// blank.
						info.setName("");
						dataList.add(info);
					}
					// The click listener is attached only together with the first adapter; it
					// reads mAdapter at click time, so it always uses whichever adapter is
					// current.
					if (mAdapter == null) {
						mAdapter = new FavoriteAdapter(this, dataList);
						mGridView.setAdapter(mAdapter);
						mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										// getItem returns null for a position outside the list,
										// and the click is then ignored.
										AppInfo itemInfo = (AppInfo) mAdapter.getItem(position);
										if (itemInfo != null) {
											if (itemInfo.kind == Config.KIND_DOWNLOAD) {
												Intent in = new Intent(FavoriteActivity.this,
														DownloadDetailActivity.class);
												DownloadItem item = new DownloadItem();
												item.setTid(itemInfo.getId());
												item.setSubject(itemInfo.getTitle());
												item.setName(itemInfo.getTitle());
												in.putExtra("KEY", item);
												startActivityForResult(in, XConstants.ACTIVITY_RESULT_FAVORITE_CHANGE);
											} else if (itemInfo.kind == Config.KIND_ACTIVITY) {
												Intent intent = new Intent(FavoriteActivity.this,ActivityDetail.class);
												Bundle bundle = new Bundle();
												bundle.putInt("tid", itemInfo.getId());
												bundle.putInt("kind", itemInfo.getKind());
												bundle.putString("from", "favorite");
												intent.putExtras(bundle);
												startActivityForResult(intent, XConstants.ACTIVITY_RESULT_FAVORITE_CHANGE);
											} else if (itemInfo.kind == Config.KIND_TRIAL) {
												Intent intent = new Intent(FavoriteActivity.this,TrialReportDetailActivity.class);
												TrialReportInfo report = new TrialReportInfo();
												report.setId(itemInfo.getId());
												report.setName("");
												report.setTimeLine(itemInfo.getDateline());
												report.setTitle(itemInfo.getTitle());
												report.setHeadLogo("");
												intent.putExtra("data", report);
												startActivityForResult(intent, XConstants.ACTIVITY_RESULT_FAVORITE_CHANGE);
											} else {
												Intent intent = new Intent(FavoriteActivity.this,TopicDetailActivity.class);
												Bundle bundle = new Bundle();
												bundle.putInt("tid", itemInfo.getId());
												bundle.putInt("kind", itemInfo.getKind());
												intent.putExtras(bundle);
												startActivityForResult(intent, XConstants.ACTIVITY_RESULT_FAVORITE_CHANGE);
											}
										}
									}
								});
					} else {
						mAdapter.addItems(dataList, true);
					}
				}
			} catch (Exception e) {
				// A parse failure is logged, and the rows already parsed from this page are
				// discarded, because they are added only after the loop.
				Log.e("ZY", "onHttpSuccess e : " + e.getMessage());
			}
			// Runs even after a failed parse, so an empty result with no adapter shows the hint.
			checkEmpty();
		}
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
		if (waitDialog != null && waitDialog.isShowing())
			waitDialog.dismiss();
		// Only failures of the favorite_list request clear the in-flight mark, which lets the same
		// mQuestPage be requested on the next scroll.
		if ("favorite_list".equals(type))
			mLastPage = -1;
		checkEmpty();
	}

	private void checkEmpty() {
		// When there are no rows, the grid is hidden and the hint shown; this method only ever
		// hides the grid.
		if (mAdapter == null || mAdapter.getCount() <= 0) {
			mGridView.setVisibility(View.GONE);
			findViewById(R.id.tv_hint).setVisibility(View.VISIBLE);
		}
	}
}
