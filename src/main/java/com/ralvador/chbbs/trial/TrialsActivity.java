/*
 * Shows a page of trial products and trial reports. onCreate builds the top bar and views, then
 * loadData shows a wait dialog and sends one request for up to three reports plus the first of a
 * chain of product-list requests. Products are requested by status in the order applying, coming,
 * finished. Each successful page is appended to mProductLists, the wide and narrow adapters are
 * rebuilt over that list, and getNextTypeData moves mQuestStatus on while fewer than P_COUNT
 * products are held. Focus changes repaint the selected grid item, D-pad down or a touch on the
 * report area opens the report page, and mHandler delivers a delayed focus request to the wide
 * grid.
 */
package com.ralvador.chbbs.trial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;

import reco.frame.tv.view.TvImageView;

public class TrialsActivity extends Activity implements HttpRequestInterface, OnFocusChangeListener{
	/**
	 * Page size of every product request and also the target total: while mProductLists holds
	 * fewer than this, getNextTypeData requests the next status.
	 */
	private static final int P_COUNT = 7;
	/**
	 * Message code handled by mHandler; its obj is the view that should take focus.
	 */
	private static final int REQUEST_FOCUS_MSG = 101;
	private WaitProgressDialog waitDialog;
	/**Wide layout gridView*/
	private MultipleGridView mWideGridView;
	/**Narrow layout gridView*/
	private MultipleGridView mNarrowGridView;
	
	private LinearLayout mWideArea;
	private LinearLayout mNarrowArea;
	private LinearLayout mReportArea;
	
	private TextView mEmptyView;
	
	private TvImageView mReport1;
	private TvImageView mReport2;
	private TvImageView mReport3;
	private ArrayList<TvImageView> mReportsArrayList = new ArrayList<TvImageView>();
	/**
	 * Last item view reported by each grid's selection listener; onFocusChange swaps its
	 * background when the grid gains or loses focus.
	 */
	private View mWideItemSelected = null;
	private View mNarrowItemSelected = null;
	/**
	 * Products gathered across all status requests; both adapters are built over this one list,
	 * never over a single page.
	 */
	private ArrayList<TrialProductInfo> mProductLists = new ArrayList<TrialProductInfo>();
	
	private TrialProductAdapter mWideAdapter;
	private TrialProductAdapter mNarrowAdapter;
	
	/**
	 * loadProducts maps COMING_START, APPLYING_START and FINISHED_START to server status 1, 2 and
	 * 3; any other value makes it send no request, which is how FINISHED_END ends the chain.
	 */
	private enum QUEST_ALL_STATUS
	{
		IDLE,
		APPLYING_START,
		APPLYING_END,
		COMING_START,
		COMING_END,
		FINISHED_START,
		FINISHED_END
	};
	
