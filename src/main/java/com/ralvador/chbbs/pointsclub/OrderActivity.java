/*
 * Builds a points-mall order for one commodity on an Android screen. The commodity and user come
 * from the launching intent; the user is fetched from the server when absent. The screen loads
 * delivery addresses, lets the user change the quantity and address, and sends the order. Every
 * server reply comes back through onHttpSuccess or onHttpFailed, told apart by a type string. The
 * text of mCount is the quantity that the checks, totals and order URL all read. addrId and
 * choosenAddr hold the selected address, and checkStorage and checkHBEnough share the submit
 * button background and errorTxt.
 */
package com.ralvador.chbbs.pointsclub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.ralvador.chbbs.service.PointClubHttpRequestCtrl;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.view.CircularImage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import reco.frame.tv.view.TvButton;
import reco.frame.tv.view.TvImageView;

/**
 * 订单创建
 */
public class OrderActivity extends Activity implements HttpRequestInterface {
	/** 商品信息 */
	private ComodityDetailInfo mComodityInfo = null;
	/** 用户信息 */
	private UserInfo mUserInfo = null;

	private TvImageView mCover;

	private TextView mTitle;

	private TextView mPrice;

	private TextView mCount;

	private TextView mDiscount;

	private TextView mTotal;

	private TextView mName;

	private TextView mTel;

	private TextView mAddr;

	private CircularImage mUserHead;

	private TextView mUserName;

	private TextView mUserCHCoin;

	private Button mAddNum;

	private Button mDelNum;

	private TvButton mModifyNum;

	private TvButton mModifyAddr;

	private TvButton mSubmitOrder;

	/**
	 * Quantity shown inside the adjust layer, kept equal to mCount by countPlus and countDel.
	 */
	private TextView mCountAdjust = null;

	private WaitProgressDialog waitDialog;

	/**
	 * Addresses from the mall_get_address reply or from the address list screen's result; the same
	 * list is handed to AddressListActivity for picking.
	 */
	private ArrayList<AddressItemInfo> mAddrList=new ArrayList<AddressItemInfo>();
	
	/**
	 * "-10000" marks that no address is chosen; submit refuses while it holds this value, and
	 * checkResultBundle resets to it when the list becomes empty.
	 */
	private String addrId="-10000";
	
	private TextView errorTxt=null;
	
	/**
	 * Overlay holding the plus and minus buttons; opened by modify_num and closed by a touch on
	 * mMask or by Back.
	 */
	private FrameLayout mAdjustNumLayer;
	
	private View mMask;
	
