/*
 * Shows one trial report's comments as a paged, focus-driven list, with a QR code for the report
 * and an agree action on each comment. loadData builds a page URL from mQuestPage and
 * QUEST_MAX_COUNT and sends it through HttpRequestCtrl. The reply comes back to onHttpSuccess or
 * onHttpFailed under the type "comment_list". A successful reply advances mQuestPage, appends
 * items to the CommentsAdapter and rewrites the count label. Paging starts in onCreate and
 * continues when the list idles with its last row visible or the last row is selected; mLastPage
 * and mPageNum stop duplicate and past-the-end requests. Agree requests put the comment id in
 * their type string, and isDing allows only one at a time.
 */
package com.ralvador.chbbs.trial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.adapter.CommentsAdapter;
import com.ralvador.chbbs.common.QRCodeUtil;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrialCommentsActivity extends Activity implements
		HttpRequestInterface, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener,
		AdapterView.OnItemClickListener {

	/**
	 * Set as the what of the delayed message that moves focus to the list when the first comments
	 * arrive; mHandler does not read it.
	 */
	private static final int REQUEST_FOCUS = 101;
	/**
	 * Sent as pagesize in every list request. A reply with fewer items than this marks the last
	 * page.
	 */
	private static final int QUEST_MAX_COUNT = 12;
	/**
	 * Passed to the CommentsAdapter constructor.
	 */
	private static final int COL_COUNT = 1;

	private GridView mListView = null;
	private LinearLayout mQrCodeLayout = null;
	private LinearLayout mCommentBtn = null;
	private TextView mCounts = null;
	private TextView mEmpty = null;
	private ImageView mQrImageView = null;

	private CommentsAdapter mAdapter = null;
	private WaitProgressDialog waitDialog;

	private int page = 1;
	private boolean isLoading = false;
	/**
	 * Row whose agree option is shown. Selecting, clicking or leaving the list hides that option
	 * again.
	 */
	private View mLastSelectItem = null;
	private int mLastSelectPos = -1;
	/**
	 * Next page to request, starting at 1. Only a comment_list reply without an "api" key advances
	 * it.
	 */
	private int mQuestPage = 1;
	/**
	 * The page number last requested. loadData returns while it equals mQuestPage, so each page
	 * number is sent once until a successful reply advances mQuestPage or a failed one resets this.
	 */
	private int mLastPage = -1;
	/**
	 * Item count of the last parsed page. It starts at 100 (at least 12) so the first request goes
	 * out. Example: page 3 returns 5 items, so mPageNum becomes 5 and mQuestPage becomes 4. The
	 * next loadData sets mLastPage to 4 and returns, and every later call stops at the first
	 * check.
	 */
	private int mPageNum = 100;
	/**
	 * Position of the selection that last started a load. A new load needs the selection to move
	 * more than one row past it.
	 */
	private int mLastQuestPos = 0;

	private TrialReportInfo mReportInfo = null;

	/**
	 * Holds the server's count. The labels fall back to the adapter count while this is 0.
	 */
	private int mTotalNum = 0;// total comment count
	/**
	 * Set by agreeOperate while an agree request is pending. The agree paths of onHttpSuccess,
	 * onHttpFailed and the catch block clear it.
	 */
	private boolean isDing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		if (intent != null) {
			// This report's id goes into both the comment-list URL and the QR code URL.
			mReportInfo = (TrialReportInfo) intent.getSerializableExtra("data");
		}

		setContentView(R.layout.ac_comments);

		mCommentBtn = (LinearLayout) findViewById(R.id.comment_btn);
		mCommentBtn.setOnFocusChangeListener(this);
		// Returning true consumes every touch. The QR toggle runs only on ACTION_DOWN, so it
		// toggles once per touch.
		mCommentBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showQrCode(mCommentBtn);
					// hide the agree option of the last selected item
					if (mLastSelectItem != null) {
						LinearLayout agreeOp = (LinearLayout) mLastSelectItem
								.findViewById(R.id.alert_up_op);
						agreeOp.setVisibility(View.GONE);
					}
				}
				return true;
			}

		});
		mListView = (GridView) findViewById(R.id.tlv_list);
		mListView.setOnFocusChangeListener(this);
		mListView.setOnItemSelectedListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

					// scrolled to the bottom
					if (view.getLastVisiblePosition() >= mAdapter.getCount() - 1) {
						// load the next page
						loadData();
					}
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

		});
		mQrCodeLayout = (LinearLayout) findViewById(R.id.qr_area);
		mQrImageView = (ImageView) findViewById(R.id.qrcode);
		mEmpty = (TextView) findViewById(R.id.tv_empty);
		mCounts = (TextView) findViewById(R.id.counts);
		// Requests page 1. mLastPage is still -1, so the duplicate check passes.
		loadData();
	}

	/**
	 * Built on the UI thread, so the focus calls in handleMessage run there. Every message it
	 * receives moves focus the same way.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// move focus from the comment button to the list
			mCommentBtn.clearFocus();
			mListView.requestFocus();
		}
	};

	/**
	 * Loads the next page of comments.
	 */
	private void loadData() {
		// this page was already requested
		if (mLastPage == mQuestPage) {
			return;
		}

		// A short previous page means no more pages. Recording the page here makes later calls
		// return at the first check without any network request.
		if (mPageNum < QUEST_MAX_COUNT) {
			mLastPage = mQuestPage;
			return;
		}

		// only show the progress dialog for the first page
		if (mQuestPage == 1) {
			if (waitDialog == null) {
				waitDialog = new WaitProgressDialog(this);
			}
			if (waitDialog != null) {
				if (!waitDialog.isShowing()) {
					waitDialog.show();
				}
			}
		}

		// send the request
		String url = XConstants.X_TRIAL_REPORT_COMMENT + "&page=" + mQuestPage
				+ "&pagesize=" + QUEST_MAX_COUNT + "&reportid="
				+ mReportInfo.getId();
		// Recorded before sending, so a second trigger before the reply is dropped. onHttpFailed
		// resets it to -1 so the same page can be retried.
		mLastPage = mQuestPage;
		HttpRequestCtrl.httpRequest(this, url, this, "comment_list");
	}

	public void goBack(View v) {
		this.finish();
	}

	/**
	 * Uses the app's external files directory when storage is mounted and that directory exists.
	 * Otherwise it uses the internal files directory.
	 */
	protected String getFileRoot(Context context) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File extFiles = context.getExternalFilesDir(
					null);
			if (extFiles != null) {
				return extFiles.getAbsolutePath();
			}
		}
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * Shows the QR code of the report.
	 */
	private void showQrCode() {
		if (mReportInfo == null)
			return;

		final String qrurl = "http://bbs.trialforum.example/plugin.php?id=tryout&ac=report&cid="
				+ mReportInfo.getId();
		final String filePath = getFileRoot(this) + File.separator
				+ "qr_thread.jpg";
		new Thread(new Runnable() {

			@Override
			public void run() {

				boolean success = QRCodeUtil.createQRImage(qrurl, 400, 400,
						null, filePath);
				if (success) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							mQrImageView.setImageBitmap(BitmapFactory
									.decodeFile(filePath));
						}
					});
				}
			}
		}).start();
		mQrCodeLayout.setVisibility(View.VISIBLE);
	}

	private void hideQrCode() {
		mQrCodeLayout.setVisibility(View.GONE);
	}

	/**
	 * Toggles the QR area by its visibility: GONE shows it, any other state hides it.
	 */
	public void showQrCode(View v) {
		if (mQrCodeLayout.getVisibility() == View.GONE) {
			showQrCode();
		} else {
			hideQrCode();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		return super.dispatchKeyEvent(event);
	}

	private int oldPos = -1;

	@Override
	public void onItemSelected(AdapterView<?> parentView, View itemView,
			int position, long id) {
		if (itemView != null) {
			// Example: with 12 items, selecting position 11 passes 11 > 0 + 1, records 11 and
			// loads. After 24 items, position 23 passes 23 > 12.
			if (position >= mAdapter.getCount() - 1
					&& position > mLastQuestPos + 1) {
				mLastQuestPos = position;
				loadData();
			}
			LinearLayout agreeOp = (LinearLayout) itemView
					.findViewById(R.id.alert_up_op);

			agreeOp.setVisibility(View.VISIBLE);

			// The same view reselected keeps its option visible. Only a different previous row is
			// hidden.
			if (mLastSelectItem != null) {
				if (mLastSelectItem == itemView) {
				} else {
					agreeOp = (LinearLayout) mLastSelectItem
							.findViewById(R.id.alert_up_op);
					agreeOp.setVisibility(View.GONE);
				}
			}

			if (mAdapter != null) {
				// Shows position + 1 against the server total, or against the adapter count while
				// the total is 0.
				mCounts.setText(getString(R.string.comment_index_count,
						position + 1, mTotalNum == 0 ? mAdapter.getCount()
								: mTotalNum));
			}

			mLastSelectItem = itemView;
			mLastSelectPos = position;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus on the comment button shows the QR code and losing it hides it. Focus on the list
		// restores the selector background and agree option and shows the index. Losing list focus
		// clears both and shows the total.
		switch (v.getId()) {
		case R.id.comment_btn:
			if (hasFocus) {
				showQrCode();
			} else {
				hideQrCode();
			}
			break;
		case R.id.tlv_list:
			if (hasFocus) {
				if (mLastSelectItem != null) {
					mLastSelectItem
							.setBackgroundResource(R.drawable.comments_item_selector);
				}

				View selectedView = mListView.getSelectedView();
				if (selectedView != null) {
					LinearLayout agreeOp = (LinearLayout) selectedView
							.findViewById(R.id.alert_up_op);
					if (agreeOp != null) {
						agreeOp.setVisibility(View.VISIBLE);
					}
				}

				if (mAdapter != null) {
					if (mListView.getSelectedItemPosition() >= 0) {
						mCounts.setText(getString(
								R.string.comment_index_count,
								mListView.getSelectedItemPosition() + 1,
								mTotalNum == 0 ? mAdapter.getCount()
										: mTotalNum));
					} else {
						mCounts.setText(getString(
								R.string.total_count,
								mTotalNum == 0 ? mAdapter.getCount()
										: mTotalNum));
					}
				}
			} else {
				if (mLastSelectItem != null) {

					LinearLayout agreeOp = (LinearLayout) mLastSelectItem
							.findViewById(R.id.alert_up_op);
					agreeOp.setVisibility(View.GONE);
					mLastSelectItem.setBackgroundResource(R.color.transparent);
				}
				if (mAdapter != null) {
					mCounts.setText(getString(R.string.total_count,
							mTotalNum == 0 ? mAdapter.getCount() : mTotalNum));
				}
			}
			break;
		}
	}

	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		if (type != null) {
			if (type.equals("comment_list")) {
				// Any comment_list reply closes the dialog, including one with a null body.
				if (waitDialog != null) {
					if (waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
				}
			}
			if (obj == null) {
				return;
			}
			try {
				// Any reply carrying an "api" key is dropped, including agree replies, which still
				// clear isDing. For the list, mQuestPage then stays put and mLastPage blocks a retry
				// of that page.
				String apiFlag = obj.getString("api");
				if (apiFlag != null) {
					if (type.startsWith("comment_agree")) {
						isDing = false;
					}
					return;
				}

				if (type.equals("comment_list")) {
					// Advanced before parsing, so a reply that throws later in this block still
					// moves on to the next page.
					mQuestPage++;
					JSONObject jsonObject = obj.getJSONObject("data");

					ArrayList<TrialCommentInfo> pageInfos = new ArrayList<TrialCommentInfo>();
					pageInfos.clear();
					int count = jsonObject.getIntValue("count");
					mTotalNum = count;
					// If count is 0, the block below is skipped. The label then keeps this bare
					// number, mPageNum stays unchanged and no items are added.
					mCounts.setText(mTotalNum + "");
					if (count > 0) {
						JSONArray jsonObjs = jsonObject
								.getJSONArray("commentList");
						// Stops at the first null or unreadable element and keeps the items parsed
						// before it.
						for (int i = 0; i < jsonObjs.size(); i++) {
							JSONObject jsonObj = null;
							try {
								jsonObj = (JSONObject) jsonObjs.get(i);
								if (jsonObj == null) {
									break;
								}
							} catch (Exception e) {
								System.out.println("Jsons parse error !");
								e.printStackTrace();
								break;
							}
							TrialCommentInfo info = new TrialCommentInfo();
							info.setAgree(jsonObj.getIntValue("agree"));
							info.setContent(jsonObj.getString("message"));
							info.setDateLine(jsonObj.getString("dateline"));
							info.setDisagree(jsonObj.getIntValue("disagree"));
							info.setHeadLogo(jsonObj.getString("avatar"));
							info.setId(jsonObj.getIntValue("id"));
							info.setUserName(jsonObj.getString("username"));
							pageInfos.add(info);
						}

						mPageNum = pageInfos.size();

						// Captured before appending so the first non-empty page can be detected
						// below.
						int oldCount = 0;
						if (mAdapter == null) {
							oldCount = 0;
						} else {
							oldCount = mAdapter.getCount();
						}

						if (mAdapter == null) {
							mAdapter = new CommentsAdapter(this, pageInfos,
									COL_COUNT);
							mListView.setAdapter(mAdapter);
						} else {
							mAdapter.addData(pageInfos, true);
						}

						if (mAdapter.getCount() == 0) {
							mListView.setVisibility(View.GONE);
							mEmpty.setVisibility(View.VISIBLE);
							mCounts.setText(getString(R.string.total_count, 0));
						} else {
							mEmpty.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
							if (mAdapter != null) {
								if (mListView.isFocused()) {
									if (mListView.getSelectedItemPosition() >= 0) {
										mCounts.setText(getString(
												R.string.comment_index_count,
												mListView
														.getSelectedItemPosition() + 1,
												mTotalNum));
									} else {
										mCounts.setText(getString(
												R.string.total_count, mTotalNum));
									}
								} else {
									mCounts.setText(getString(
											R.string.total_count, mTotalNum));
								}
							}
						}

						// Only the reply that first fills the list moves focus off the comment
						// button.
						if (oldCount <= 0) {
							if (mAdapter.getCount() > 0) {
								Message msg = Message.obtain();
								msg.what = REQUEST_FOCUS;
								mHandler.sendMessageDelayed(msg, 50);
							}
						}

					}
				} else if (type.startsWith("comment_agree")) {
					if (obj.getIntValue("errno") == 0) {
						// Strips every non-digit from the type. Example: "comment_agree57" becomes
						// "57", which parses to 57.
						Pattern p = Pattern.compile("[^0-9]");
						Matcher m = p.matcher(type);

						int id = Integer.parseInt((m.replaceAll("")).trim());
						mAdapter.agreePlus(id);
					} else {
						String errMsg = obj.getString("errmsg");
						if (errMsg == null) {
							errMsg = getString(R.string.agree_failed);
						}
						Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
					}
					isDing = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (type.equals("comment_list")) {
					if (mAdapter == null || mAdapter.getCount() == 0) {
						mListView.setVisibility(View.GONE);
						mEmpty.setVisibility(View.VISIBLE);
						mCounts.setText(getString(R.string.total_count, 0));
					}
				} else if (type.startsWith("comment_agree")) {
					isDing = false;
				}
			}
		}
	}

	@Override
	public void onHttpFailed(String result, String type) {
		if (type != null) {
			if (type.equals("comment_list")) {
				mLastPage = -1;
				if (waitDialog != null) {
					if (waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
				}
				if (mAdapter == null || mAdapter.getCount() == 0) {
					mListView.setVisibility(View.GONE);
					mEmpty.setVisibility(View.VISIBLE);
					mCounts.setText(getString(R.string.total_count, 0));
				}
			} else if (type.startsWith("comment_agree")) {
				isDing = false;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The first click on a row reveals its agree option. A click while the option is visible
		// sends the agree request.
		LinearLayout agreeOp = (LinearLayout) view.findViewById(R.id.alert_up_op);

		if (agreeOp.getVisibility() == View.GONE) {
			agreeOp.setVisibility(View.VISIBLE);
		} else {
			agreeOperate(position);
		}

		if (mLastSelectItem != null) {
			if (mLastSelectItem == view) {
			} else {
				agreeOp = (LinearLayout) mLastSelectItem
						.findViewById(R.id.alert_up_op);
				agreeOp.setVisibility(View.GONE);
			}
		}

		mLastSelectItem = view;
		mLastSelectPos = position;
	}

	private void agreeOperate(int pos) {
		if (isDing) {
			return;
		}

		isDing = true;

		Object obj = mAdapter.getItem(pos);

		if (obj != null) {
			int commentId = ((TrialCommentInfo) obj).getId();
			// The comment id goes into both the URL and the reply type, so onHttpSuccess can
			// recover it.
			String url = XConstants.X_TRIAL_COMMENT_AGREE + "&replyid="
					+ commentId + "&type=" + 1;
			HttpRequestCtrl.httpRequest(this, url, this, "comment_agree"
					+ commentId);
		}
	}

	@Override
	protected void onPause() {
		// MobclickAgent.onPause and onResume pair analytics session tracking with the Activity
		// lifecycle.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
