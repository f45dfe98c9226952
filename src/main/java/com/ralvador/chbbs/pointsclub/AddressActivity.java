/*
 * Lets the user create, edit or delete one delivery address on a focus-driven screen, filling four
 * cascading region pickers from a remote area service. onCreate reads an optional address, fills
 * the views, and requests the region lists; each reply arrives in onHttpSuccess, which uses its
 * type tag to choose the list to replace. Picking a region in onButton clears every lower level
 * and requests the children of the pick. Saving validates the fields, then posts an add or update
 * whose reply closes the screen with a result intent. Name, phone and address rows switch between
 * an editor and a read-only text area as focus moves, with a short handler delay for the address
 * group.
 */
package com.ralvador.chbbs.pointsclub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import reco.frame.tv.view.TvButton;
import reco.frame.tv.view.TvRelativeLayout;

/**
 * Answers its own HTTP requests and the focus changes of the editors and region rows, so every
 * network reply and every row switch goes through this one object.
 */
public class AddressActivity extends Activity implements HttpRequestInterface,
		View.OnFocusChangeListener {
	private TvButton mSaveBtn = null;
	private TvButton mDelBtn = null;
	private LinearLayout mNameTxtArea = null;
	private LinearLayout mNameEditArea = null;
	private EditText mNameEditor = null;
	private LinearLayout mTelTxtArea = null;
	private LinearLayout mTelEditArea = null;
	private EditText mTelEditor = null;
	private LinearLayout mAddrTxtArea = null;
	private LinearLayout mAddrEditArea = null;
	private EditText mAddrEditor = null;
	/**
	 * Address passed in by the caller; null means a new address, and this choice decides add
	 * versus update on save and delete versus plain close.
	 */
	private AddressItemInfo mAddrInfo = null;
	private WaitProgressDialog waitDialog;
	/**
	 * List position of the address in the caller's list, returned with a delete result; stays -1
	 * when no bundle was passed.
	 */
	private int mPosPre = -1;
	/**
	 * Codes of the currently chosen regions; each picker dialog checks the level above it is set,
	 * and save joins them into the regionCodes value.
	 */
	private String province_code = null;
	private String city_code = null;
	private String district_code = null;
	private String community_code = null;
	private String defaultProvinceStr = null;
	private String defaultCityStr = null;
	private String defaultDistrictStr = null;
	private String defaultCommunityStr = null;
	private String defaultAddressStr = null;
	private TextView mTvProvince = null;
	private TextView mTvCity = null;
	private TextView mTvDistrict = null;
	private TextView mTvCommunity = null;
	private TvRelativeLayout mTvRlProvince = null;
	private TvRelativeLayout mTvRlCity = null;
	private TvRelativeLayout mTvRlCommunity = null;
	private TvRelativeLayout mTvRlDistrict = null;
	/**
	 * Choices offered by the four picker dialogs, replaced wholesale when a matching area reply
	 * arrives; an empty district or community list means that level is optional on save.
	 */
	ArrayList<OFCAddressInfo> province = new ArrayList<OFCAddressInfo>();
	ArrayList<OFCAddressInfo> city = new ArrayList<OFCAddressInfo>();
	ArrayList<OFCAddressInfo> district = new ArrayList<OFCAddressInfo>();
	ArrayList<OFCAddressInfo> community = new ArrayList<OFCAddressInfo>();
	ArrayList<OFCAddressInfo> address = new ArrayList<OFCAddressInfo>();
	private TextView mTvAddr = null;
	private TextView mTvTel = null;
	private TextView mTvName = null;
	/**
	 * Only read by getAddressDataLocal, so that method needs this database opened before it is
	 * called.
	 */
	SQLiteDatabase db;
	
	/**
	 * Start of the type tag for area-list requests; the full tag is this prefix, the depth and the
	 * parent code joined by underscores, which onHttpSuccess splits to route the reply.
	 */
	public static final String OFCLIST_PREFIX_STR = "ofclist"; 
	private static final String OFC_PREFIX_STR = "ofc";
	/**
	 * Depth levels sent as the deep query value and carried in the request tag, so the reply
	 * handler knows which list a reply fills.
	 */
	private static final int DEEP_PROVINCE = 1;
	private static final int DEEP_CITY = 2;
	private static final int DEEP_DISTRICT = 3;
	private static final int DEEP_STREET = 4; 
	
	/**
	 * Carried in Message.arg1 rather than what, because mHandler switches on arg1.
	 */
	private static final int MSG_CHECK_FOCUS = 101; 
	
	/**
	 * Reads the optional addrInfo bundle first so initUI can choose edit or new mode, then
	 * inflates the layout before the views are looked up, and requests the area lists last because
	 * their replies change row visibility on views that initUI found.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra("addrInfo");
		if (bundle != null) {
			// view or edit
			mAddrInfo = bundle.getParcelable("addr");
			mPosPre = bundle.getInt("pos");
		}
		setContentView(R.layout.ac_address);
		initTopbar();
		initUI();
		load_address();
	}

	/**
	 * Edit mode needs every level loaded so the pickers open with the current siblings; a new
	 * address only needs the province list.
	 */
	private void load_address(){
		if (mAddrInfo != null) {
			load_address(mAddrInfo);
		} else {
			load_address(DEEP_PROVINCE, null);
		}
	}
	
	/**
	 * Starts the four list requests from the saved codes; each reply is routed by the depth in its
	 * tag, so the lists are filled independently of one another.
	 */
	private void load_address(AddressItemInfo addr) {
		if (addr != null) {
			load_address(DEEP_PROVINCE, null);
			load_address(DEEP_CITY, addr.getProvinceCode());
			load_address(DEEP_DISTRICT, addr.getCityCode());						
			load_address(DEEP_STREET, addr.getDistrictCode());		
		}
	}
	
	/**
	 * With no parent code the request asks for a whole depth; otherwise it asks for the children
	 * of pCode. The tag always carries the depth, so a request for the children of a province
	 * comes back tagged as city, e.g. "ofclist_2_" plus that code, while a top-level province
	 * request ends in the text null.
	 */
	private void load_address(int deep, String pCode) {
		String url;
		if (pCode == null) {
			url = "https://api.mall-service.example/v2/area/find?deep="+deep+"&token=" + XConstants.getCHUToken() + "&livemode=1"; 
		} else {
			url = "https://api.mall-service.example/v2/area/find?parentCode="+pCode+"&token=" + XConstants.getCHUToken() + "&livemode=1";
		}		
    	HttpRequestCtrl.httpRequest(this, url, this, OFCLIST_PREFIX_STR+ "_"+deep+"_"+pCode);
	}
	
	private void initTopbar() {
		TextView tvMain = (TextView) findViewById(R.id.tv_main);
		tvMain.setText(R.string.deliver_addr);
		tvMain.setTextColor(getResources().getColor(R.color.gray_33));
		findViewById(R.id.tv_second).setVisibility(View.GONE);
	}

	/**
	 * Hooks this activity up as focus listener on the three editors and four region rows, then
	 * fills the views from mAddrInfo or opens every editor for a new address.
	 */
	private void initUI() {
		mSaveBtn = (TvButton) findViewById(R.id.save_addr);
		int border = XConstants.getBtnBorder(this);
		mSaveBtn.setBoarder(border);
		mDelBtn = (TvButton) findViewById(R.id.del_addr);
		mDelBtn.setBoarder(border);
		mNameTxtArea = (LinearLayout) findViewById(R.id.name_txt_area);
		mNameEditArea = (LinearLayout) findViewById(R.id.name_edit_area);
		mNameEditor = (EditText) findViewById(R.id.name_editor);
		mNameEditor.setOnFocusChangeListener(this);
		mTelTxtArea = (LinearLayout) findViewById(R.id.tel_txt_area);
		mTelEditArea = (LinearLayout) findViewById(R.id.tel_edit_area);
		mTelEditor = (EditText) findViewById(R.id.tel_editor);
		mTelEditor.setOnFocusChangeListener(this);
		mAddrTxtArea = (LinearLayout) findViewById(R.id.addr_txt_area);
		mAddrEditArea = (LinearLayout) findViewById(R.id.addr_edit_area);
		mAddrEditor = (EditText) findViewById(R.id.addr_editor);
		mAddrEditor.setOnFocusChangeListener(this);
		mTvAddr = (TextView) findViewById(R.id.addr);
		mTvName = (TextView) findViewById(R.id.name);
		mTvTel	= (TextView) findViewById(R.id.tel);
		mTvProvince = (TextView) findViewById(R.id.province);
		mTvCity = (TextView) findViewById(R.id.city);
		mTvDistrict = (TextView) findViewById(R.id.district);
		mTvCommunity = (TextView) findViewById(R.id.community);
		mTvRlProvince =  (TvRelativeLayout) findViewById(R.id.tb_province);
		mTvRlCity =  (TvRelativeLayout) findViewById(R.id.tb_city);
		mTvRlCommunity =  (TvRelativeLayout) findViewById(R.id.tb_community);
		mTvRlDistrict =  (TvRelativeLayout) findViewById(R.id.tb_district);
		mTvRlCity.setOnFocusChangeListener(this);
		mTvRlCommunity.setOnFocusChangeListener(this);
		mTvRlDistrict.setOnFocusChangeListener(this);
		mTvRlProvince.setOnFocusChangeListener(this);
		if (mAddrInfo != null) {
			mTvAddr.setText(mAddrInfo.getAddress());
			mTvName.setText(mAddrInfo.getName());
			mTvTel.setText(mAddrInfo.getPhone());
			mNameEditor.setText(mAddrInfo.getName());
			mTelEditor.setText(mAddrInfo.getPhone());

			mAddrEditor.setText(mAddrInfo.getAddress());
			// Empty or missing region names show the placeholder string; later code compares
			// against that same placeholder to tell whether a level was chosen.
			mTvProvince.setText(mAddrInfo.getProvince() == null || mAddrInfo.getProvince().isEmpty()? getString(R.string.province) :mAddrInfo.getProvince() );
			mTvCity.setText(mAddrInfo.getCity() == null || mAddrInfo.getCity().isEmpty() ? getString(R.string.city) : mAddrInfo.getCity());
			mTvDistrict.setText(mAddrInfo.getDistrict() == null || mAddrInfo.getDistrict().isEmpty() ? getString(R.string.district) : mAddrInfo.getDistrict());
			mTvCommunity.setText(mAddrInfo.getStreet() == null || mAddrInfo.getStreet().isEmpty() ? getString(R.string.community) :mAddrInfo.getStreet());
			mAddrEditor.setText(mAddrInfo.getAddrDetail());			
			// Copying the saved codes lets the city, district and community pickers pass their
			// guards without the user first re-picking the upper levels.
			province_code = mAddrInfo.getProvinceCode();
			city_code = mAddrInfo.getCityCode();
			district_code = mAddrInfo.getDistrictCode();
			community_code = mAddrInfo.getStreetCode();
		} else {
			// new address: start with all fields in edit mode
			mNameEditArea.setVisibility(View.VISIBLE);
			mNameEditor.requestFocus();
			mNameTxtArea.setVisibility(View.GONE);
			mTelEditArea.setVisibility(View.VISIBLE);
			mTelTxtArea.setVisibility(View.GONE);
			mAddrEditArea.setVisibility(View.VISIBLE);
			mAddrTxtArea.setVisibility(View.GONE);
		}
	}

	
	
	
	/**
	 * Click handler for the layout's buttons and rows, dispatched by view id.
	 */
	public void onButton(View v) {
		switch (v.getId()) {
		case R.id.layout_topbar_left:
			finish();
			break;
		// Tapping a read-only row swaps in its editor and focuses it; onFocusChange swaps back
		// when focus leaves with text present.
		case R.id.name_txt_area:  
			mNameEditArea.setVisibility(View.VISIBLE);
			mNameEditor.requestFocus();
			mNameTxtArea.setVisibility(View.GONE);
			break;
		case R.id.tel_txt_area:
			mTelEditArea.setVisibility(View.VISIBLE);
			mTelEditor.requestFocus();
			mTelTxtArea.setVisibility(View.GONE);
			break;
		case R.id.addr_txt_area:
			mAddrEditArea.setVisibility(View.VISIBLE);
			mAddrEditor.requestFocus();
			mAddrTxtArea.setVisibility(View.GONE);
			break;
		case R.id.tb_province:
			// The dialog index maps straight onto the list index, so items must be built from the
			// same list the click handler reads.
			String[] 	items = new String[province.size()];
						for (int i = 0; i < province.size(); i++) {
							items[i] = province.get(i).getName();
						}
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.province))
			.setItems(items, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int item) {
		        	String name = items[item];	        	
		        	mTvProvince.setText(name);
		        	// A new province makes every lower choice invalid, so the codes, labels and
		        	// lists below it are reset before the cities of this province are requested.
		        	province_code = province.get(item).getCode();
		        	city_code = null;
		        	mTvCity.setText(R.string.city);
		        	city.clear();
					district_code = null;
					mTvDistrict.setText(R.string.district);
					district.clear();
					community_code = null;
					community.clear();
		        	mTvCommunity.setText(R.string.community);
					
		        	load_address(DEEP_CITY, province.get(item).getCode());
		        }
		    }).setNegativeButton(getString(R.string.cancel), null).show();
			break;
		case R.id.tb_city:
			// City choices depend on a chosen province; without one the dialog would show an empty
			// list.
			if (province_code == null || province_code.isEmpty()) {
				Toast.makeText(this, R.string.choose_province_first, Toast.LENGTH_SHORT).show();
				break;
			}
			String[] 	items_c = new String[city.size()];
						for (int i = 0; i < city.size(); i++) {
							items_c[i] = city.get(i).getName();
						}
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.city))
			.setItems(items_c, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int item) {
		        	String name = items_c[item];	        	
		        	mTvCity.setText(name);
		        	// Resets district and community the same way a province pick resets its lower
		        	// levels, then requests the districts of this city.
		        	city_code = city.get(item).getCode();
					district_code = null;
					mTvDistrict.setText(R.string.district);					
					district.clear();
					community.clear();
					community_code = null;
		        	mTvCommunity.setText(R.string.community);
					
		        	load_address(DEEP_DISTRICT, city.get(item).getCode());
		        }
		    }).setNegativeButton(getString(R.string.cancel), null).show();
			break;
		case R.id.tb_district:
			if (city_code == null || city_code.isEmpty()) {
				Toast.makeText(this, R.string.choose_city_first, Toast.LENGTH_SHORT).show();
				break;
			}
			String[] 	items_d = new String[district.size()];
						for (int i = 0; i < district.size(); i++) {
							items_d[i] = district.get(i).getName();
						}
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.district))
			.setItems(items_d, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int item) {
		        	String name = items_d[item];	        	
		        	mTvDistrict.setText(name);
		        	district_code = district.get(item).getCode();					

		        	// The street list of the new district is requested and the old community
		        	// choice is cleared.
		        	load_address(DEEP_STREET, district.get(item).getCode());
		        	community.clear();
					community_code = null;
		        	mTvCommunity.setText(R.string.community);
		        }
		    }).setNegativeButton(getString(R.string.cancel), null).show();
			break;

		case R.id.tb_community:
			if (district_code == null || district_code.isEmpty()) {
				Toast.makeText(this, R.string.choose_district_first, Toast.LENGTH_SHORT).show();
				break;
			}
			String[] 	items_co = new String[community.size()];
						for (int i = 0; i < community.size(); i++) {
							items_co[i] = community.get(i).getName();
						}
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.community))
			.setItems(items_co, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int item) {
		        	String name = items_co[item];	            	
		        	mTvCommunity.setText(name);
		        	// Lowest level: only its own code and label change.
		        	community_code = community.get(item).getCode();					
		        }
		    }).setNegativeButton(getString(R.string.cancel), null).show();
			break;
			
		// With no saved address there is nothing to delete on the server, so the button just
		// closes the screen.
		case R.id.del_addr:
			if (mAddrInfo != null) {
				check_delete();
			} else {
				finish();
			}
			break;
		// Fields are checked top to bottom and the first failure shows a toast and stops the save.
		// Province and city are always required; district and community are required only when
		// their lists have entries, otherwise they are sent as empty strings.
		case R.id.save_addr:
			String province = mTvProvince.getText().toString();
	        // An empty province list counts as not chosen, so saving is blocked until the province
	        // reply has arrived.
	        if (this.province.size() <= 0 || province == null || province.equals(getString(R.string.province))) {
	        	Toast toast = Toast.makeText(this, R.string.province_cannot_be_null, Toast.LENGTH_SHORT);
	        	toast.show();
	        	break;
	        }
			
			String city = mTvCity.getText().toString();
	        if (this.city.size() <= 0 || city == null || city.equals(getString(R.string.city))) {
	        	Toast toast = Toast.makeText(this, R.string.city_cannot_be_null, Toast.LENGTH_SHORT);
	        	toast.show();
	        	break;
	        }

			String district = mTvDistrict.getText().toString();
	        // Example: for a city with no districts the list is empty, the check is skipped and
	        // the next line sends district as "".
	        if (this.district.size() > 0 && (district == null || district.equals(getString(R.string.district)))) {
	        	Toast toast = Toast.makeText(this, R.string.district_cannot_be_null, Toast.LENGTH_SHORT);
	        	toast.show();
	        	break;
	        }
	        if (this.district.size() <= 0) {
	        	district = "";
	        }
	        
			String community = mTvCommunity.getText().toString();
	        if (this.community.size() > 0 && (community == null || community.equals(getString(R.string.community)))) {
	        	Toast toast = Toast.makeText(this, R.string.community_cannot_be_null, Toast.LENGTH_SHORT);
	        	toast.show();
	        	break;
	        }
	        if (this.community.size() <= 0) {
	        	community = "";
	        }	        
			
			String useraddress = ((EditText)findViewById(R.id.addr_editor)).getText().toString();
            if (useraddress == null || useraddress.equals("")) {
            	Toast toast = Toast.makeText(this, R.string.addr_cannot_be_null, Toast.LENGTH_SHORT);
            	toast.show();
            	break;
            }

            String userphone = ((EditText)findViewById(R.id.tel_editor)).getText().toString();
            if (userphone == null || userphone.equals("")) {
            	Toast toast = Toast.makeText(this, R.string.phone_cannot_be_null, Toast.LENGTH_SHORT);
            	toast.show();
            	break;
            }
            // The phone must be non-empty and also pass XConstants.isMobileNO before the name is
            // checked.
            if (!XConstants.isMobileNO(userphone)) {
            	Toast toast = Toast.makeText(this, R.string.phone_not_right, Toast.LENGTH_SHORT);
            	toast.show();
            	break;
            }

            String username = ((EditText)findViewById(R.id.name_editor)).getText().toString();
            if (username == null || username.equals("")) {
            	Toast toast = Toast.makeText(this, R.string.name_cannot_be_null, Toast.LENGTH_SHORT);
            	toast.show();
            	break;
            }
            
            if(waitDialog == null){
    			waitDialog = new WaitProgressDialog(this);
    		}
            
            // New address: show the wait dialog and post an add request; alias, tel and email are
            // blank and the address is not marked default.
            if (mAddrInfo == null) {
            	if(waitDialog != null && !waitDialog.isShowing()){
            		waitDialog.show();
    			}
            	
            	String url;        	
            	url = "https://api.mall-service.example/v2/user/addDeliveryAddr?token=" + XConstants.getCHUToken() + "&openId=" + XConstants.getCHUOpenId() + "&livemode=1";
            	JSONObject params = new JSONObject();
            	
            	params.put("lProvince", province);
            	params.put("lCity", city);
            	params.put("lArea", district);
            	params.put("street", community);
            	params.put("addrDetail", useraddress);
            	params.put("linkmanName", username);
            	params.put("linkmanTel", userphone);
            	params.put("lPostcode", "");
            	// Codes are joined with hyphens, e.g. P-C-D; the community code is added only
            	// while the community row is visible and a code is set, giving P-C-D-S.
            	String codesStr = province_code + "-" + city_code + "-" + district_code;
            	if (mTvRlCommunity != null && mTvRlCommunity.getVisibility() == View.VISIBLE) {
            		if (community_code != null && !community_code.isEmpty()) {
            			codesStr = codesStr + "-" + community_code;
            		}
            	}
            	params.put("regionCodes", codesStr);
            	params.put("alias", "");
            	params.put("tel", "");
            	params.put("email", "");
            	params.put("isDefault", 0);
            	post_params(url, params, "mall_add_address");
            	
            } else {
            	String url;        	
            	url = "https://api.mall-service.example/v2/user/updateDeliveryAddr?token=" + XConstants.getCHUToken() + "&openId=" + XConstants.getCHUOpenId() + "&livemode=1";
            	JSONObject params = new JSONObject();
            	params.put("id", mAddrInfo.getId());
            	params.put("lProvince", province);
            	params.put("lCity", city);
            	params.put("lArea", district);
            	params.put("street", community);
            	params.put("addrDetail", useraddress);
            	params.put("linkmanName", username);
            	params.put("linkmanTel", userphone);            	
            	params.put("lPostcode", "");
            	params.put("isDefault", mAddrInfo.getIsDefault());
            	String codesStr = province_code + "-" + city_code + "-" + district_code;
            	if (mTvRlCommunity != null && mTvRlCommunity.getVisibility() == View.VISIBLE) {
            		if (community_code != null && !community_code.isEmpty()) {
            			codesStr = codesStr + "-" + community_code;
            		}
            	}
            	params.put("regionCodes", codesStr);
            	params.put("alias", mAddrInfo.getAlias());
            	params.put("tel", mAddrInfo.getTel());
            	params.put("email", mAddrInfo.getEmail());        	
            	post_params(url, params, "mall_edit_address");
            }
            break;
		}
	}
	
	/**
	 * Dismisses the wait dialog for every reply, then routes by type: the three address actions
	 * close the screen with a result when result.code is "200", and area-list tags fill one picker
	 * list.
	 */
	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		if(waitDialog != null && waitDialog.isShowing()){
			waitDialog.dismiss();
		}
		try {
			if (obj == null)
				return;
			
			if ("mall_del_address".equalsIgnoreCase(type)) {
				JSONObject result = obj.getJSONObject("result");
				String status = result.getString("code");
				// The code is compared as trimmed text, so " 200" passes as well.
				if (status.trim().equals("200")) {
					Toast.makeText(this, R.string.addr_del_success, Toast.LENGTH_LONG).show();
					Intent resultIntent = new Intent();
					if (mAddrInfo != null) {
						resultIntent.putExtra("addrId", mAddrInfo.getId());
					}
					// Delete results carry the address id and list position so the caller can
					// remove the entry; pos is -1 for a screen opened without a bundle.
					resultIntent.putExtra("pos", mPosPre);
					resultIntent.putExtra("ret", "del_ok");
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				} else {
					Toast.makeText(this, R.string.addr_del_failed, Toast.LENGTH_LONG).show();
				}  
			} else if ("mall_add_address".equalsIgnoreCase(type)) {
				JSONObject result = obj.getJSONObject("result");
				String status = result.getString("code");
				if (status.trim().equals("200")) {
					Toast.makeText(this, R.string.addr_add_success, Toast.LENGTH_LONG).show();
					Intent resultIntent = new Intent();
					resultIntent.putExtra("ret", "add_ok");
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				} else {
					Toast.makeText(this, R.string.addr_add_failed, Toast.LENGTH_LONG).show();
				} 
			} else if ("mall_edit_address".equalsIgnoreCase(type)) {
				JSONObject result = obj.getJSONObject("result");
				String status = result.getString("code");
				if (status.trim().equals("200")) {
					Toast.makeText(this, R.string.addr_edit_success, Toast.LENGTH_LONG).show();
					Intent resultIntent = new Intent();
					resultIntent.putExtra("ret", "edit_ok");
					if (mAddrInfo != null) {
						resultIntent.putExtra("addrId", mAddrInfo.getId());
					}
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				} else {
					// Edit failures show the server's info text when present, falling back to the
					// local failure string.
					String errmsg = obj.getString("info");
					if (errmsg == null || errmsg.isEmpty()) {
						errmsg = getString(R.string.edit_addr_failed);
					}
					Toast.makeText(this, errmsg + "", Toast.LENGTH_SHORT).show();
				} 
			} else if (type != null && type.startsWith(OFCLIST_PREFIX_STR)){
				// type is "ofclist_<deep>_<parentCode>"
				String[] types = type.split("_");
				if (types == null) return;
				// Only the depth part of the tag is read; the parent code after it is ignored.
				if (types.length >= 3) {
					int deep = Integer.parseInt(types[1]);
					JSONArray areas = obj.getJSONArray("data");
					switch (deep) {
					case DEEP_PROVINCE:
						province =  getAddressData(areas);
						break;
					case DEEP_CITY:
						city = getAddressData(areas);
						break;
					case DEEP_DISTRICT:
						district = getAddressData(areas);
						// Depth 3 decides whether the district and community rows show at all; no
						// districts hides both, which also drops them from the joined address text
						// and the regionCodes suffix.
						if (district != null && district.size() > 0) {
							mTvRlDistrict.setVisibility(View.VISIBLE);
							mTvRlCommunity.setVisibility(View.VISIBLE);
						} else {
							mTvRlDistrict.setVisibility(View.GONE);
							mTvRlCommunity.setVisibility(View.GONE);
						}
						break;
					case DEEP_STREET:
						community = getAddressData(areas);
						// A district with no streets hides only the community row.
						if (community != null && community.size() > 0) {
							mTvRlCommunity.setVisibility(View.VISIBLE);
						} else {
							mTvRlCommunity.setVisibility(View.GONE);
						}
						break;
					default:
						break;
					}					
				}
			
			} 
		} catch (Exception e) {
		}
	}

	/**
	 * Only the three address actions report failure; failed area-list requests leave the old lists
	 * in place. The delete branch has no wait dialog to dismiss, since check_delete never shows
	 * it.
	 */
	@Override
	public void onHttpFailed(String strMsg, String type) {		
		if (type != null) {
			if (type.equals("mall_add_address")) {
				if(waitDialog != null && waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				Toast.makeText(this, R.string.addr_add_failed, Toast.LENGTH_SHORT)
						.show();
			} else if (type.equals("mall_del_address")) {
				Toast.makeText(this, R.string.addr_del_failed, Toast.LENGTH_SHORT)
						.show();
			} else if (type.equals("mall_edit_address")) {
				if(waitDialog != null && waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				Toast.makeText(this, R.string.addr_edit_failed, Toast.LENGTH_SHORT)
						.show();
			} 
		}			
	}

	/**
	 * Name and phone editors collapse to their text rows when they lose focus with non-empty text;
	 * on gaining focus the cursor is moved to the end. The address editor and the four region rows
	 * form one group, so losing focus there only schedules a delayed check.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int id = v.getId(); 
		Editable nameEditable;
		String nameStr;
		Editable telEditable;
		String telStr;
		switch (id) {
			case R.id.name_editor:
				nameEditable = mNameEditor.getText();
				nameStr = null;
				boolean showTxtArea = false;
				if (nameEditable != null) {
					nameStr = nameEditable.toString();
					if (nameStr != null && !nameStr.isEmpty()) {
						showTxtArea = true;
					}
				}
				// Empty text keeps the editor open so the row never shows a blank read-only value.
				if (!hasFocus && showTxtArea) {
					mTvName.setText(nameStr);
					mNameTxtArea.setVisibility(View.VISIBLE);
					mNameEditArea.setVisibility(View.GONE);
					break;
				}
				
				// if has focus and touch first time, make cursor position after text end
				boolean bTouch = true;
				if (bTouch && nameStr != null && nameStr.length() > 0) {
					mNameEditor.setSelection(nameStr.length());
				}
				break;
				
			case R.id.tel_editor:
				telEditable = mTelEditor.getText();
				telStr = null;
				boolean showTxtArea2 = false;
				if (telEditable != null) {
					telStr = telEditable.toString();
					if (telStr != null && !telStr.isEmpty()) {
						showTxtArea2 = true;
					}
				}
				if (!hasFocus && showTxtArea2) {
					mTvTel.setText(telStr);
					mTelTxtArea.setVisibility(View.VISIBLE);
					mTelEditArea.setVisibility(View.GONE);
					break;
				}
				
				// if has focus and touch first time, make cursor position after text end
				bTouch = true;
				if (bTouch && telStr != null && telStr.length() > 0) {
					mTelEditor.setSelection(telStr.length());
				}
				break;
			case R.id.addr_editor:
				// The next focus owner is not yet known here, so the group check is delayed
				// through addrTextAreaShow instead of run at once.
				if (!hasFocus) {
					addrTextAreaShow();
					break;
				}
				// if has focus and touch first time, make cursor position after text end
				bTouch = true;
				if (bTouch) {
					Editable addrEdt = mAddrEditor.getText();
					if (addrEdt != null && addrEdt.length() > 0) {
						mAddrEditor.setSelection(addrEdt.length());
					}					
				}
				break;
			case R.id.tb_province:
				// Leaving a region row schedules the same delayed check, so moving between rows of
				// the group does not collapse it.
				if (!hasFocus) {
					addrTextAreaShow();
				}
				break;
			case R.id.tb_city:
				if (!hasFocus) {
					addrTextAreaShow();
				}			
				break;
				
			case R.id.tb_district:
				if (!hasFocus) {
					addrTextAreaShow();
				}			
				break;				
			case R.id.tb_community:
				if (!hasFocus) {
					addrTextAreaShow();
				}
				
				break;
			default:
				// Any other view gaining focus collapses the address group at once if its text is
				// non-empty.
				if (hasFocus) {
					checkAndShowAddrEdit();
				}
		}
	}

	/**
	 * A touch-down outside the focused editor clears its focus, which fires onFocusChange and lets
	 * the row collapse; raw screen coordinates are compared with the editor's global visible rect
	 * because both are in screen space.
	 */
	@Override  
	public boolean dispatchTouchEvent(MotionEvent ev) {  
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {  
	        View v = getCurrentFocus();  
	        if (v != null && (v instanceof EditText)) {  
	            Rect r = new Rect();  
	            v.getGlobalVisibleRect(r);  
	            int rawX = (int)ev.getRawX();
	            int rawY = (int)ev.getRawY();
	            if (!r.contains(rawX, rawY)) {  
	                v.clearFocus();  
	            }  
	        }  
	    }  
	    return super.dispatchTouchEvent(ev);  
	}

	
	// delay the check so the new focus owner is known
	private void addrTextAreaShow() {	
		Message msg = Message.obtain();
		msg.arg1 = MSG_CHECK_FOCUS;
		mHandler.sendMessageDelayed(msg, 100);
	}

	/**
	 * True when focus is on the address editor or any of the four region rows, meaning the group
	 * is still being edited.
	 */
	private boolean checkAddrInFocus() {
		boolean hasFocus = false;
		View decorView = getWindow().getDecorView();
		View view = decorView.findFocus();
		if (view != null) {
			long id = view.getId();
			if (id == R.id.addr_editor || id == R.id.tb_district || id == R.id.tb_city || id == R.id.tb_province || id == R.id.tb_community) {
				hasFocus = true;
			}
		}		
		return hasFocus;
	}
	
	/**
	 * Collapses the address group into one text row once focus has left the group and the detail
	 * text is non-empty. The text joins the chosen region names with no separator, skipping
	 * placeholders and hidden rows, then the detail. Example: province A, city B, district row
	 * hidden and detail D give "ABD".
	 */
	private void checkAndShowAddrEdit() {		
		Editable addrEditable = mAddrEditor.getText();
		String addrStr = null;
		boolean showTxtArea = false;
		if (addrEditable != null) {
			addrStr = addrEditable.toString();
			if (addrStr != null && !addrStr.isEmpty()) {
				showTxtArea = true;
			}
		}
		
		if (!checkAddrInFocus() && showTxtArea) {
			String wholeAddr = "";
			String provinceStr = mTvProvince.getText().toString();
			if (provinceStr != null && !provinceStr.equals(getString(R.string.province))) {
				wholeAddr += provinceStr;
			}
			
			String cityStr = mTvCity.getText().toString();
			if (cityStr != null && !cityStr.equals(getString(R.string.city))) {
				wholeAddr += cityStr;
			}			
			if (mTvRlDistrict.getVisibility() == View.VISIBLE) {
				String districtStr = mTvDistrict.getText().toString();
				if (districtStr != null && !districtStr.equals(getString(R.string.district))) {
					wholeAddr += districtStr;
				}
			}			
			if (mTvRlCommunity.getVisibility() == View.VISIBLE) {
				String communityStr = mTvCommunity.getText().toString();
				if (communityStr != null && !communityStr.equals(getString(R.string.community))) {
					wholeAddr += communityStr;
				}
			}
			wholeAddr += addrStr;
			mTvAddr.setText(wholeAddr);
			
			mAddrTxtArea.setVisibility(View.VISIBLE);
			mAddrEditArea.setVisibility(View.GONE);
		}
	}

	/**
	 * All posts go through the no-retry JSON path, so an add, edit or delete is sent once.
	 */
	private void post_params(String path, JSONObject params, String type) {
		HttpRequestCtrl.httpPostNoRetryWithJSon(this, path, this, params, type, "application/json");
	}
	
	/**
	 * Returns an empty list when the array is null or empty.
	 */
	public ArrayList<OFCAddressInfo> getAddressData(JSONArray jArray) {
		if (jArray == null || jArray.size() <= 0) {
			return new ArrayList<OFCAddressInfo>();
		}
		ArrayList<OFCAddressInfo> res = new ArrayList<OFCAddressInfo>();
		for(int i = 0;i < jArray.size(); i++) {
			JSONObject jObject = jArray.getJSONObject(i);
			OFCAddressInfo ofcItem = new OFCAddressInfo();
			ofcItem.setId(jObject.getIntValue("id"));
			ofcItem.setName(jObject.getString("name"));
			ofcItem.setSort(jObject.getIntValue("sort"));
			ofcItem.setRegion(jObject.getString("region"));
			ofcItem.setCode(jObject.getString("code"));
			ofcItem.setParentId(jObject.getIntValue("parentId"));	
			ofcItem.setParentCode(jObject.getString("parentCode"));
			res.add(ofcItem);
		}
		AddrComparator comparator = new AddrComparator();
		Collections.sort(res, comparator);
		return res;
	}
	
	
	/**
	 * Reads up to 50 child rows of upid from common_district, ordered by id, each as a map of its
	 * id and name strings.
	 */
	public ArrayList<HashMap<String, String>> getAddressDataLocal(int upid) {
		ArrayList<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();
		Cursor c = db.query("common_district", null, "upid=" + upid, null, null, null, "id ASC", "50");
		while (c.moveToNext()) {
			HashMap<String, String> item = new HashMap<String, String>();  
			String id = c.getString(c.getColumnIndex("id"));
			String name = c.getString(c.getColumnIndex("name"));
			item.put("id", id);
			item.put("name", name);
			res.add(item);
		}
		return res;
	}
	
	/**
	 * Asks for confirmation first; only the confirm button posts the delete, sending the address
	 * id under idList, with the reply handled as mall_del_address. Cancel only closes the dialog.
	 */
	public void check_delete() {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.confirm_2_delete))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String url;  	
					url = "https://api.mall-service.example/v2/user/deleteDeliveryAddr?token=" + XConstants.getCHUToken() + "&openId=" + XConstants.getCHUOpenId() + "&livemode=1";      	
					JSONObject params = new JSONObject();
					params.put("idList", mAddrInfo.getId());
					post_params(url, params, "mall_del_address");
				}
		}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
		}).show();
	}
	
	
	/**
	 * Runs the delayed group check posted by addrTextAreaShow; messages with any other arg1 are
	 * ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case MSG_CHECK_FOCUS:
				checkAndShowAddrEdit();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The analytics agent is paused and resumed together with the activity so its page sessions
	 * match the time on screen.
	 */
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
}