	/**
	 * Address whose region codes, phone, name and detail go into the order URL; it must be
	 * non-null for submit to proceed.
	 */
	private AddressItemInfo choosenAddr=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "data" carries the commodity and "udata" the user; either may be missing, and only a
		// missing user triggers a server fetch.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mComodityInfo = (ComodityDetailInfo)bundle.getSerializable("data");
			mUserInfo = (UserInfo)bundle.getSerializable("udata");
		}
		if (mUserInfo == null) {
			// This shows the wait dialog and sends the request before the layout exists; the reply
			// later fills the user views and reruns the stock and balance checks.
			getUserInfo();
		}
		setContentView(R.layout.ac_order);
		initTopbar();
		initUI();
		// The stock check runs first and the balance check only if stock is enough, because both
		// write errorTxt and the button background and a later pass would hide the stock error.
		if(checkStorage()){
			checkHBEnough();
		}
	}

	/**
	 * 初始化状态栏
	 */
	private void initTopbar() {
		TextView tvMain = (TextView) findViewById(R.id.tv_main);
		tvMain.setText(R.string.order);
		tvMain.setTextColor(getResources().getColor(R.color.gray_33));
		findViewById(R.id.tv_second).setVisibility(View.GONE);
	}

	private void initUI() {
		mAdjustNumLayer=(FrameLayout) findViewById(R.id.adjust_num_layer);
		mMask=findViewById(R.id.mask);
		// The touch is always consumed, so a tap on the mask only closes the adjust layer and
		// reaches nothing underneath.
		mMask.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mAdjustNumLayer.setVisibility(View.GONE);
				return true;
			}});
		mCover = (TvImageView) findViewById(R.id.cover);
		mTitle = (TextView) findViewById(R.id.name);
		mPrice = (TextView) findViewById(R.id.price);
		mCount = (TextView) findViewById(R.id.count);
		mDiscount = (TextView) findViewById(R.id.discount);
		mTotal = (TextView) findViewById(R.id.total);
		mName = (TextView) findViewById(R.id.deliver_name);
		mTel = (TextView) findViewById(R.id.deliver_tel);
		mAddr = (TextView) findViewById(R.id.deliver_addr);
		mUserHead = (CircularImage) findViewById(R.id.user_logo);
		mUserName = (TextView) findViewById(R.id.user_name);
		mUserCHCoin = (TextView) findViewById(R.id.my_chcoin);
		mAddNum = (Button) findViewById(R.id.num_add);
		mDelNum = (Button) findViewById(R.id.num_del);
		mCountAdjust = (TextView) findViewById(R.id.count_adjust);
		mModifyNum = (TvButton) findViewById(R.id.modify_num);
		mModifyAddr = (TvButton) findViewById(R.id.modify_addr);
		mSubmitOrder = (TvButton) findViewById(R.id.submit_order);
		errorTxt=(TextView)findViewById(R.id.hb_not_enough);
		int border=XConstants.getBtnBorder(this);
		mModifyNum.setBoarder(border);
		mModifyAddr.setBoarder(border);
		mSubmitOrder.setBoarder(border);
		// Starts the address request; the default address is filled in when the mall_get_address
		// reply arrives.
		getAddressList();
		
		if (mComodityInfo != null) {
			mCover.configImageUrl(mComodityInfo.picUrl);
			mTitle.setText(mComodityInfo.name);
			mPrice.setText(mComodityInfo.credit + "");
			// The order starts at quantity 1, so the shown total is one unit's vipCredit.
			mCount.setText("1");
			// Discount on a ten-point scale, vipCredit*10/credit; for example credit 200 and
			// vipCredit 160 give 8.0. A credit of 0 or less keeps 10 to avoid dividing by zero.
			float discount=10;
			if(mComodityInfo.credit>0){
				discount=mComodityInfo.vipCredit*10.0F/mComodityInfo.credit;
			}
			// Pattern ".0" keeps one decimal and no forced leading zero, so 8 prints "8.0" and 0.5
			// prints ".5".
			DecimalFormat deFormat = new DecimalFormat(".0");
			String discountStr=deFormat.format(discount);
			mDiscount.setText(discountStr);
			mTotal.setText(mComodityInfo.vipCredit + "");
		}
		if (mUserInfo != null) {
			mUserCHCoin.setText(getString(R.string.user_account_chcoin,mUserInfo.getHB()));
			mUserName.setText(mUserInfo.getUserName());
			mUserHead.configImageUrl(mUserInfo.getHeadLogo(), R.drawable.icon_storm, true);
		}
	}

	/**
	 * 处理薯条币
	 */
	private boolean checkHBEnough() {
		// Returns true when the total cost vipCredit*quantity fits the user's HB, for example
		// 160*3=480 against 400 HB fails. An unknown user counts as enough. An empty quantity text
		// returns false without touching the button.
		boolean ret=false;
		if(mCount.getText()!=null){
		String countString=mCount.getText().toString();
			if(countString!=null&&!countString.isEmpty()){
				int countSize=Integer.parseInt(countString);
				if(mUserInfo!=null&&mComodityInfo.vipCredit*countSize>mUserInfo.getHB()){
					mSubmitOrder.setBackgroundResource(R.drawable.btn_disable);
					errorTxt.setText(R.string.hb_not_enough);
					errorTxt.setVisibility(View.VISIBLE);
				}else{
					mSubmitOrder.setBackgroundResource(R.drawable.btn_ok);
					errorTxt.setVisibility(View.GONE);
					ret=true;
				}
			}
		}
		return ret;
	}

	/**
	 * 处理库存
	 */
	private boolean checkStorage() {
		// Returns true when the quantity does not exceed mComodityInfo.count; otherwise it greys
		// the submit button and shows the stock message. An empty quantity text returns false and
		// leaves the views unchanged.
		boolean ret=false;
		if(mCount.getText()!=null){
			String countString=mCount.getText().toString();
			if(countString!=null&&!countString.isEmpty()){
				int countSize=Integer.parseInt(countString);
				if(countSize>mComodityInfo.count){
					mSubmitOrder.setBackgroundResource(R.drawable.btn_disable);
					errorTxt.setText(R.string.storage_not_enough);
					errorTxt.setVisibility(View.VISIBLE);
				}else{
					mSubmitOrder.setBackgroundResource(R.drawable.btn_ok);
					errorTxt.setVisibility(View.GONE);
					ret=true;
				}
			}
		}
		return ret;
	}

	/**
	 * One handler for every clickable view, chosen by view id.
	 */
	public void onButton(View v) {
		switch (v.getId()) {
		case R.id.modify_num:
			if(mAdjustNumLayer.getVisibility()!=View.VISIBLE){			
				mAdjustNumLayer.setVisibility(View.VISIBLE);
				mAddNum.requestFocus();
			}
			break;
		case R.id.modify_addr:
			Intent in=new Intent(this,AddressListActivity.class);
			Bundle bundle=new Bundle();
			bundle.putParcelableArrayList("addrList", mAddrList);
			in.putExtra("addr", bundle);
			in.putExtra("curId", addrId);
			startActivityForResult(in, XConstants.ACTIVITY_RESULT_ADDR_CHOOSE);
			break;
		case R.id.submit_order:
			// Both the sentinel id and a null choosenAddr block submit, since addrId alone can be
			// set without an address object.
			if(addrId.equals("-10000")||choosenAddr==null){
				Toast.makeText(this,R.string.no_addr_please_add,Toast.LENGTH_SHORT).show();
			}else{
				// Stock and balance are checked again here because quantity or user data may have
				// changed since the screen opened; each failure toasts and leaves without sending.
				if(!checkStorage()){
					Toast.makeText(this,R.string.storage_not_enough,Toast.LENGTH_SHORT).show();
					break;
				}
				if(!checkHBEnough()){
					Toast.makeText(this,R.string.hb_not_enough,Toast.LENGTH_SHORT).show();
					break;
				}
				if (waitDialog == null) {
					waitDialog = new WaitProgressDialog(this);
				}
				if (waitDialog != null && !waitDialog.isShowing()) {
					waitDialog.show();
				}
				String count=getCount();
				// Free-text values are URL-encoded, while the commodity id and region codes are
				// appended as they are. A null quantity falls back to 1.
				String url = new StringBuilder(Config.ServerApi)
				.append("goods_buy&user_name=")
				.append(encodeQueryValue(Config.getUserName(getApplicationContext())))
				.append("&id=")
				.append(mComodityInfo.id)
				.append("&pcode=")
				.append(choosenAddr.getProvinceCode())
				.append("&ccode=")
				.append(choosenAddr.getCityCode())
				.append("&dcode=")
				.append(choosenAddr.getDistrictCode())
				.append("&tel=")
				.append(encodeQueryValue(choosenAddr.getPhone()))
				.append("&consignee=")
				.append(encodeQueryValue(choosenAddr.getName()))
				.append("&address=")
				.append(encodeQueryValue(choosenAddr.getAddrDetail()))
				.append("&num=").append((count == null ? "1" : count)).toString();
				// The reply is routed back under the type "mall_add_order".
				PointClubHttpRequestCtrl.httpRequest(this, url, this,
						"mall_add_order");
			}
			break;
		case R.id.num_add:
			countPlus();
			break;
		case R.id.num_del:
			countDel();
			break;
		case R.id.layout_topbar_left:
			finish();
			break;
		}
	}

	/**
	 * String.valueOf turns a null value into the text "null", which is then sent. UTF-8 is a
	 * charset every Java platform must support, so the catch only returns the raw text.
	 */
	private static String encodeQueryValue(String value) {
		String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * Returns the quantity text, or null when it is empty, which lets the caller choose a default.
	 */
	private String getCount() {
		if (mCount.getText() != null) {
			String count = mCount.getText().toString();
			if (count != null && !count.isEmpty()) {
				return count;
			}
		}
		return null;
	}

	/**
	 * Raises the quantity by one, up to the stock count; for example with stock 5 and quantity 5
	 * nothing changes. The total and the balance check are then refreshed, while stock needs no
	 * recheck because of this cap.
	 */
	private void countPlus() {
		if (mComodityInfo != null) {
			int curNum = Integer.parseInt(mCount.getText().toString());
			if (curNum < mComodityInfo.count) {
				curNum++;
				mCountAdjust.setText(curNum + "");
				mCount.setText(curNum + "");
				mTotal.setText(mComodityInfo.vipCredit * curNum + "");
				checkHBEnough();
			}
		}
	}

	/**
	 * Lowers the quantity by one with a floor of 1, then refreshes the total and the balance
	 * check.
	 */
	private void countDel() {
		if (mComodityInfo != null) {
			int curNum = Integer.parseInt(mCount.getText().toString());
			if (curNum > 1) {
				curNum--;
				mCountAdjust.setText(curNum + "");
				mCount.setText(curNum + "");
				mTotal.setText(mComodityInfo.vipCredit * curNum + "");
				checkHBEnough();
			}
		}
	}

	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		// The wait dialog is closed for every reply type, including the address list that never
		// showed it.
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		if(obj!=null){
			try{
			// Status 0 means success. Any exception in a branch, such as a non-numeric "hb", is
			// caught below and passed to checkFailed with no message.
			if ("user_info".equalsIgnoreCase(type)) {
				if (obj.getIntValue("status") != 0) {
					mUserCHCoin.setText("0");
					mUserName.setText("");
				} else {
					JSONObject jsonObjs=obj.getJSONObject("data");
					String hb=jsonObjs.getString("hb");
					mUserInfo=new UserInfo();
					mUserInfo.setHB(Integer.parseInt(hb));
					mUserInfo.setUserId(jsonObjs.getString("uid"));
					mUserInfo.setUserName(jsonObjs.getString("username"));
					mUserCHCoin.setText(getString(R.string.user_account_chcoin,Integer.parseInt(hb)));
					mUserName.setText(mUserInfo.getUserName());
					mUserHead.configImageUrl(mUserInfo.getHeadLogo(), R.drawable.icon_storm, true);
					if (checkStorage()) {
						checkHBEnough();
					}
				}
			} else if("user_info_new".equalsIgnoreCase(type)){
				if (obj.getIntValue("status") != 0) {
					mUserCHCoin.setText("0");
					mUserName.setText("");
				} else {
					JSONObject jsonObjs=obj.getJSONObject("data");
					String hb=jsonObjs.getString("hb");
					mUserInfo=new UserInfo();
					mUserInfo.setHB(Integer.parseInt(hb));
					// In this reply the user id comes from local config, not from the response.
					mUserInfo.setUserId(Config.getUserId(this.getApplicationContext()));
					mUserInfo.setUserName(jsonObjs.getString("username"));
					mUserInfo.setRealName(jsonObjs.getString("realname"));
					mUserInfo.setPhone(jsonObjs.getString("userphone"));
					mUserInfo.setProvince(jsonObjs.getString("province"));
					mUserInfo.setCity(jsonObjs.getString("city"));
					mUserInfo.setDistrict(jsonObjs.getString("dist"));
					mUserInfo.setCommunity(jsonObjs.getString("community"));
					mUserInfo.setDetailAddr(jsonObjs.getString("suite"));
					String head=jsonObjs.getString("middleAvatar");
					// The head logo is only replaced when the reply has a non-empty avatar.
					if(head!=null&&!head.isEmpty()){
							mUserInfo.setHeadLogo(jsonObjs.getString("middleAvatar"));
					}
					mUserCHCoin.setText(getString(R.string.user_account_chcoin,Integer.parseInt(hb)));
					mUserName.setText(mUserInfo.getUserName());
					mUserHead.configImageUrl(mUserInfo.getHeadLogo(), R.drawable.icon_storm, true);
					if (checkStorage()) {
						checkHBEnough();
					}
				}
			} else if ("mall_get_address".equalsIgnoreCase(type)) {
				
				JSONArray jsonObjs=obj.getJSONArray("data");
				mAddrList.clear();
				// Entries that cannot be read as JSON objects, or are null, are skipped, so the
				// list can be shorter than the array.
				for(int i=0;i<jsonObjs.size();i++){
					JSONObject jsonObj=null;
					try{
						jsonObj=(JSONObject)jsonObjs.get(i);
					}catch(Exception e){
						continue;
					}
					if(jsonObj==null)continue;
					AddressItemInfo addr=new AddressItemInfo();
					addr.setName(jsonObj.getString("linkmanName"));
					addr.setPhone(jsonObj.getString("linkmanTel"));
					addr.setId(jsonObj.getString("id"));
					addr.setRegionCodes(jsonObj.getString("regionCodes"));
					addr.setIsDefault(jsonObj.getIntValue("isDefault"));
					addr.setPostCode(jsonObj.getString("lPostcode"));
					addr.setAlias(jsonObj.getString("alias"));
					addr.setEmail(jsonObj.getString("email"));
					addr.setProvice(jsonObj.getString("lProvince"));
					addr.setCity(jsonObj.getString("lCity"));
					addr.setDistrict(jsonObj.getString("lArea"));
					addr.setStreet(jsonObj.getString("street"));
					addr.setAddrDetail(jsonObj.getString("addrDetail"));
					addr.setMark(jsonObj.getIntValue("mark"));
					addr.setTel(""+jsonObj.getString("tel"));
					mAddrList.add(addr);
				}
				int addrIndex=-1;
				// The scan runs from the end, so the last entry flagged isDefault==1 wins; for
				// flags 0,1,1 index 2 is chosen.
				for(int i=mAddrList.size()-1;i>=0;i--){
					if(mAddrList.get(i).getIsDefault()==1){
						addrIndex=i;
						break;
					}
				}
				//查找默认地址
				if(addrIndex>=0&&addrIndex<mAddrList.size()){
					AddressItemInfo addr=mAddrList.get(addrIndex);
					mName.setText(addr.getName());
					mTel.setText(getString(R.string.tel_combin,addr.getPhone()));
					mAddr.setText(getString(R.string.address_combin,addr.getAddress()));
					addrId=addr.getId();
					choosenAddr=addr;
					return;
				}
				//获取默认最近使用的地址
				addrIndex=mAddrList.size()-1;
				if(addrIndex>=0){
					AddressItemInfo addr=mAddrList.get(addrIndex);
					mName.setText(addr.getName());
					mTel.setText(getString(R.string.tel_combin,addr.getPhone()));
					mAddr.setText(getString(R.string.address_combin,addr.getAddress()));
					addrId=addr.getId();
					choosenAddr=addr;
				}
			} else if ("mall_add_order".equalsIgnoreCase(type)) {
				// Only code 400 is treated as success here. Any other code shows the server's msg,
				// or a generic failure text.
				if(obj.getIntValue("code")!=400){
					String msg=obj.getString("msg");
					if(msg==null)msg=getString(R.string.order_submit_failed);
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				}else{
					String msg=obj.getString("msg");
					if(msg==null)msg=getString(R.string.order_submit_ok);
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
					// On success the order list opens with tid 1 and the mall order kind, and
					// receives the user. This screen then finishes, so Back does not return to a
					// sent order.
					Intent toNextIntent = new Intent();
					toNextIntent.setClass(this, OrderListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("tid", 1);
					bundle.putInt("kind", Config.KIND_MALL_ORDER);
					toNextIntent.putExtras(bundle);
					toNextIntent.putExtra("udata", mUserInfo);
					startActivityForResult(toNextIntent, 0);
					finish();
				}
			}
			}catch(Exception e){
				checkFailed(type,null);
			}
		}
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		// strMsg is shown only for order failures; address failures use a fixed text.
		checkFailed(type, strMsg);
	}

	/**
	 * Only address and order types produce a toast. Other non-null types, including both user info
	 * types, fail silently, and a null type shows the user-info text.
	 */
	private void checkFailed(String type, String msg) {
		int resId = R.string.user_info_null;
		if (type != null) {
			if (type.equals("mall_get_address")) {
				resId = R.string.addr_load_failed;
				Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			} else if (type.equals("mall_add_order")) {
				if (msg != null && !msg.isEmpty()) {
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				} else {
					resId = R.string.order_submit_failed;
					Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
		}
	}

	public void getUserInfo() {
		if (waitDialog == null) {
			waitDialog = new WaitProgressDialog(this);
		}
		if (waitDialog != null && !waitDialog.isShowing()) {
			waitDialog.show();
		}
		// A missing stored password, or the literal text "null", selects the old user_info
		// endpoint; otherwise the new one is used and the reply arrives as "user_info_new".
		String pwd=Config.getUserPassword(this.getApplicationContext());
		//use old api
		if(pwd==null||pwd.equals("null")){
			String url = Config.ServerApi + "user_info";
			HttpRequestCtrl.httpRequestNoRetry(this, url, this, "user_info");
		}
		else{
		//use new api
		String url =XConstants.X_NEW_USERINFO_GET;
		HttpRequestCtrl.httpRequest(this, url, this, "user_info_new");
		}
	}
	
	private void getAddressList(){
		// The token and openId come from XConstants and go into the query unencoded.
		String url="https://uapi.shop-cloud.example"+"/"+"v2"+"/"+"user"+"/"+"getDeliveryAddrList?token="+XConstants.getCHUToken()+"&openId="+XConstants.getCHUOpenId()+"&livemode=1";
		HttpRequestCtrl.httpRequestNoRetry(this, url, this, "mall_get_address");
	}

	@Override
	public void onBackPressed() {
		// While the adjust layer is open, Back only closes it and gives focus back to the modify
		// button.
		if(mAdjustNumLayer.getVisibility()==View.VISIBLE){
			mModifyNum.requestFocus();			
			mAdjustNumLayer.setVisibility(View.GONE);
		}else{
		super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks are ignored. Any exception while reading the result is swallowed,
		// leaving the current selection as it was.
		if(resultCode!=RESULT_OK)return;
		switch(requestCode){
		case XConstants.ACTIVITY_RESULT_ADDR_CHOOSE:
			//更改地址
			try{
				// A null "result" still replaces choosenAddr, and checkResultBundle then decides
				// what to select.
				AddressItemInfo recvAddr=data.getParcelableExtra("result");
				choosenAddr=recvAddr;
				if(recvAddr!=null){				
					mName.setText(recvAddr.getName());
					mTel.setText(getString(R.string.tel_combin,recvAddr.getPhone()));
					mAddr.setText(getString(R.string.address_combin,recvAddr.getAddress()));
					addrId=recvAddr.getId();
					checkResultBundle(data,true);
				}else{
					checkResultBundle(data,false);
				}
			}catch(Exception e){}
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces mAddrList with the list returned by the picker when a "resultlist" bundle is
	 * present. With no explicit choice it reselects an address.
	 */
	private void checkResultBundle(Intent data,boolean isChooseOk){
		Bundle bundle=data.getBundleExtra("resultlist");
		if(bundle!=null){
		mAddrList.clear();
		ArrayList<AddressItemInfo> lists=bundle.getParcelableArrayList("addrList");
		mAddrList.addAll(lists);
		}
		if(!isChooseOk){
			int addrIndex=-1;
			CharSequence oldName=mName.getText();
			CharSequence oldTel=mTel.getText();
			CharSequence oldAddr=mAddr.getText();
			if(oldName!=null&&oldTel!=null&&oldAddr!=null){
			String oldNameString=oldName.toString();
			String oldTelString=oldTel.toString();
			String oldAddrString=oldAddr.toString();
			if(oldNameString!=null&&oldTelString!=null&&oldAddrString!=null){
				// When the returned list is empty, the display is cleared and the selection is
				// reset to the sentinel, so submit asks for an address again.
				if(mAddrList.size()<=0){
					mName.setText("");
					mTel.setText("");
					mAddr.setText("");
					addrId="-10000";
					choosenAddr=null;
					return;
				}
				// Keeps the current pick when an entry's address, phone and name equal the texts
				// now shown; views are left as they are.
				for(int i=mAddrList.size()-1;i>=0;i--){
					if(mAddrList.get(i).getAddress().equals(oldAddrString)&&
							mAddrList.get(i).getPhone().equals(oldTelString)&&
							mAddrList.get(i).getName().equals(oldNameString)){
						addrId=mAddrList.get(i).getId();
						choosenAddr=mAddrList.get(i);
						return;
					}
				}
			}
			}
			// With no match, the same rule as the address reply applies: the last default entry,
			// otherwise the last entry.
			for(int i=mAddrList.size()-1;i>=0;i--){
				if(mAddrList.get(i).getIsDefault()==1){
					addrIndex=i;
					break;
				}
			}			
			if(addrIndex>=0&&addrIndex<mAddrList.size()){
				AddressItemInfo addr=mAddrList.get(addrIndex);
				mName.setText(addr.getName());
				mTel.setText(getString(R.string.tel_combin,addr.getPhone()));
				mAddr.setText(getString(R.string.address_combin,addr.getAddress()));
				addrId=addr.getId();
				choosenAddr=addr;
				return;
			}
			//获取默认最近使用的地址
			addrIndex=mAddrList.size()-1;
			if(addrIndex>=0){
				AddressItemInfo addr=mAddrList.get(addrIndex);
				mName.setText(addr.getName());
				mTel.setText(getString(R.string.tel_combin,addr.getPhone()));
				mAddr.setText(getString(R.string.address_combin,addr.getAddress()));
				addrId=addr.getId();
				choosenAddr=addr;
			}
			return;
		}
	}
	
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean ret=true;
    // D-pad up on the plus button and down on the minus button change the quantity and consume the
    // key. Every other key goes to the default handling.
    switch (event.getKeyCode()) { 
    case KeyEvent.KEYCODE_DPAD_UP:
		if(mAddNum.isFocused()){
			countPlus();
			return ret;
		}
		break;
    case KeyEvent.KEYCODE_DPAD_DOWN:
		if(mDelNum.isFocused()){
			countDel();
			return ret;
		}
		break;
    default: 
    	break;
    }
    ret=super.onKeyDown(keyCode, event); 
    return ret;
    } 
	
	@Override
	protected void onPause() {
		// Umeng analytics session tracking is paired with the lifecycle here and in onResume.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