	/**
	 * Starts at APPLYING_START, so the first product request asks for status 2.
	 */
	private QUEST_ALL_STATUS mQuestStatus = QUEST_ALL_STATUS.APPLYING_START;
	private QUEST_ALL_STATUS mLastStatus = QUEST_ALL_STATUS.IDLE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_on_trial);
		// The list must be empty before initUI adds the three report views, so that indices 0, 1
		// and 2 are report1, report2 and report3.
		mReportsArrayList.clear();
		initTopbar();
		initUI();
		// Runs after initUI because the responses write into the views found there.
		loadData();
	}
	
	/**
	 * The dialog is created lazily and shown only if not already showing. Products are cleared
	 * before the chain starts, so a repeat call does not append to an old result. The report
	 * request always asks for page 1 with three items, and its tag "report_list" comes back as the
	 * type argument of the callbacks.
	 */
	private void loadData(){
		if(waitDialog==null){
    		waitDialog = new WaitProgressDialog(this);
    	}
    	if(waitDialog!=null&&!waitDialog.isShowing()){
    		waitDialog.show();
    	}
		mProductLists.clear();
		loadProducts();
		//load report
		String reportUrl = XConstants.X_TRIAL_REPORT_REQUEST;
		reportUrl += ("&page="+1);
		reportUrl += ("&pagesize="+3);
    	HttpRequestCtrl.httpRequest(this, reportUrl, this, "report_list");
	}
	
	/**
	 * Example: with mQuestStatus APPLYING_START, status is 2, the URL gains
	 * "&page=1&pagesize=7&status=2", and the tag is "product_list2". The FINISHED_START tag,
	 * "product_list3", is the one checked at the end of onHttpSuccess.
	 */
	private void loadProducts(){
		int status = 0;
		if(mQuestStatus==QUEST_ALL_STATUS.COMING_START){
			status = 1;
		}else if(mQuestStatus==QUEST_ALL_STATUS.APPLYING_START){
			status = 2;
		}else if(mQuestStatus==QUEST_ALL_STATUS.FINISHED_START){
			status = 3;
		}else{
			return;
		}
		String url = XConstants.X_TRIAL_LIST_REQUEST;
		url += ("&page="+1);
		url += ("&pagesize="+P_COUNT);
		url += ("&status="+status);
    	HttpRequestCtrl.httpRequest(this, url, this, "product_list"+status);
	}
	
	/**
	 * Builds sample products and reports from fixed values and binds them the same way a response
	 * does. The one TrialProductInfo instance is added eight times, so every row is the same
	 * object and shows the last type set, FINISHED. With eight rows the else branch below is
	 * taken.
	 */
	private void loadTestContent() {
		TrialProductInfo info = new TrialProductInfo();
		info.setId(1);
		info.setImageUrl("http://img11.360buyimg.com/n1/jfs/t1885/327/1736340657/249506/62b8ab3e/567ba1ccNafa7009f.jpg");
		info.setTitle("得力A4打印纸");
		info.setType(XConstants.ON_TRIAL_TYPE.COMING);
		ArrayList<TrialProductInfo> list = new ArrayList<TrialProductInfo>();
		list.add(info);
		info.setType(XConstants.ON_TRIAL_TYPE.APPLYING);
		list.add(info);
		list.add(info);
		info.setType(XConstants.ON_TRIAL_TYPE.FINISHED);
		list.add(info);
		list.add(info);
		list.add(info);
		list.add(info);
		list.add(info);
		if(list.size()<3)
		{
			mWideAdapter = new TrialProductAdapter(this,list,0,3,list.size()!=0);
			mNarrowAdapter = new TrialProductAdapter(this,list,3,4,false);
			if(list.size() == 0){
				mEmptyView.setVisibility(View.VISIBLE);
			}else{
				mEmptyView.setVisibility(View.GONE);
			}
		}else{
			mWideAdapter = new TrialProductAdapter(this,list,0,3,false);
			mNarrowAdapter = new TrialProductAdapter(this,list,3,4,true);
		}
		
		TrialReportInfo reportInfo = new TrialReportInfo();
		reportInfo.setId(1);
		reportInfo.setHeadLogo("http://img11.360buyimg.com/n1/jfs/t1885/327/1736340657/249506/62b8ab3e/567ba1ccNafa7009f.jpg");
		reportInfo.setImage("http://img11.360buyimg.com/n1/jfs/t1885/327/1736340657/249506/62b8ab3e/567ba1ccNafa7009f.jpg");
		reportInfo.setName("测试test大白老兵驱蚊灯");
		reportInfo.setTimeLine("得力A4打印纸");
		reportInfo.setTimeLine("2016-6-15");
		reportInfo.setTitle("爸妈也会用的智能手机——长虹TO2炫彩智能手机体验报告");	
		ArrayList<TrialReportInfo> reportList = new ArrayList<>();
		for(int i=0;i<5;i++){
			reportList.add(reportInfo);
		}
		// Fills the three report views from the first three reports and hides any view without a
		// report.
		for(int i=0;i<3;i++){
			if(i<reportList.size()){
				mReportsArrayList.get(i).configImageUrl(reportList.get(i).getImageUrl());
				mReportsArrayList.get(i).setVisibility(View.VISIBLE);
			}else{
				mReportsArrayList.get(i).setVisibility(View.GONE);
			}
		}
		if(reportList.size()<=0){
			((TextView)findViewById(R.id.report_head)).setText(getString(R.string.trial_report)+getString(R.string.no_report_yet));
		}
		
		if(mWideAdapter!=null){
			mWideAdapter.setIsWide(true);
			mWideGridView.setAdapter(mWideAdapter);
		}
		if(mNarrowAdapter!=null)
			mNarrowGridView.setAdapter(mNarrowAdapter);
		
		if(mNarrowAdapter.getCount()<0){
			mNarrowArea.setVisibility(View.GONE);
		}
		// When the narrow grid is empty, the last wide position opens the finished list with type
		// 0. Every other position opens that product's reports page with the product as the "data"
		// extra, so TrialProductInfo has to be storable in an Intent.
		mWideGridView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mNarrowGridView.getCount()<=0)
				{
					if(position==mWideAdapter.getCount()-1){
						Intent toNextIntent = new Intent();
						toNextIntent.setClass(TrialsActivity.this, TrialProductFinishedActivity.class);
						toNextIntent.putExtra("type", 0);
						startActivity(toNextIntent);
					}
					else{
						Intent toNextIntent = new Intent();
						toNextIntent.putExtra("data", (TrialProductInfo)mWideAdapter.getItem(position));
						toNextIntent.setClass(TrialsActivity.this, TrialProductReportsActivity.class);
						startActivity(toNextIntent);
					}
				}else{
					Intent toNextIntent = new Intent();
					toNextIntent.putExtra("data", (TrialProductInfo)mWideAdapter.getItem(position));
					toNextIntent.setClass(TrialsActivity.this, TrialProductReportsActivity.class);
					startActivity(toNextIntent);
				}
			}
    		
    	});
		
		// The last narrow position opens the finished list; any other position opens the product's
		// reports page.
		mNarrowGridView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position==mNarrowAdapter.getCount()-1){
					Intent toNextIntent = new Intent();
					toNextIntent.setClass(TrialsActivity.this, TrialProductFinishedActivity.class);
					toNextIntent.putExtra("type", 0);
					startActivity(toNextIntent);
				}else{
					Intent toNextIntent = new Intent();
					toNextIntent.putExtra("data", (TrialProductInfo)mNarrowAdapter.getItem(position));
					toNextIntent.setClass(TrialsActivity.this, TrialProductReportsActivity.class);
					startActivity(toNextIntent);
				}
			}
    		
    	});
    	
	}
	private void initTopbar(){
		TextView tvMain = (TextView) findViewById(R.id.tv_main);
		TextView tvSecond = (TextView) findViewById(R.id.tv_second);
		tvMain.setText(R.string.on_trial);
		tvSecond.setVisibility(View.GONE);
	}
	
	private void initUI(){
		mWideGridView = (MultipleGridView)findViewById(R.id.product_grid_wide);
		mNarrowGridView = (MultipleGridView)findViewById(R.id.product_grid_narrow);
		mWideArea = (LinearLayout)findViewById(R.id.trial_wide_area);
		mNarrowArea = (LinearLayout)findViewById(R.id.trial_narrow_area);
		mReportArea = (LinearLayout)findViewById(R.id.trial_report_area);
		mEmptyView = (TextView)findViewById(R.id.empty);

    	mReport1= (TvImageView) findViewById(R.id.report1);
    	mReport2= (TvImageView) findViewById(R.id.report2);
    	mReport3= (TvImageView) findViewById(R.id.report3);
    	mReportsArrayList.add(mReport1);mReportsArrayList.add(mReport2);mReportsArrayList.add(mReport3);
    	// Any ACTION_DOWN on the report area opens the report page. Returning true consumes every
    	// touch event, so child views inside the area receive none.
    	mReportArea.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View arg0, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startReportActivity();
					break;
				}
				return true;
			}
		});
    	
    	// Selection listeners only record the selected view; onFocusChange does the painting.
    	mNarrowGridView.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mNarrowItemSelected = view;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
    	});
    	mWideGridView.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mWideItemSelected = view;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
    	});
    	mNarrowGridView.setOnFocusChangeListener(this);
    	mWideGridView.setOnFocusChangeListener(this);
	}
	
	/**
	 * Advances the status chain applying → coming → finished → FINISHED_END, sending a request at
	 * each step except the last. Example: 2 applying plus 3 coming products make 5 < 7, so
	 * finished products are requested. Once the list reaches P_COUNT no further request is made
	 * and the dialog is dismissed.
	 */
	private void getNextTypeData(){
		if(mProductLists.size()<P_COUNT){
			if(mQuestStatus==QUEST_ALL_STATUS.APPLYING_START){
				mQuestStatus = QUEST_ALL_STATUS.COMING_START;
				loadProducts();
			}else if(mQuestStatus==QUEST_ALL_STATUS.COMING_START){
				mQuestStatus = QUEST_ALL_STATUS.FINISHED_START;
				loadProducts();
			}else if(mQuestStatus==QUEST_ALL_STATUS.FINISHED_START){
				mQuestStatus = QUEST_ALL_STATUS.FINISHED_END;
			}
		}else{
			if(waitDialog!=null&&waitDialog.isShowing()){
				waitDialog.dismiss();
			}
		}
	}
	
	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		if(type==null)
			return;
		
		// Dismisses the dialog before parsing once enough products are held or the finished
		// response has arrived, since no further product request follows either case.
		if(type.startsWith("product_list")){
			if(mProductLists.size()>=P_COUNT){
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
			}else{
				if(mQuestStatus==QUEST_ALL_STATUS.FINISHED_START){
					if(waitDialog!=null&&waitDialog.isShowing()){
						waitDialog.dismiss();
					}
				}
			}
		}
		
		try {
			if(obj==null)
				return;
			// Only responses without an "api" key are parsed. Any other response skips straight to
			// the empty-view check at the end.
			String apiFlag = obj.getString("api");
			if(apiFlag==null){
				
				if(type.startsWith("product_list")){
					// A non-zero errno on a product page moves to the next status without reading
					// its data.
					int errStatus = obj.getIntValue("errno");
					if(errStatus!=0){
						getNextTypeData();
						return ;
					}
				}
				JSONObject jsonObject = obj.getJSONObject("data");
				// A non-zero status also advances the product chain; a report response with a
				// non-zero status is simply ignored.
				int status = obj.getIntValue("status");
				if(status!=0){
					if(type.startsWith("product_list")){
						getNextTypeData();
					}
				}else{
					jsonObject.getIntValue("count");
					if(type.equals("report_list")){
						JSONArray jsonObjs = jsonObject.getJSONArray("reportList");
						
						ArrayList<TrialReportInfo> pageInfos = new ArrayList<TrialReportInfo>();
						pageInfos.clear();
						// Parsing stops at the first null or non-object entry, keeping the entries
						// already read.
						for(int i = 0;i<jsonObjs.size();i++){
							JSONObject jsonObj = null;
							try {
								jsonObj = (JSONObject)jsonObjs.get(i);
								if(jsonObj==null)
									break;
							} catch (Exception e) {
								System.out.println("Jsons parse error !");
								e.printStackTrace();
								break;
							}
							TrialReportInfo app = new TrialReportInfo();
							String title = jsonObj.getString("title");
							// HTML entities in the title are unescaped, and a missing title
							// becomes "".
							if(title!=null&&!title.isEmpty()){
								title = StringEscapeUtils.unescapeHtml(title);
							}
							if(title==null)
								title="";
							app.setTitle(title);
							app.setDesc(jsonObj.getString("article"));
							app.setImage(jsonObj.getString("pic"));
							app.setStatus(jsonObj.getIntValue("status"));
							app.setTimeLine(jsonObj.getString("dateline"));
							app.setComments(jsonObj.getIntValue("comments"));
							app.setLikes(jsonObj.getIntValue("likes"));
							app.setGrade(jsonObj.getString("grade"));
							app.setUrl(jsonObj.getString("url"));					
							pageInfos.add(app);
							// The first three reports set the images of the three report views in
							// order; any views beyond the reports received keep their layout
							// state.
							if(i==0){
								mReport1.configImageUrl(app.getImageUrl());
							}else if(i==1){
								mReport2.configImageUrl(app.getImageUrl());
							}else if(i==2){
								mReport3.configImageUrl(app.getImageUrl());
							}
						}
						if(pageInfos.size()<=0){
							((TextView)findViewById(R.id.report_head)).setText(getString(R.string.trial_report)+getString(R.string.no_report_yet));
						}
					}else if(type.startsWith("product_list")){
						JSONArray jsonObjs = jsonObject.getJSONArray("prodList");
						
						ArrayList<TrialProductInfo> pageInfos = new ArrayList<TrialProductInfo>();
						pageInfos.clear();
						for(int i = 0;i<jsonObjs.size();i++){
							JSONObject jsonObj=null;
							try {
								jsonObj = (JSONObject)jsonObjs.get(i);
								if(jsonObj==null)
									break;
							} catch (Exception e) {
								System.out.println("Jsons parse error !");
								e.printStackTrace();
								break;
							}
							TrialProductInfo app = new TrialProductInfo();
							String title = jsonObj.getString("title");
							if(title!=null&&!title.isEmpty()){
								title = StringEscapeUtils.unescapeHtml(title);
							}
							if(title==null)
								title="";
							
							app.setTitle(title);
							// Each CR or LF character is removed before entities are unescaped; a
							// null article becomes "".
							String desc = jsonObj.getString("article");
							if(desc!=null)
								desc = desc.replaceAll("\r|\n", "");
							if(desc!=null&&!desc.isEmpty()){
								desc = StringEscapeUtils.unescapeHtml(desc);
							}
							if(desc==null)
								desc="";
							app.setDesc(desc);
							app.setImageUrl(jsonObj.getString("pic"));
							app.setStatus(jsonObj.getIntValue("status"));
							app.setAmount(jsonObj.getIntValue("amount"));
							app.setApplys(jsonObj.getIntValue("applys"));
							app.setCHCoinPrice(jsonObj.getIntValue("extcredits"));
							app.setDays(jsonObj.getIntValue("days"));
							app.setDetailUrl(jsonObj.getString("buyurl"));
							app.setId(jsonObj.getIntValue("id"));
							app.setEndTime(jsonObj.getString("enddate"));
							app.setReportNum(jsonObj.getIntValue("report"));
							pageInfos.add(app);
						}
						
						
						// Appends to the running list, so later statuses appear after earlier ones
						// in both grids.
						mProductLists.addAll(pageInfos);
				    	
						// With fewer than three products, only the finished step passes true as
						// the last wide-adapter argument, and only when the list is non-empty.
						// Example: 2 products at FINISHED_START gives a wide adapter with true, a
						// narrow adapter with false, and a focus request. Earlier steps pass false
						// to both adapters.
						if(mProductLists.size()<3)
						{
							if(mQuestStatus==QUEST_ALL_STATUS.FINISHED_START){
								mWideAdapter = new TrialProductAdapter(this,mProductLists,0,3,mProductLists.size()!=0);
								mNarrowAdapter = new TrialProductAdapter(this,mProductLists,3,4,false);
								if(mProductLists.size() == 0){
									mEmptyView.setVisibility(View.VISIBLE);
								}else{
									mEmptyView.setVisibility(View.GONE);
									sendFocusRequest();
								}
							}else{
								mWideAdapter = new TrialProductAdapter(this,mProductLists,0,3,false);
								mNarrowAdapter = new TrialProductAdapter(this,mProductLists,3,4,false);
							}
						}else{
							// With three or more products, the narrow adapter gets true only when
							// no more statuses will be fetched: at the finished step, or once
							// P_COUNT products are held. Example: 7 applying products make the
							// list full, so true is passed at once.
							if(mQuestStatus==QUEST_ALL_STATUS.FINISHED_START||mProductLists.size()>=P_COUNT){
								mWideAdapter = new TrialProductAdapter(this,mProductLists,0,3,false);
								mNarrowAdapter = new TrialProductAdapter(this,mProductLists,3,4,true);
							}else{
								mWideAdapter = new TrialProductAdapter(this,mProductLists,0,3,false);
								mNarrowAdapter = new TrialProductAdapter(this,mProductLists,3,4,false);
							}
							// The focus message is queued with a 100 ms delay, so it is handled
							// after the setAdapter calls that follow in this pass.
							sendFocusRequest();
						}
						
						if(mWideAdapter!=null){
							mWideAdapter.setIsWide(true);
							mWideGridView.setAdapter(mWideAdapter);
						}
						if(mNarrowAdapter!=null){
							mNarrowGridView.setAdapter(mNarrowAdapter);
						}
						
						// Hides the narrow area when its adapter has no rows, and shows it again
						// after a later page fills it.
						if(mNarrowAdapter.getCount()<=0){
							mNarrowArea.setVisibility(View.GONE);
						}else{
							mNarrowArea.setVisibility(View.VISIBLE);
						}
						// Click listeners are set again on every rebuild. They read mWideAdapter
						// and mNarrowAdapter at click time, so they always use the latest
						// adapters.
						mWideGridView.setOnItemClickListener(new OnItemClickListener(){

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								if(mNarrowGridView.getCount()<=0)
								{
									if(position==mWideAdapter.getCount()-1){
										Intent toNextIntent = new Intent();
										toNextIntent.setClass(TrialsActivity.this, TrialProductFinishedActivity.class);
										toNextIntent.putExtra("type", 0);
										startActivity(toNextIntent);
									}
									else{
										Intent toNextIntent = new Intent();
										toNextIntent.setClass(TrialsActivity.this, TrialProductReportsActivity.class);
										toNextIntent.putExtra("data", (TrialProductInfo)mWideAdapter.getItem(position));
										startActivity(toNextIntent);
									}
								}else{
									Intent toNextIntent = new Intent();
									toNextIntent.setClass(TrialsActivity.this, TrialProductReportsActivity.class);
									toNextIntent.putExtra("data", (TrialProductInfo)mWideAdapter.getItem(position));
									startActivity(toNextIntent);
								}
							}
				    		
				    	});
						
						mNarrowGridView.setOnItemClickListener(new OnItemClickListener(){

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								if(position==mNarrowAdapter.getCount()-1){
									Intent toNextIntent = new Intent();
									toNextIntent.setClass(TrialsActivity.this, TrialProductFinishedActivity.class);
									toNextIntent.putExtra("type", 0);
									startActivity(toNextIntent);
								}else{
									Intent toNextIntent = new Intent();
									toNextIntent.setClass(TrialsActivity.this, TrialProductReportsActivity.class);
									toNextIntent.putExtra("data", (TrialProductInfo)mNarrowAdapter.getItem(position));
									startActivity(toNextIntent);
								}
							}
				    		
				    	});
						// Called after each parsed product page; it either requests the next
						// status or dismisses the dialog.
						if(type.startsWith("product_list")){
							getNextTypeData();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception while parsing a product page still advances the chain, so one bad page
			// does not stop the later statuses.
			if(type.startsWith("product_list")){
				getNextTypeData();
			}
		}
		// After the finished-status response, the empty view reflects whether any product was
		// gathered across all statuses.
		if(type.equals("product_list"+3)){
			if(mProductLists!=null&&mProductLists.size()>0){
				mEmptyView.setVisibility(View.GONE);
			}else{
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Targets the wide grid, the first area shown, with the same 100 ms delay at every call site.
	 */
	private void sendFocusRequest(){
		Message msg = Message.obtain();
		msg.what = REQUEST_FOCUS_MSG;
		msg.obj = mWideGridView;
		mHandler.sendMessageDelayed(msg, 100);
	}
	@Override
	public void onHttpFailed(String strMsg, String type) {
		// Any product failure dismisses the dialog, even mid-chain. Before the finished step the
		// chain simply moves on. At the finished step, whatever was gathered is rendered, with
		// true given to the wide adapter under three products and to the narrow adapter otherwise.
		// An empty list shows the empty view instead.
		if(type!=null&&type.startsWith("product_list")){
			if(waitDialog!=null&&waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			
			if(mQuestStatus==QUEST_ALL_STATUS.FINISHED_START){
				if(mProductLists!=null&&mProductLists.size()>0){
					mEmptyView.setVisibility(View.GONE);
					if(mProductLists.size()<3)
					{
						mWideAdapter = new TrialProductAdapter(this,mProductLists,0,3,true);
						mNarrowAdapter = new TrialProductAdapter(this,mProductLists,3,4,false);
					}else{
						mWideAdapter = new TrialProductAdapter(this,mProductLists,0,3,false);
						mNarrowAdapter = new TrialProductAdapter(this,mProductLists,3,4,true);
					}
					
					if(mWideAdapter!=null){
						mWideAdapter.setIsWide(true);
						mWideGridView.setAdapter(mWideAdapter);
					}
					if(mNarrowAdapter!=null)
						mNarrowGridView.setAdapter(mNarrowAdapter);
					
					if(mNarrowAdapter.getCount()<=0){
						mNarrowArea.setVisibility(View.GONE);
					}else{
						mNarrowArea.setVisibility(View.VISIBLE);
					}
					mWideGridView.setOnItemClickListener(new OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if(mNarrowGridView.getCount()<=0)
							{
								if(position==mWideAdapter.getCount()-1){
									Intent toNextIntent = new Intent();
									toNextIntent.setClass(TrialsActivity.this, TrialProductFinishedActivity.class);
									toNextIntent.putExtra("type", 0);
									startActivity(toNextIntent);
								}
								else{
									Intent toNextIntent = new Intent();
									toNextIntent.setClass(TrialsActivity.this, TrialProductReportsActivity.class);
									toNextIntent.putExtra("data", (TrialProductInfo)mWideAdapter.getItem(position));
									startActivity(toNextIntent);
								}
							}else{
								Intent toNextIntent = new Intent();
								toNextIntent.setClass(TrialsActivity.this, TrialProductReportsActivity.class);
								toNextIntent.putExtra("data", (TrialProductInfo)mWideAdapter.getItem(position));
								startActivity(toNextIntent);
							}
						}
			    		
			    	});
					
					mNarrowGridView.setOnItemClickListener(new OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if(position==mNarrowAdapter.getCount()-1){
								Intent toNextIntent = new Intent();
								toNextIntent.setClass(TrialsActivity.this, TrialProductFinishedActivity.class);
								toNextIntent.putExtra("type", 0);
								startActivity(toNextIntent);
							}else{
								Intent toNextIntent = new Intent();
								toNextIntent.setClass(TrialsActivity.this, TrialProductReportsActivity.class);
								toNextIntent.putExtra("data", (TrialProductInfo)mNarrowAdapter.getItem(position));
								startActivity(toNextIntent);
							}
						}
			    		
			    	});
					
				}else{
					mEmptyView.setVisibility(View.VISIBLE);
				}
			}else{
				getNextTypeData();
			}
			
		}
	}
	
	/**
	 * Handles clicks by view id: the top-bar left view closes the page, and the report head opens
	 * the report page with the slide-up transition.
	 */
	public void onButton(View v){
		Intent toNextIntent = new Intent();
		switch(v.getId()){
			case R.id.layout_topbar_left:
				finish();
				break;
			case R.id.report_head:
				toNextIntent.setClass(this, TrialReportActivity.class);
				startActivity(toNextIntent);
				this.overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_top_out);
				break;
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any D-pad down while the narrow grid has focus opens the report page. The event is still
		// passed to super, so normal focus movement happens as well.
		if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN){
			if(mNarrowAdapter==null||mNarrowAdapter.getCount()<0){
				startReportActivity();
			}else if(mNarrowGridView.isFocused()){
				startReportActivity();
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * overridePendingTransition is called right after startActivity so the slide animation applies
	 * to this transition.
	 */
	private void startReportActivity(){
		Intent toNextIntent = new Intent();
		
		toNextIntent.setClass(TrialsActivity.this, TrialReportActivity.class);
		startActivity(toNextIntent);
		TrialsActivity.this.overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_top_out);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// If the selection listener has not fired yet, the grid's current selected view is used.
		// The focused grid's item gets its selector drawable, and an unfocused one is made
		// transparent.
		switch(v.getId())
		{
			case R.id.product_grid_wide:
				if(mWideItemSelected==null&&mWideGridView.getSelectedView()!=null){
					mWideItemSelected = mWideGridView.getSelectedView();
				}
				if(mWideItemSelected!=null){
					if(hasFocus)
						mWideItemSelected.setBackgroundResource(R.drawable.trial_wide_item_selector);
					else
						mWideItemSelected.setBackgroundResource(R.color.transparent);
				}
				break;
			case R.id.product_grid_narrow:
				if(mNarrowItemSelected==null&&mNarrowGridView.getSelectedView()!=null){
					mNarrowItemSelected = mNarrowGridView.getSelectedView();
				}
				if(mNarrowItemSelected!=null){
					if(hasFocus)
						mNarrowItemSelected.setBackgroundResource(R.drawable.trial_narrow_item_selector);
					else
						mNarrowItemSelected.setBackgroundResource(R.color.transparent);
				}
				break;
		}
	}
	@Override
	protected void onPause(){
		// Pauses and resumes the analytics session together with the activity lifecycle.
		MobclickAgent.onPause(this);
		super.onPause();
	}
	@Override
	protected void onResume(){
		MobclickAgent.onResume(this);
		super.onResume();	
	}
	/**
	 * Created during field initialisation of the activity, so it is bound to the main thread's
	 * looper. It calls requestFocus on whatever View arrives in obj.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case REQUEST_FOCUS_MSG:
					if(msg.obj!=null&&msg.obj instanceof View){
						((View)msg.obj).requestFocus();
					}
					break;
			}
		}
		
	};
}
