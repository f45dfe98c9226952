/*
 * Shows a TV grid of points-mall goods, filtered by a category picked from a slide menu, with the
 * user's coin balance in the top bar. Startup asks for user info and the category list. The
 * category reply fills the menu and switches to the first category, which resets the paging fields
 * and requests page 1 of its goods. Each goods reply is matched by its request tag, advances the
 * page, and either builds the adapter or appends to it; scrolling or selecting near the last grid
 * row asks for the next page. A failure clears the page guard so a retry, such as a click on the
 * empty view, can ask again.
 */
package com.ralvador.chbbs.pointsclub;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.login.LoginActivity;
import com.ralvador.chbbs.sample.TvCommonActivity;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.ralvador.chbbs.service.PointClubHttpRequestCtrl;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.views.LeftBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

import reco.frame.tv.view.SlideMenu;

public class PointsClubActivity extends TvCommonActivity implements HttpRequestInterface {

	private FrameLayout mMainContent = null;
	private SlideMenu mSlideMenu = null;
	private View mMaskView = null;
	
	//分页
	private static final int      QUEST_MAX_COUNT    = 15;
	private              int      mQuestPage         = 1;  //当前请求的页码
	private              int      mLastPage          = -1; //上一次请求的页码
	/**
	 * Starts at 100 so the first request of a category passes the fewer-than-15 last-page check in
	 * getCommodityList.
	 */
	private              int      mPageNum           = 100;//上一次请求返回的数量,默认是100
	/**
	 * Grid position where selection last triggered a request; a new selection trigger must be more
	 * than one full row past it.
	 */
	private              int      mLastQuestPos      = 0;  //上一次请求的时候的位置
	
	private LeftBar mLeftBar = null;
	private GridView mGrid = null;
	private PointsClubItemAdapter        mAdapter = null;
	/**
	 * Maps a category name to its server id. mTypeArray keeps the names in menu order, so a menu
	 * position indexes mTypeArray and the name then looks up the id.
	 */
	private HashMap<String, Integer> mTypeHash= new HashMap<String, Integer>();
	ArrayList<String> mTypeArray = new ArrayList<String>();
	/**
	 * Holds -1 until switchType stores a category id, so the first switch differs from it and
	 * loads goods.
	 */
	private Integer mCurrentType = -1;//当前请求的类别
	private String mGoodsType = null;//type tag of the last goods request; a reply with another tag is stale
	private int kind = Config.KIND_MALL; 

	private TextView mEmptyView = null; 
	
	private TextView  mCoinNum   = null;
	private TextView  mOrderNum  = null;
	
	private LinearLayout mTopRightBar   = null;
	private LinearLayout mTopRightOrder = null;
	
	private UserInfo mUserInfo = null;
	/**
	 * Count reported in msgone; loading stops once the adapter holds this many items.
	 */
	private int      mTotalSize = 0;//总的条目数量
	
	private WaitProgressDialog  waitDialog;
	
