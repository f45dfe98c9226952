/*
 * Shows one trial product's cover, title and description next to a horizontal, focus-driven list
 * of its reports, which is fetched from the server in pages of QUEST_MAX_COUNT. onCreate reads the
 * product from the intent, builds the views and asks for page 1. Each successful response advances
 * the page counter and either creates the adapter or appends to it. Scrolling to the end of the
 * list asks for the next page. D-pad RIGHT on the cover, on the last report, or on an empty list
 * opens the product detail screen, and a result from that screen moves focus back to the first
 * report.
 */
package com.ralvador.chbbs.trial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.RecyclerViewItemClickListener;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.views.RightBar;

import java.util.ArrayList;

import org.evilbinary.tv.widget.BorderView;
import org.evilbinary.tv.widget.TvLinearLayoutManager;

import reco.frame.tv.view.TvImageView;

/**
 * Product report activity
 */
public class TrialProductReportsActivity extends Activity implements HttpRequestInterface {
	private TvImageView mCover;
	private TextView mTitle;
	private TextView mDesc;
	private RecyclerView  recyclerView;
	private TextView mHeadNumeric;
	private ReportRecyclerViewAdapter mReportAdapter;
	private BorderView border;
	private RightBar mRightBar;
	private WaitProgressDialog waitDialog;
	
	/**
	 * Product passed in under the "data" extra; it supplies the header texts, the product id used
	 * in each request and the total report count.
	 */
	private TrialProductInfo trialProductInfo;
	
	private static final int COL_COUNT = 3;
	/**
	 * Also sent as pagesize, so a page holding fewer items than this is known to be the last one.
	 */
	private static final int QUEST_MAX_COUNT = 15;
	private static final int FOCUS_REFRESH_MSG = 0x65;
	
	/**
	 * Next page to request; starts at 1 and is advanced only by a successful report_list response.
	 */
	private int mQuestPage = 1;
	private int mLastPage = -1;
	/**
	 * Size of the last page received; it starts at 100 so the first call to loadData passes the
	 * short-page check.
	 */
	private int mPageNum = 100;
	
