/*
 * Shows trial products on a TV-style screen in three stacked grids: coming, applying and finished.
 * Each grid has its own adapter, title and enclosing area. A slide menu of four labels maps to
 * type codes "", "1", "2" and "3", and switchType uses the code to decide which areas and titles
 * stay visible. After the adapters are filled, a delayed handler message moves focus to the first
 * non-empty grid, and onFocusChange highlights that grid's selected cell. Selecting a cell near
 * the end of a grid, or scrolling the page to the bottom, calls the finished-list loader.
 */
package com.ralvador.chbbs.trial;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.sample.TvCommonActivity;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.views.LeftBar;

import java.util.ArrayList;
import java.util.HashMap;

import reco.frame.tv.view.SlideMenu;

/**
 * Implements HttpRequestInterface so that onHttpSuccess and onHttpFailed receive responses keyed
 * by the TYPE_ constants, and implements OnFocusChangeListener for all three grids.
 */
public class TrialProductsActivity extends TvCommonActivity implements
		HttpRequestInterface, View.OnFocusChangeListener {
	private final static String TYPE_INCOMING = "incoming";
	private final static String TYPE_ON_TRIAL = "ontrial";
	private final static String TYPE_FINISHED = "finished";
	/**
	 * Message code that mHandler treats as "request focus on msg.obj".
	 */
	private static final int REQUEST_FOCUS_MSG = 101;

	private LinearLayout mComingArea, mApplyingArea, mFinishedArea;

	private SlideMenu mSlideMenu;
	private FrameLayout mMainContent;
	private LeftBar mLeftBar;
	private GridView mComingGrid, mApplyingGrid, mFinishedGrid;
	private TrialProductAdapter mComingAdapter = null;
	private TrialProductAdapter mApplyingAdapter = null;
	private TrialProductAdapter mFinishedAdapter = null;
	private TextView mEmptyView;
	/**
	 * Maps each slide-menu label to its type code. mTypeArray holds the same labels in menu order,
	 * so a menu position indexes mTypeArray directly.
	 */
	private HashMap<String, String> mTypeHash = new HashMap<String, String>();
	ArrayList<String> mTypeArray = new ArrayList<String>();
	/**
	 * The type code of the current filter. It starts as "", which means all three sections are
	 * shown.
	 */
	private String mCurrentType = "";
	/**
	 * Grids and adapters are appended in the same order (coming, applying, finished). The listener
	 * loop in initUI pairs them by index, so the two lists must stay aligned.
	 */
	private ArrayList<GridView> allGridViews = new ArrayList<GridView>();
	private ArrayList<TrialProductAdapter> allAdapters = new ArrayList<TrialProductAdapter>();
	private int mQuestPage = 1;
	private int mLastPage = -1;
	private static final int QUEST_MAX_COUNT = 15;
	private int mPageNum = 100;
	/**
	 * Position of the cell that last triggered a load from the item-selected listener. A new load
	 * needs the selection to move more than COL_COUNT cells past it.
	 */
	private int mLastQuestPos = 0;
	/**
	 * Cells per grid row. It is also used as "one row from the end" when deciding whether to load
	 * more.
	 */
	private static final int COL_COUNT = 5;
	private View mMaskView;
	private BottomScrollView mScrollView = null;
	private TextView mComingTitle = null;
	private TextView mApplyingTitle = null;
	private TextView mFinishedTitle = null;

	/**
	 * The last cell seen as selected in each grid, so onFocusChange can switch its background when
	 * the grid gains or loses focus.
	 */
	private View mComingSelectedItem = null;
	private View mApplyingSelectedItem = null;
	private View mFinishedSelectedItem = null;

	/**
	 * Runs on the thread that creates the activity. Focus requests are posted here so they execute
	 * on a later pass of the looper, after the current setup code returns.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_FOCUS_MSG:
				// Ignores any message whose obj is missing or is not a View.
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
		setContentView(R.layout.ac_trial_product);
		// Clears the list before initUI adds to it, so it only holds the grids of this creation.
		allGridViews.clear();
		initTopbar();
		initUI();
	}

	private void initTopbar() {
		TextView tvMain = (TextView) findViewById(R.id.tv_main);
		TextView tvSecond = (TextView) findViewById(R.id.tv_second);
		tvMain.setText(R.string.trial_product);
		tvSecond.setText(R.string.all);
	}

	private void initUI() {
		mLeftBar = (LeftBar) findViewById(R.id.leftbar);
		// The left bar's down arrow is hidden on this screen.
		mLeftBar.getDownImage().setVisibility(View.GONE);

		mComingArea = (LinearLayout) findViewById(R.id.coming);
		mApplyingArea = (LinearLayout) findViewById(R.id.applying);
		mFinishedArea = (LinearLayout) findViewById(R.id.finished);

		mComingTitle = (TextView) findViewById(R.id.coming_title);
		mApplyingTitle = (TextView) findViewById(R.id.applying_title);
		mFinishedTitle = (TextView) findViewById(R.id.finished_title);
		
		mScrollView = (BottomScrollView) findViewById(R.id.scroller);
		mScrollView.setOnScrollToBottomListener(new BottomScrollView.OnScrollToBottomListener() {
			@Override
			public void onScrollBottomListener(boolean isBottom) {
				Log.e("SCROLLVIEW", "isBottom " + isBottom);
				// Loads more only at the bottom of the page, and only when the finished grid shows
				// one of its last COL_COUNT cells. With 24 items, loading starts once the last
				// visible position is 19 or higher.
				if (isBottom && mFinishedGrid.getLastVisiblePosition() >= mFinishedAdapter.getCount() - COL_COUNT) {
					getFinishedTrialList();
				}
			}
		});

		mComingGrid = (GridView) findViewById(R.id.coming_trial);
		allGridViews.add(mComingGrid);
		mApplyingGrid = (GridView) findViewById(R.id.applying_trial);
		allGridViews.add(mApplyingGrid);
		mFinishedGrid = (GridView) findViewById(R.id.finished_trial);
		allGridViews.add(mFinishedGrid);

		mSlideMenu = (SlideMenu) findViewById(R.id.slide_menu);
		mMainContent = (FrameLayout) findViewById(R.id.main_content);
		mMaskView = findViewById(R.id.mask);
		mEmptyView = (TextView) findViewById(R.id.empty);

		// Registers the mask, the three grids and the column count with the base activity before
		// the slide menu is set up.
		setMask(mMaskView, mLeftBar, null);
		addContentGrid(mComingGrid);
		addContentGrid(mApplyingGrid);
		addContentGrid(mFinishedGrid);
		setContentNumColumn(COL_COUNT);
		initSlideMenu(mMainContent, mSlideMenu, R.string.menu_type, null,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The clicked position indexes mTypeArray. That list is filled later by
						// initSlideMenuType, but it is only read when the user clicks.
						switchType(mTypeArray.get(position));
					}

				}, -1, -1, null);

		// Adapters start empty (null data). They get content from initTestContentData, and are set
		// on the grids again there.
		mComingAdapter = new TrialProductAdapter(this, null);
		mApplyingAdapter = new TrialProductAdapter(this, null);
		mFinishedAdapter = new TrialProductAdapter(this, null);
		allAdapters.add(mComingAdapter);
		allAdapters.add(mApplyingAdapter);
		allAdapters.add(mFinishedAdapter);
		mApplyingGrid.setAdapter(mApplyingAdapter);
		mComingGrid.setAdapter(mComingAdapter);
		mFinishedGrid.setAdapter(mFinishedAdapter);
		
		// Fills the adapters and sets visibility and the initial focus before the listeners below
		// are attached.
		initTestContentData();

		mComingGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long arg3) {
				mComingSelectedItem = view;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
		// Every grid shares this activity as its focus listener. onFocusChange tells them apart by
		// view id.
		mComingGrid.setOnFocusChangeListener(this);

		mApplyingGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long arg3) {
				mApplyingSelectedItem = view;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
		mApplyingGrid.setOnFocusChangeListener(this);

		mFinishedGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long arg3) {
				mFinishedSelectedItem = view;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
		mFinishedGrid.setOnFocusChangeListener(this);
		
		// Index i pairs each grid with its adapter. This relies on allGridViews and allAdapters
		// having been filled in the same order.
		for (int i = 0; i < allGridViews.size(); i++) {
			final TrialProductAdapter adapter = allAdapters.get(i);
			allGridViews.get(i).setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
						}
					});
			allGridViews.get(i).setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0,
								View view, int position, long id) {
							// Hands the position to the base activity before checking whether to
							// load more.
							setLastSelectContentPost(position);
							// Loads when the selection is within the last row and has moved more
							// than a row past the last trigger. With 24 items and mLastQuestPos 0,
							// position 19 qualifies (19 >= 19 and 19 > 5). The next trigger then
							// needs a position above 24.
							if (position >= adapter.getCount() - COL_COUNT
									&& position > mLastQuestPos + COL_COUNT) {
								mLastQuestPos = position;
								getFinishedTrialList();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}

					});

			allGridViews.get(i).setSmoothScrollbarEnabled(true);
		}

		// The three loaders run once at start-up, and the menu labels are registered last.
		getIncomingTrialList();
		getOnTrialList();
		getFinishedTrialList();
		initSlideMenuType();
	}

	private void initSlideMenuType() {
		// Order here sets both the menu order and the index used by the click listener. The empty
		// code means all sections, and "1", "2" and "3" select coming, applying and finished.
		mTypeArray.add("全部");
		mTypeHash.put("全部", "");
		mTypeArray.add("即将开始");
		mTypeHash.put("即将开始", "1");
		mTypeArray.add("申请中");
		mTypeHash.put("申请中", "2");
		mTypeArray.add("已结束");
		mTypeHash.put("已结束", "3");

		setSlideMenuMainArray(mTypeArray);
	}
	
	/**
	 * data test
	 */
	private void initTestContentData() {
		// Puts one fixed entry in the coming adapter, three copies of an applying entry and 24
		// copies of a finished entry. Each list reuses a single TrialProductInfo object for all
		// its copies.
		TrialProductInfo testInfo = new TrialProductInfo();
		testInfo.setId(1);
		testInfo.setImageUrl("http://img11.360buyimg.com/n1/jfs/t1885/327/1736340657/249506/62b8ab3e/567ba1ccNafa7009f.jpg");
		testInfo.setTitle("得力A4打印纸");
		testInfo.setType(XConstants.ON_TRIAL_TYPE.COMING);
		ArrayList<TrialProductInfo> incomingList = new ArrayList<TrialProductInfo>();
		incomingList.clear();
		for (int i = 0; i < 1; i++) {
			incomingList.add(testInfo);
		}
		mComingAdapter.setData(incomingList, false);
		
		testInfo = new TrialProductInfo();
		testInfo.setId(1);
		testInfo.setImageUrl("http://img11.360buyimg.com/n1/jfs/t1885/327/1736340657/249506/62b8ab3e/567ba1ccNafa7009f.jpg");
		testInfo.setTitle("得力A4打印纸");
		testInfo.setType(XConstants.ON_TRIAL_TYPE.APPLYING);
		ArrayList<TrialProductInfo> applyingList = new ArrayList<TrialProductInfo>();
		applyingList.clear();
		for (int i = 0; i < 3; i++) {
			applyingList.add(testInfo);
		}
		mApplyingAdapter.setData(applyingList, false);
		
		testInfo = new TrialProductInfo();
		testInfo.setId(1);
		testInfo.setImageUrl("http://img11.360buyimg.com/n1/jfs/t1885/327/1736340657/249506/62b8ab3e/567ba1ccNafa7009f.jpg");
		testInfo.setTitle("得力A4打印纸");
		testInfo.setType(XConstants.ON_TRIAL_TYPE.FINISHED);
		ArrayList<TrialProductInfo> finishedList = new ArrayList<TrialProductInfo>();
		finishedList.clear();
		for (int i = 0; i < 24; i++) {
			finishedList.add(testInfo);
		}
		mFinishedAdapter.setData(finishedList, false);
		
		// Sets the adapters on the grids again after setData.
		mApplyingGrid.setAdapter(mApplyingAdapter);
		mComingGrid.setAdapter(mComingAdapter);
		mFinishedGrid.setAdapter(mFinishedAdapter);
		// On first creation mCurrentType is "", so the else branch makes all three titles visible.
		// Codes 1 to 3 hide only the matching title with INVISIBLE, so it still takes up its
		// space.
		if (!(mCurrentType == null || mCurrentType.isEmpty())) {
			// parseInt is only reached with codes taken from mTypeHash, which are all numeric once
			// the empty code is excluded.
			int current = Integer.parseInt(mCurrentType);
			switch (current) {
			case 1:
				mComingTitle.setVisibility(View.INVISIBLE);
				break;
			case 2:
				mApplyingTitle.setVisibility(View.INVISIBLE);
				break;
			case 3:
				mFinishedTitle.setVisibility(View.INVISIBLE);
				break;
			default:
				mComingTitle.setVisibility(View.VISIBLE);
				mApplyingTitle.setVisibility(View.VISIBLE);
				mFinishedTitle.setVisibility(View.VISIBLE);
				break;
			}
		} else {
			mComingTitle.setVisibility(View.VISIBLE);
			mApplyingTitle.setVisibility(View.VISIBLE);
			mFinishedTitle.setVisibility(View.VISIBLE);
		}
		// Each area is collapsed with GONE when its adapter has no items, so empty sections take
		// no space.
		if (mApplyingAdapter.getCount() <= 0) {
			mApplyingArea.setVisibility(View.GONE);
		} else {
			mApplyingArea.setVisibility(View.VISIBLE);
		}
		
		if (mComingAdapter.getCount() <= 0) {
			mComingArea.setVisibility(View.GONE);
		} else {
			mComingArea.setVisibility(View.VISIBLE);
		}
		
		if (mFinishedAdapter.getCount() <= 0) {
			mFinishedArea.setVisibility(View.GONE);
		} else {
			mFinishedArea.setVisibility(View.VISIBLE);
		}
		
		// Focus goes to the first non-empty section in the order applying, coming, finished. With
		// the counts 3, 1 and 24 above, the applying grid gets focus after 200 ms.
		if (mApplyingArea.getVisibility() == View.VISIBLE && mApplyingAdapter != null && mApplyingAdapter.getCount() > 0) {
			Message msg = Message.obtain();
	        msg.what = REQUEST_FOCUS_MSG;
	        msg.obj = mApplyingGrid;
	        mHandler.sendMessageDelayed(msg, 200);
		} else if (mComingArea.getVisibility() == View.VISIBLE && mComingAdapter != null && mComingAdapter.getCount() > 0) {
			Message msg = Message.obtain();
	        msg.what = REQUEST_FOCUS_MSG;
	        msg.obj = mComingGrid;
	        mHandler.sendMessageDelayed(msg, 200);
		} else if (mFinishedArea.getVisibility() == View.VISIBLE && mFinishedAdapter != null && mFinishedAdapter.getCount() > 0) {
			Message msg = Message.obtain();
	        msg.what = REQUEST_FOCUS_MSG;
	        msg.obj = mFinishedGrid;
	        mHandler.sendMessageDelayed(msg, 200);
		}
	}

	@Override
	public void onButton(View v) {
		// Ids other than the left bar and the top-bar back area are ignored.
		switch (v.getId()) {
		case R.id.leftbar:
			showMenu();
			break;
		case R.id.layout_topbar_left:
			finish();
			break;
		}
	}

	private void getIncomingTrialList() {
	}

	private void getOnTrialList() {
	}

	private void getFinishedTrialList() {
	}

	/**
	 * Takes a menu label, not a code. Nothing happens when the label maps to the code already
	 * current.
	 */
	private void switchType(String type) {
		if (type != null && !type.isEmpty()) {
			// A label that is not in mTypeHash yields null here.
			String tagName = mTypeHash.get(type);
			if (!mCurrentType.equals(tagName)) {
				mCurrentType = tagName;
				allAdapters.clear();
				// Resets the paging state so the newly chosen type loads from its first page.
				mQuestPage = 1;
				mLastPage = -1;
				mPageNum = 100;
				mLastQuestPos = 0;
				if (!(mCurrentType == null || mCurrentType.isEmpty())) {
					int current = Integer.parseInt(mCurrentType);
					switch (current) {
					// Each single-type case shows only its own area and collapses that section's
					// title with GONE. Only the all path, through default or the empty code, makes
					// titles visible again.
					case 1:
						mComingTitle.setVisibility(View.GONE);
						mComingArea.setVisibility(View.VISIBLE);
						mApplyingArea.setVisibility(View.GONE);
						mFinishedArea.setVisibility(View.GONE);
						getIncomingTrialList();
						break;
					case 2:
						mApplyingTitle.setVisibility(View.GONE);
						mComingArea.setVisibility(View.GONE);
						mApplyingArea.setVisibility(View.VISIBLE);
						mFinishedArea.setVisibility(View.GONE);
						getOnTrialList();
						break;
					case 3:
						mFinishedTitle.setVisibility(View.GONE);
						mComingArea.setVisibility(View.GONE);
						mApplyingArea.setVisibility(View.GONE);
						mFinishedArea.setVisibility(View.VISIBLE);
						getFinishedTrialList();
						break;
					default:
						mComingTitle.setVisibility(View.VISIBLE);
						mApplyingTitle.setVisibility(View.VISIBLE);
						mFinishedTitle.setVisibility(View.VISIBLE);
						// Unlike initTestContentData, this checks the grid's item count, not the
						// adapter's, to decide whether an area is shown.
						if (mApplyingGrid.getCount() <= 0) {
							mApplyingArea.setVisibility(View.GONE);
						} else {
							mApplyingArea.setVisibility(View.VISIBLE);
						}
						if (mComingGrid.getCount() <= 0) {
							mComingArea.setVisibility(View.GONE);
						} else {
							mComingArea.setVisibility(View.VISIBLE);
						}
						if (mFinishedGrid.getCount() <= 0) {
							mFinishedArea.setVisibility(View.GONE);
						} else {
							mFinishedArea.setVisibility(View.VISIBLE);
						}
						getIncomingTrialList();
						getOnTrialList();
						getFinishedTrialList();
						break;
					}
				} else {
					mComingTitle.setVisibility(View.VISIBLE);
					mApplyingTitle.setVisibility(View.VISIBLE);
					mFinishedTitle.setVisibility(View.VISIBLE);
					if (mApplyingGrid.getCount() <= 0) {
						mApplyingArea.setVisibility(View.GONE);
					} else {
						mApplyingArea.setVisibility(View.VISIBLE);
					}
					if (mComingGrid.getCount() <= 0) {
						mComingArea.setVisibility(View.GONE);
					} else {
						mComingArea.setVisibility(View.VISIBLE);
					}
					if (mFinishedGrid.getCount() <= 0) {
						mFinishedArea.setVisibility(View.GONE);
					} else {
						mFinishedArea.setVisibility(View.VISIBLE);
					}
					getIncomingTrialList();
					getOnTrialList();
					getFinishedTrialList();
				}

				// Shows the chosen label in the second top-bar text.
				TextView tvSecond = (TextView) findViewById(R.id.tv_second);
				tvSecond.setText(type);
			}
		}
	}

	@Override
	public void onHttpSuccess(JSONObject obj, String httpType) {
		// Proceeds only when the response has no "api" value and its status is 0. It then branches
		// on the request type, and any exception during parsing is caught here.
		if (obj != null) {
			try {
				String apiFlag = obj.getString("api");
				if (apiFlag == null) {
					obj.getJSONObject("data");
					int status = obj.getIntValue("status");
					if (status == 0) {
						if (httpType.equals(TYPE_INCOMING)) {
						} else if (httpType.equals(TYPE_ON_TRIAL)) {
						} else if (httpType.equals(TYPE_FINISHED)) {
						}
					}
				}
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onHttpFailed(String errorMsg, String httpKey) {
	}

	@Override
	protected void onResume() {
		// The analytics session is resumed before super.onResume and paused in onPause, so each
		// visit is counted once.
		MobclickAgent.onResume(this);
		super.onResume();
		// Closes the slide menu at once, so returning to the screen always shows the grids.
		hideMenuRightNow();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.coming_trial:
			// If no selection has been recorded, uses the grid's current selected view. A grid
			// with no selection gets no highlight change.
			if (mComingSelectedItem == null && mComingGrid.getSelectedView() != null) {
				mComingSelectedItem = mComingGrid.getSelectedView();
			}
			if (mComingSelectedItem != null) {
				// The focused grid's selected cell gets the selector background, and a grid losing
				// focus has it set back to transparent.
				if (hasFocus) {
					mComingSelectedItem
					.setBackgroundResource(R.drawable.trial_narrow_item_selector);
				} else {
					mComingSelectedItem.setBackgroundResource(R.color.transparent);
				}
			}
			break;
		case R.id.applying_trial:
			if (mApplyingSelectedItem == null && mApplyingGrid.getSelectedView() != null) {
				mApplyingSelectedItem = mApplyingGrid.getSelectedView();
			}
			if (mApplyingSelectedItem != null) {
				if (hasFocus) {
					mApplyingSelectedItem
					.setBackgroundResource(R.drawable.trial_narrow_item_selector);
				} else {
					mApplyingSelectedItem.setBackgroundResource(R.color.transparent);
				}
			}
			break;
		case R.id.finished_trial:
			if (mFinishedSelectedItem == null && mFinishedGrid.getSelectedView() != null) {
				mFinishedSelectedItem = mFinishedGrid.getSelectedView();
			}
			if (mFinishedSelectedItem != null) {
				if (hasFocus) {
					mFinishedSelectedItem
					.setBackgroundResource(R.drawable.trial_narrow_item_selector);
				} else {
					mFinishedSelectedItem.setBackgroundResource(R.color.transparent);
				}
			}
			break;
		}
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