	/**
	 * Grid columns, and also the size of the final row used by both next-page triggers.
	 */
	private static final int   COL_COUNT   = 5;
	/**
	 * Message posted once the first goods page creates the adapter; it reveals the top-right bar.
	 */
	private static final int   SHOW_TOP_RIGHT_BAR = 101;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_points_club);
		initTopbar();
		initUI();
	}
	
	private void initTopbar(){
		TextView tvMain   = (TextView) findViewById(R.id.tv_main);
		TextView tvSecond = (TextView) findViewById(R.id.tv_second);
		
		tvMain.setText(R.string.points_club_title);
		tvSecond.setText(R.string.all);
		
		mCoinNum = (TextView)  findViewById(R.id.tv_coin_num);
		mOrderNum = (TextView) findViewById(R.id.tv_order_num);
		
		mTopRightBar   = (LinearLayout)findViewById(R.id.top_right_bar);
		mTopRightOrder = (LinearLayout)findViewById(R.id.mall_order);
		//拉取用户头币信息
		getUserInfo();
	}
	
	private void initUI(){
		mLeftBar = (LeftBar)findViewById(R.id.leftbar);
		mLeftBar.getDownImage().setVisibility(View.GONE);
		mGrid = (GridView)findViewById(R.id.grid_points);
		mSlideMenu = (SlideMenu)this.findViewById(R.id.slide_menu);
		mMainContent = (FrameLayout)this.findViewById(R.id.main_content);
		mMaskView = this.findViewById(R.id.mask);
		mEmptyView = (TextView) findViewById(R.id.empty);
		
		setMask(mMaskView, mLeftBar,mTopRightOrder);
		
		setContentGrid(mGrid);//设置内容界面的GridView
		setContentNumColumn(COL_COUNT);//设置内容界面的GridView列数
		//类别筛选
		initSlideMenu(mMainContent, mSlideMenu, R.string.menu_type, null, 
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The menu position indexes mTypeArray because setSlideMenuMainArray
						// received that same list.
						switchType(mTypeArray.get(position) , position);
						hideMenuRightNow();
					}
				}, -1, -1, null);
		
		
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			 @Override  
			 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
				 Intent        in = new Intent(PointsClubActivity.this,CommodityDetailActivity.class);
				 // Passes the goods id, the loaded user info (null if no user reply has arrived
				 // yet) and the mall kind to the detail screen.
				 in.putExtra("tid", ((PointsItemInfo)mAdapter.getItem(position)).getId());
				 in.putExtra("udata", mUserInfo);
				 in.putExtra("kind", kind);
				 startActivity(in);
			}  
		 }); 
		
		//获取用户当前滚动状态
		mGrid.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//如果滚动到倒数第5个,那么请求新数据
				if((scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (view.getLastVisiblePosition())>=(mAdapter.getCount()-COL_COUNT)  ){
					// Fires when scrolling stops with the last visible cell in the final row; with
					// 30 items that means position 25 or higher. getCommodityList's own guards
					// drop repeats.
					getCommodityList();
				}
			}
		});
	
		mGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				PointsClubActivity.this.setLastSelectContentPost(position);
				// Triggers only in the final row and more than a row past the last selection
				// trigger. With 30 items and mLastQuestPos 0, selecting 25 requests and stores 25,
				// and later moves to 26–29 don't exceed 30.
				if(position>=(mAdapter.getCount()-COL_COUNT)&&(position>mLastQuestPos+COL_COUNT)){
					mLastQuestPos = position;
					getCommodityList();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		mGrid.setSmoothScrollbarEnabled(true);
		getCategoryList();
		
	}
	
	@Override
	public void onButton(View v) {
		switch (v.getId()){
		case R.id.layout_topbar_left:
			finish();
			break;
		case R.id.leftbar:
			showMenu();
			break;
		case R.id.empty:
			// Retry: with categories known it asks for goods again (onHttpFailed has reset
			// mLastPage); otherwise it fetches categories again.
			if(mTypeArray != null && mTypeArray.size()>0){
				getCommodityList();
			}else{
				getCategoryList();
			}
			break;
		case R.id.mall_order: //订单
		{
			String uid = Config.getUserId(PointsClubActivity.this.getApplicationContext());
			// A user id that is missing or stored as the text "null" counts as logged out, so the
			// order button opens login instead of the order list.
			if(uid == null || uid.equals("null")){
				Intent toNextIntent = new Intent();
				toNextIntent.setClass(PointsClubActivity.this, LoginActivity.class);
				Bundle bundle       = new Bundle();
				bundle.putString("title", "mall");
				bundle.putInt("cid",  1);
				toNextIntent.putExtras(bundle);
				
				startActivityForResult(toNextIntent, 0);
			}
			else{
				Intent toNextIntent = new Intent();
				toNextIntent.setClass(PointsClubActivity.this, OrderListActivity.class);
				Bundle bundle       = new Bundle();
				bundle.putInt("tid", 1);
				bundle.putInt("kind",Config.KIND_MALL_ORDER);
				toNextIntent.putExtras(bundle);
				toNextIntent.putExtra("udata", mUserInfo);
				
				startActivityForResult(toNextIntent, 0);
			}
			
			
			break;
		}
		default:break;
		}

	}
	
	/**
	 * Requests the top categories under the tag category_list. The wait dialog shows only on the
	 * first load, while the menu is still empty, and either HTTP callback dismisses it.
	 */
	private void getCategoryList(){
		//时候如果刚刚进来,那么获取数据的时候显示加载动画
		if(mTypeArray.size()<=0){
			if (waitDialog == null) {
				waitDialog = new WaitProgressDialog(PointsClubActivity.this);
			}
			if (waitDialog != null && !waitDialog.isShowing()) {
				waitDialog.show();
			}
		}
		String url = Config.ServerApi +"get_top_category";
		PointClubHttpRequestCtrl.httpRequest(PointsClubActivity.this, url, this,"category_list");
	}
	
	private void getCommodityList(){
		// A page is asked for once until its request fails. mQuestPage only advances when a
		// goods_list reply arrives, so this blocks repeat scroll and selection triggers while a
		// request is in flight.
		if(mLastPage == mQuestPage){
			//该页已经请求过
		}else if(mAdapter != null && mAdapter.getCount()>=mTotalSize){//已加载全部条目
			// Everything is loaded. Marking the page as asked stops further calls until switchType
			// resets it. Right after switchType mAdapter is null, so page 1 skips this check even
			// though mTotalSize is 0.
			mLastPage = mQuestPage;
		}else if(mPageNum < QUEST_MAX_COUNT){//之前返回小于15条,证明是最后一次请求
			// If the last reply brought, say, 12 items, no later page exists, so the page is
			// marked and nothing is sent.
			mLastPage = mQuestPage;
		}else{
			// Only page 1 shows the dialog; later pages load quietly under the grid.
			if(mQuestPage == 1){
				if (waitDialog == null) {
					waitDialog = new WaitProgressDialog(PointsClubActivity.this);
				}
				if (waitDialog != null && !waitDialog.isShowing()) {
					waitDialog.show();
				}
			}
			String url = Config.ServerApi + "goods_list&categoryId="+mCurrentType +"&p="+mQuestPage+"&limit="+QUEST_MAX_COUNT;
			mLastPage = mQuestPage;
			// The tag carries category and page, e.g. goods_list_7_2, so a late reply for an
			// earlier category no longer matches.
			mGoodsType = "goods_list_" + mCurrentType + "_" + mQuestPage;
			PointClubHttpRequestCtrl.httpRequest(PointsClubActivity.this, url, this, mGoodsType);
		}
		
	}

	@Override
	public void onHttpSuccess(JSONObject obj, String type) {  
		// Only the current goods reply or a category reply closes the dialog; user info replies
		// leave it open.
		if(type!= null && (type.equals(mGoodsType) || type.equals("category_list"))){
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
		}
		if (obj != null) {  
			try{
				if ("user_info".equalsIgnoreCase(type)) {
					//更新头币的值
					if(obj.getIntValue("status")!=0){
						mOrderNum.setText("0");
						mCoinNum.setText("0");
					}else{
						JSONObject jsonObjs = obj.getJSONObject("data");
						String hb = jsonObjs.getString("hb");
						mCoinNum.setText(hb);
						mOrderNum.setText("");
						mUserInfo = new UserInfo();
						// A non-numeric hb throws here, and the catch below skips the rest of this
						// reply after the coin text was already set.
						mUserInfo.setHB(Integer.parseInt(hb));
						//用于支付时的参数
						mUserInfo.setUserId(jsonObjs.getString("uid"));
						mUserInfo.setUserName(jsonObjs.getString("username"));
					}
					// The bar shows here only after a goods page has arrived (mQuestPage past 1);
					// before that, the handler message or onHttpFailed shows it.
					if(mQuestPage>1&&mTopRightBar.getVisibility()!=View.VISIBLE){
						mTopRightBar.setVisibility(View.VISIBLE);
					}
					
				}else if(type.equals(mGoodsType)){
					// Advances before parsing, so the mLastPage guard opens for the next page even
					// if parsing then throws.
					mQuestPage++;//请求下一页
					JSONObject msgOne  = obj.getJSONObject("msgone");
					
					if(msgOne !=null){
						mTotalSize = msgOne.getIntValue("count");
					}

					ArrayList<PointsItemInfo> pageInfos = new ArrayList<PointsItemInfo>();
					// With a count of 0 the list is skipped, mPageNum becomes 0, and later calls
					// mark the page done without sending.
					if(mTotalSize>0){
						JSONObject listObj = obj.getJSONObject("msgtwo");
						pageInfos.clear();
						if(listObj != null){
							 // Items are object values under arbitrary keys in msgtwo and are
							 // added in keySet iteration order.
							 Set<String> keySet = listObj.keySet();
							 Iterator<String> it= keySet.iterator();
							 if(keySet!=null && keySet.size()>0){
								 while(it.hasNext()){
									 String keyString = it.next();
									 JSONObject json = listObj.getJSONObject(keyString);
									 if(json != null){
										 PointsItemInfo item = new PointsItemInfo();
										 // Discount and price are both filled from shop_cash.
										 item.setDiscount(json.getIntValue("shop_cash") );
										 item.setId(json.getIntValue("goods_id"));
										 item.setPic(Config.JF_SERVER_URL+json.getString("goods_thumb"));
										 item.setStock(json.getIntValue("goods_number"));
										 item.setPrice(json.getIntValue("shop_cash"));
										 item.setSold(json.getIntValue("count"));
										 String title = json.getString("goods_name");
										 // Names may arrive HTML-escaped and are unescaped; a null
										 // name becomes an empty string.
										 if(title!=null && !title.isEmpty()){
											 title = StringEscapeUtils.unescapeHtml(title);
										 }
										 if(title==null){
											 title = "";
										 }
										 item.setName(title);
										 pageInfos.add(item);
									 }
								 }
							 }
						}
					}
					//记录本次请求返回的数量
					mPageNum = pageInfos.size();
					// Stays 0 when the adapter is created below, which marks this as the
					// category's first page for the focus step.
					int oldCount = 0;
					//第一次赋值
					if(mAdapter == null){
						// The adapter keeps pageInfos itself, so later addData calls grow this
						// same list.
						mAdapter = new PointsClubItemAdapter(PointsClubActivity.this, pageInfos);
						mGrid.setAdapter(mAdapter);
						// Posted rather than run inline; the bar shows only if user info is loaded
						// by then.
						Message msg = Message.obtain();
						msg.what = SHOW_TOP_RIGHT_BAR;
						mHandler.sendMessage(msg);
					}else{//第N次加载数据
						oldCount = mAdapter.getCount();
						mAdapter.addData(pageInfos);
					}
					
					//第1次请求数据
					if(mAdapter.getCount()>0){
						if(oldCount<=0){
							// While a menu is open, focus is left alone; this return also skips
							// the empty-view update at the end.
							if(PointsClubActivity.this.menuIsShow||PointsClubActivity.this.subMenuIsShow){
								return ;
							}
							mGrid.requestFocus();
						}
					}else{
						if(PointsClubActivity.this.menuIsShow||PointsClubActivity.this.subMenuIsShow){
							return ;
						}	
						// An empty first page leaves nothing focusable in the grid, so focus moves
						// to the order button.
						mTopRightOrder.requestFocus();
					}
					
				}else if("category_list".equalsIgnoreCase(type)){
					JSONObject jsonTypes = obj.getJSONObject("msg");
					if(jsonTypes!=null){
						 Set<String> keySet = jsonTypes.keySet();
						 Iterator<String> it= keySet.iterator();
						 if(keySet!=null && keySet.size()>0){
							 // Categories are read once; later category replies change nothing. If
							 // two share a name, the hash keeps the later id while the array lists
							 // the name twice.
							 if(mTypeArray.size() == 0 ){
								 while(it.hasNext() ){
									 String keyString = it.next();
									 JSONObject json = jsonTypes.getJSONObject(keyString);
									 if(json != null){
										 String name = json.getString("name");
										int id = json.getIntValue("id");
										mTypeHash.put(name, id);
										mTypeArray.add(name);
									 }
								 }
								 setSlideMenuMainArray(mTypeArray);
								 // Choosing the first category starts the goods request chain.
								 switchType(mTypeArray.get(0) , 0);
							 }
						 }
					}
				}else if("user_info_new".equals(type)){
					if(obj.getIntValue("status")!=0){
						mOrderNum.setText("0");
						mCoinNum.setText("0");
					}else{//正确的返回
						JSONObject jsonObjs = obj.getJSONObject("data");
						String hb = jsonObjs.getString("hb");
						mUserInfo = new UserInfo();
						mUserInfo.setHB(Integer.parseInt(hb));
						//用于支付时的参数
						mUserInfo.setUserId(Config.getUserId(this.getApplicationContext()));
						mUserInfo.setUserName(jsonObjs.getString("username"));
						mUserInfo.setRealName(jsonObjs.getString("realname"));
						mUserInfo.setPhone(jsonObjs.getString("userphone"));
						mUserInfo.setProvince(jsonObjs.getString("province"));
						mUserInfo.setCity(jsonObjs.getString("city"));
						mUserInfo.setDistrict(jsonObjs.getString("dist"));
						mUserInfo.setCommunity(jsonObjs.getString("community"));
						mUserInfo.setDetailAddr(jsonObjs.getString("suite"));
						String head = jsonObjs.getString("middleAvatar");
						if(head != null && !head.isEmpty()){
							mUserInfo.setHeadLogo(jsonObjs.getString("middleAvatar"));
						}
						mCoinNum.setText(hb);
						mOrderNum.setText("");
					}
				}
			}catch (Exception e) {
				//解析数据出错
			}
			//如果拉取商品列表,设置空视图
			if(type!=null && (type.equals(mGoodsType) || (type.equals("category_list") && mTypeArray.size()<=0 ))){
				//如果本地有数据的,不显示
				if(mAdapter!=null&& mAdapter.getCount()>0){
					// Hidden whenever the grid holds items, even if this reply added none.
					mEmptyView.setVisibility(View.GONE);
				}
				//请求不到数据的时候显示
				else{
					mEmptyView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private void switchType(String typeName , int position){
		// Empty names and the already-current id are ignored, so picking the same category again
		// keeps the loaded pages.
		if(typeName!= null && !typeName.isEmpty()){
			Integer type = mTypeHash.get(typeName);
			if(! mCurrentType.equals(type)){
				if(mAdapter != null){
					//清空数据
					mAdapter.clear();
					mAdapter.notifyDataSetChanged();
				}
				setMenuItemSelected(position);
				//刷新变量,重新获取数据
				mCurrentType  = type;
				// Dropping the adapter makes the next goods reply build a new one and call
				// setAdapter, and lets getCommodityList skip the all-loaded check.
				mAdapter      = null;
				mQuestPage    = 1;
				mTotalSize    = 0;
				mLastPage     = -1;
				// Restores the starting values so page 1 passes every guard in getCommodityList.
				mPageNum      = 100;
				mLastQuestPos = 0;
				getCommodityList();
				TextView tvSecond = (TextView) findViewById(R.id.tv_second);
				
				tvSecond.setText(typeName);
			}
		}
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
		this.hideMenuRightNow();
		// User info is requested again on each resume until a reply sets it, e.g. after returning
		// from login.
		if(mUserInfo == null){
			getUserInfo();
		}
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	public void onHttpFailed(String strMsg, String type) {
		// Only failures of the current goods request, or of the first category load, reset paging
		// and the empty view; stale goods failures are ignored.
		if(type!= null && (type.equals(mGoodsType) || (type.equals("category_list") && mTypeArray.size()<=0))){
			mLastPage = -1;//the page may be asked for again
			if(waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			//如果本地有数据的,不显示
			if(mAdapter!=null&& mAdapter.getCount()>0){
				mEmptyView.setVisibility(View.GONE);
			}
			//请求不到数据的时候显示
			else{
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}
		// On any failure, the bar appears if user info is already loaded.
		if(mTopRightBar.getVisibility()!=View.VISIBLE && mUserInfo!=null){
			mTopRightBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void getUserInfo(){
		String pwd = Config.getUserPassword(this.getApplicationContext());
		// A password that is missing or stored as "null" uses the user_info call without retry;
		// otherwise the personal-center endpoint answers under user_info_new.
		if(pwd == null || pwd.equals("null")){
			String url = Config.ServerApi + "user_info";
			HttpRequestCtrl.httpRequestNoRetry(PointsClubActivity.this, url, this,"user_info");
		}else{
			//以个人中心的接口为标准刷新资产信息
			String url = XConstants.X_NEW_USERINFO_GET;
			HttpRequestCtrl.httpRequest(PointsClubActivity.this, url, this,"user_info_new");
		}
		
	}
	
	/**
	 * Created with the activity, so it uses the thread that built it, and SHOW_TOP_RIGHT_BAR runs
	 * after the current callback returns.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SHOW_TOP_RIGHT_BAR:
				// Without user info the bar stays hidden; a later user_info reply shows it once a
				// page has loaded.
				if(mUserInfo != null)
				mTopRightBar.setVisibility(View.VISIBLE);
				break;
				default:
					break;
			}
		}
	};
}