	private int mLastQuestPos = 0;
	private int maxCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			trialProductInfo = (TrialProductInfo)
					intent.getSerializableExtra("data");
		}
		setContentView(R.layout.ac_trial_product_report);
		initUI();
		// No request is made when the product reports zero reports, so the list and adapter stay
		// empty.
		if (trialProductInfo != null 
				&& trialProductInfo.getReportNum() > 0) {
			loadData();
		}
	}
	
	private void loadData() {
		// A page is requested once at a time: mLastPage is set to mQuestPage before the request, and
		// only a successful response advances mQuestPage; a failed one resets mLastPage to -1 so the
		// page may be asked for again. Starting mLastPage at -1 lets the first call through.
		if (mLastPage != mQuestPage) {
			// When the previous page came back short there is nothing more to fetch; marking the
			// page as asked-for makes later calls return at once.
			if (mPageNum < QUEST_MAX_COUNT) {
				mLastPage = mQuestPage;
				return;
			}
			
			// The wait dialog is shown only for the first page, so loading more while scrolling
			// does not block the screen.
			if(mQuestPage == 1) {
				if(waitDialog == null) {
					waitDialog = new WaitProgressDialog(this);
				}
					
				if(waitDialog != null && !waitDialog.isShowing()) {
					waitDialog.show();
				}
			}
			String url = XConstants.X_TRIAL_REPORT_REQUEST +
					"&proid="+trialProductInfo.getId() +
					"&page=" + mQuestPage +
					"&pagesize=" +QUEST_MAX_COUNT;
			mLastPage = mQuestPage;
			HttpRequestCtrl.httpRequest(this, url, this, "report_list");
		}
	}
	
	private void configNumericTxt(int curIdx, int total) {
		// With no reports the header shows the label followed by the no-report text instead of a
		// counter.
		if (total <= 0) {
			mHeadNumeric.setText(
					getString(R.string.trial_report)
					+ " " 
					+ getString(R.string.no_report_yet));
		} else  if (mHeadNumeric != null){
			// For example, curIdx 3 and total 20 give the label, six spaces, then "3/20"; the
			// label part is coloured dark purple and the counter grey.
			String prefixStr = getString(R.string.trial_report) + "      ";
			String longStr = prefixStr +curIdx + "/" +
						   total;
			SpannableStringBuilder spannable = 
					new SpannableStringBuilder(longStr);
				ForegroundColorSpan Span=
				new ForegroundColorSpan(Color.rgb(35,8,81));
			spannable.setSpan(Span, 
						0, prefixStr.length(), 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			Span=new ForegroundColorSpan(Color.rgb(149,149,149));
			spannable.setSpan(Span,
					prefixStr.length(), 
					longStr.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			mHeadNumeric.setText(spannable);
		}
	}
	
	private void initUI() {
		// The border must exist before initRecyclerViewLinearLayout, which attaches it to the list.
		border=new BorderView(this);
		border.setBackgroundResource(R.drawable.trial_report_bg);
        border.getEffect().setMargin(getResources().getDimensionPixelSize(R.dimen.value_18));
        border.getEffect().setScalable(false);
        
        initRecyclerViewLinearLayout();//滑动
		
		mCover = (TvImageView) findViewById(R.id.cover);
		mTitle = (TextView)findViewById(R.id.title);
		mDesc = (TextView)findViewById(R.id.desc);
		mHeadNumeric = (TextView) findViewById(R.id.report_txt);
	
		mRightBar = (RightBar) findViewById(R.id.rightbar);
		mRightBar.setUpText(getString(R.string.press_right));
		mRightBar.setDownText(getString(R.string.show_detail));
		mRightBar.getDownImage().setVisibility(View.GONE);
		if (trialProductInfo != null) {
			mTitle.setText(trialProductInfo.getTitle());
			mCover.configImageUrl(trialProductInfo.getImageUrl());
			mDesc.setText(trialProductInfo.getDesc());
			// The header starts at "1/total" from the product's own report count before any page
			// has loaded.
			configNumericTxt(1, trialProductInfo.getReportNum());
		}
	}
    /**
     * Sets up the list as a horizontal row that loads the next page once scrolling stops at its
     * end.
     */
    public void initRecyclerViewLinearLayout() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        TvLinearLayoutManager layoutManager=new TvLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);//设置横向布局 
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setFocusable(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            
                if(newState==RecyclerView.SCROLL_STATE_IDLE&&mReportAdapter!=null){
                	if(isSlideToBottom(recyclerView)){
	                	// The next page is asked for only when the loaded count is a whole number
	                	// of full pages. For example, 30 items loads more, while 37 means the last
	                	// page was short.
	                	if(mReportAdapter.getItemCount()%QUEST_MAX_COUNT==0){
	                		loadData();
	                	}
                	}
                }
            }
        });
        
        border.attachTo(recyclerView);
    }
    private boolean isSlideToBottom(RecyclerView recyclerView) {  
        if (recyclerView == null) return false;   
          
        // Counts as the end when the visible extent plus the offset comes within one item width of
        // the range. For example, with a range of 3000 and an item width of 500, an extent of 1280
        // and an offset of 1300 give 2580 ≥ 2500, which counts.
        if(recyclerView.computeHorizontalScrollExtent() + recyclerView.computeHorizontalScrollOffset() >= recyclerView.computeHorizontalScrollRange()-getItemWidth())  
            return true;  
          
        return false;  
    }
    private int getItemWidth(){
    	return (int)getResources().getDimension(R.dimen.value_552);
    }
	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		if(waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		if (obj != null) {
			try {
				// A response is parsed only when it carries no "api" field and its status is 0.
				// Any exception while parsing skips to the empty-view update below.
				String apiFlag = obj.getString("api");
				if (apiFlag == null) {
					JSONObject jsonObject = obj.getJSONObject("data");
					int status = obj.getIntValue("status");
					if (status == 0) {
						int totalCount = jsonObject.getIntValue("count");
						if (type.equals("report_list")) {
							// The page counter advances before the list is parsed, so the same
							// page is not requested again even if parsing fails part way.
							mQuestPage++;
							
							JSONArray jsonObjs = jsonObject.getJSONArray("reportList");
							ArrayList<TrialReportInfo> pageInfos = new ArrayList<TrialReportInfo>();
							pageInfos.clear();
							
							for (int i = 0; i < jsonObjs.size(); ++i) {
								JSONObject jsonObj;
								try {
									// Parsing stops at the first null or non-object element, and
									// only the reports before it are kept.
									jsonObj = (JSONObject)jsonObjs.get(i);
									if (jsonObj == null) {
										break;
									}
								} catch (Exception e) {
									System.out.println("Jsons parse error !");
									e.printStackTrace();
									break;
								}
								TrialReportInfo app = new TrialReportInfo();
								app.setTitle(jsonObj.getString("title"));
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
							
							// Stores this page's size so loadData can tell whether another page
							// exists.
							mPageNum = pageInfos.size();
							int suc = 0;
							if (mReportAdapter != null){
								suc = mReportAdapter.getItemCount();
							}
							
							// The first page creates the adapter and its listeners; later pages
							// are appended to it.
							if (mReportAdapter == null) {
								mReportAdapter = new ReportRecyclerViewAdapter(this,pageInfos,  recyclerView);
								 mReportAdapter.setOnItemSelectListener(new RecyclerViewItemSelectListener(){

					                    @Override
					                    public void onItemSelect(View view, int position) {
					                    	// The header counter uses the number of loaded items,
					                    	// not the product's total. Selecting position 4 with
					                    	// 30 loaded shows "5/30".
					                    	if (mReportAdapter.getItemCount() > 0 
					                    			&& position + 1 <= mReportAdapter.getItemCount()) {
					                    		configNumericTxt(position + 1, mReportAdapter.getItemCount());
					                    	}
					                    }
					                });
								 mReportAdapter.setOnItemClickListener(new RecyclerViewItemClickListener() {
									 @Override
									public void onItemClick(View view, int position) {
									
										TrialReportInfo report = mReportAdapter.getItem(position);
										if (report == null) {
											Toast.makeText(TrialProductReportsActivity.this, "Error", Toast.LENGTH_SHORT).show();
											return;
										}
							 		
										Intent toNextIntent = new Intent();
									    toNextIntent.setClass(TrialProductReportsActivity.this, TrialReportDetailActivity.class);
									    toNextIntent.putExtra("data", report);
								        startActivity(toNextIntent);
									 }
									 
								 });
								 recyclerView.setAdapter(mReportAdapter);
							} else {
								mReportAdapter.addItems(pageInfos,true);
							}
							
							
							if (mReportAdapter.getItemCount() <= 0) {
								((TextView)findViewById(R.id.empty)).setText(R.string.no_report_yet);
							} else {
								// After each page the header goes back to 1 out of the product's
								// total report count.
								configNumericTxt(1, trialProductInfo.getReportNum());
							}
						}
					}
				}
			} catch (Exception e) {
				
			}
			// The empty-state text is hidden whenever at least one report is loaded, whether or
			// not the parse succeeded.
			if(mReportAdapter != null && mReportAdapter.getItemCount() > 0) {
				((TextView)findViewById(R.id.empty)).setVisibility(View.GONE);
			} else {
				((TextView)findViewById(R.id.empty)).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
		if(waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		if ("report_list".equals(type)) {
			// Clearing mLastPage lets the same page be requested again on the next end-of-list
			// scroll.
			mLastPage = -1;
		}
		if(mReportAdapter != null && mReportAdapter.getItemCount() > 0) {
			((TextView)findViewById(R.id.empty)).setVisibility(View.GONE);
		} else {
			((TextView)findViewById(R.id.empty)).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Clicking the cover, the right bar or the product area all open the product detail screen.
	 */
	public void onButton(View v) {
		switch (v.getId()) {
		case R.id.cover:
		case R.id.rightbar:
		case R.id.product_area:
			startProductDetailActivity();
			break;
		}
	}
	
	private void startProductDetailActivity() {
		Intent toNextIntent = new Intent();
	    toNextIntent.setClass(this, TrialProductDetailActivity.class);
	    toNextIntent.putExtra("data", trialProductInfo);
	    // Started for a result so that returning from it can move focus back onto the list.
	    startActivityForResult(toNextIntent, XConstants.ACTIVITY_RESULT_FOCUSREPORT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case XConstants.ACTIVITY_RESULT_FOCUSREPORT:
				// The list scrolls to the start first. The focus request goes through the handler,
				// so it runs in a later message after the scroll has been queued.
				if (recyclerView != null && recyclerView.getChildCount() > 0) {
					recyclerView.scrollToPosition(0);
					Message msg = Message.obtain();
					msg.what = FOCUS_REFRESH_MSG;
					mHandler.sendMessage(msg);
				}
				break;
			}
		}
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FOCUS_REFRESH_MSG:
				if (recyclerView != null && recyclerView.getChildAt(0) != null) {
					recyclerView.getChildAt(0).requestFocus();
				}
				break;
			}
			
		}
	};
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// RIGHT on the cover is consumed and opens the product detail screen.
		if (event.getAction() == KeyEvent.ACTION_DOWN &&
				event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
			
			if (mCover.isFocused()) {
				startProductDetailActivity();
				return true;
			}
		} else if (event.getAction() == KeyEvent.ACTION_DOWN &&
				event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
			if(mReportAdapter != null && mReportAdapter.getItemCount() > 0 && recyclerView.getFocusedChild()!=null) {
				// The focused child's tag is read as its item index. LEFT on index 0 is consumed
				// so focus cannot leave the list from its first item.
				int currentIndex = (Integer)recyclerView.getFocusedChild().getTag();
				if(currentIndex == 0) {
					return true;
				}
			}
		}
		boolean result = super.dispatchKeyEvent(event);
		// This check runs after the default handling has had a chance to move focus. The detail
		// screen opens when focus is still on the last item, or on any RIGHT press when no reports
		// are loaded.
		if (event.getAction() == KeyEvent.ACTION_DOWN &&
			event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if(mReportAdapter != null && mReportAdapter.getItemCount() > 0 && recyclerView.getFocusedChild()!=null){
				if((Integer)recyclerView.getFocusedChild().getTag()== mReportAdapter.getItemCount()-1){//当焦点在最右边最后一个
					startProductDetailActivity();
                }
			}else if (mReportAdapter == null || (mReportAdapter != null && mReportAdapter.getItemCount() <= 0)) {
					startProductDetailActivity();
			 }
		}
		return result;
	}
	
	private void recycleFocusRequest() {
	}
	
	
	 @Override
	    protected void onPause() {
	        // Umeng analytics session tracking is paused and resumed together with the activity's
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
