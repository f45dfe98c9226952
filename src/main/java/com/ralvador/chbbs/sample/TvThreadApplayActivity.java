/*
 * Collects a sign-up for the activity identified by tid: real name, phone, a province, city and
 * district picked from cascading dialogs, and a detailed address, then posts them to the server's
 * applay_activity endpoint. onCreate reads tid, kind and title from the intent and wires the click
 * handlers. It then starts a district download into TvDb, requests the user's profile to prefill
 * the form, and opens the bundled address.db that backs the pickers. The picker handlers share
 * province_id and city_id: each level queries rows whose upid is the id chosen one level up, and a
 * zero id keeps the next level closed.
 */
package com.ralvador.chbbs.sample;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.AssetsDatabaseManager;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.entity.DistrictInfo;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.TvDb;
import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.http.AjaxParams;
import reco.frame.tv.view.TvButton;
import reco.frame.tv.view.TvRelativeLayout;

public class TvThreadApplayActivity extends TvCommonActivity implements View.OnClickListener {

	private int tid = 0; 	// 活动id
	private int kind = 0; 	// 表单类型
	private String title = ""; 	// 头部标题
	/**
	 * Id of the province picked in the dialog; 0 means none, and the city picker then ignores
	 * clicks.
	 */
	private int province_id = 0;
	/**
	 * Id of the picked city; it is reset to 0 whenever a new province is chosen, which keeps the
	 * district picker closed until a city is picked again.
	 */
	private int city_id = 0;

	/**
	 * Refilled by load() from TvDb after a successful district download; it is replaced, not
	 * appended to.
	 */
	private List<DistrictInfo> districtList;
	private TvDb tvDb;
	private TvHttp tvHttp;
	private TextView userphone;
	private EditText usernameEditText;
	/**
	 * Opened by load_address() at the end of onCreate; getAddressData reads it, so the pickers
	 * depend on that call having run.
	 */
	SQLiteDatabase db;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras are optional; without them tid and kind stay 0 and title stays empty.
		Bundle b = this.getIntent().getExtras();
		if (null != b) {
			tid = b.getInt("tid");
			kind = b.getInt("kind");
			title = b.getString("title");
		}
		setContentView(R.layout.activity_tvthread_applay);

		TextView mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(title);
		userphone = (TextView) findViewById(R.id.userphone);
		usernameEditText = (EditText) findViewById(R.id.username);

		tvDb = TvDb.create(getApplicationContext());
		districtList = new ArrayList<DistrictInfo>();
		// Runs asynchronously; the pickers do not wait for it because they read address.db, not
		// TvDb.
		load();
		((TvRelativeLayout) findViewById(R.id.tb_return)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//帖子
		((TvRelativeLayout) findViewById(R.id.tb_posts)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		//省份
		((TvRelativeLayout) findViewById(R.id.tb_province)).setOnClickListener(this);
		//城市
		((TvRelativeLayout) findViewById(R.id.tb_city)).setOnClickListener(this);
		//区县
		((TvRelativeLayout) findViewById(R.id.tb_district)).setOnClickListener(this);
		//提交
		((TvButton) findViewById(R.id.submit)).setOnClickListener(this);
		
		//得到用户名
		getUserName();
		// Must run before any picker click, since getAddressData queries db.
		load_address();
	}

	@Override
	public void onClick(View v) {
      // Handles submit and the three picker rows; each picker builds its dialog from the id chosen
      // one level up.
      switch (v.getId()) {
	      case R.id.submit:
	       	  // Checks run in form order and stop at the first empty field, so only one toast is
	       	  // shown per press.
	       	  if (usernameEditText.getText().toString()==null||"".equals(usernameEditText.getText().toString())) {
				Toast toast = Toast.makeText(TvThreadApplayActivity.this, "真实姓名不能为空", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			   }else if (userphone.getText().toString()==null||"".equals(userphone.getText().toString())) {
				 Toast toast = Toast.makeText(TvThreadApplayActivity.this, "手机号码不能为空", Toast.LENGTH_SHORT);
				 toast.setGravity(Gravity.CENTER, 0, 0);
				 toast.show();
			   }else {
				  TextView province = (TextView) findViewById(R.id.province);
				  TextView city = (TextView) findViewById(R.id.city);
				  TextView district = (TextView) findViewById(R.id.district);
				  // The picker rows hold 省份, 城市 and 区县 as placeholders until a choice is made, so
				  // a match means nothing was picked. Text prefilled by getUserName passes these
				  // checks even though province_id and city_id stay 0.
				  if ((province.getText().toString()==null||"省份".equals(province.getText().toString()))) {
					  Toast toast = Toast.makeText(TvThreadApplayActivity.this, "省份不能为空", Toast.LENGTH_SHORT);
					  toast.setGravity(Gravity.CENTER, 0, 0);
					  toast.show();
				  }else if ((city.getText().toString()==null||"城市".equals(city.getText().toString()))) {
					  Toast toast = Toast.makeText(TvThreadApplayActivity.this, "城市不能为空", Toast.LENGTH_SHORT);
					  toast.setGravity(Gravity.CENTER, 0, 0);
					  toast.show();
				  }else if ((district.getText().toString()==null||"区县".equals(district.getText().toString()))) {
					  Toast toast = Toast.makeText(TvThreadApplayActivity.this, "区县不能为空", Toast.LENGTH_SHORT);
					  toast.setGravity(Gravity.CENTER, 0, 0);
					  toast.show();
			      }else {
					  //详细地址
					  EditText address = (EditText) findViewById(R.id.address);
					  if (address.getText().toString()==null||"".equals(address.getText().toString())) {
						  Toast toast = Toast.makeText(TvThreadApplayActivity.this, "详细地址不能为空", Toast.LENGTH_SHORT);
						  toast.setGravity(Gravity.CENTER, 0, 0);
						  toast.show();
					  }else {
						
						// tid, the stored user id and the device mac travel in the query string;
						// the form fields go in the POST body.
						String url = Config.ServerApi+"applay_activity&tid="+tid+"&uid="+Config.getUserId(getApplicationContext())+"&mac="+Config.mac;
						AjaxParams params = new AjaxParams();
						params.put("username",URLEncoder.encode(usernameEditText.getText().toString()));
						params.put("userphone", URLEncoder.encode(userphone.getText().toString()));
						// The address is sent as one string: province, city, district and detailed
						// address joined with no separator.
						params.put("address",URLEncoder.encode(province.getText().toString()+city.getText().toString()+district.getText().toString()+address.getText().toString()));
						post_params(url,params);
					  }
				  }
			   }
            break;
	      case R.id.tb_province:
	      {
	    	    //省份
	    	    final ArrayList<HashMap<String, String>> province = getAddressData(0);
				// items is filled in the same order as province, so the dialog index picks the
				// matching id.
				final String[] items = new String[province.size()];
				for(int i=0;i<province.size();i++){
					items[i] = province.get(i).get("name");
				}
				new AlertDialog.Builder(this)
			    .setTitle("选择省份")
			    .setItems(items, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int item) {
			        	String province_name = items[item];
			        	TextView provinceView = (TextView) findViewById(R.id.province);
			        	provinceView.setText(province_name); 
			        	province_id = Integer.parseInt(province.get(item).get("id"));
			        	// Picking a province clears the lower levels: city_id returns to 0 and
			        	// both rows show their placeholders again, so the submit check rejects the
			        	// form until a city and district are picked anew.
			        	city_id = 0;
			        	((TextView) findViewById(R.id.city)).setText("城市");
			        	((TextView) findViewById(R.id.district)).setText("区县");
			        }
			    })
			    .setNegativeButton("取消", null)
			    .show();
	    	}
             break;
		      case R.id.tb_city:
		    	  // Without a picked province the click does nothing; a province shown only from
		    	  // the profile prefill still leaves province_id at 0.
		    	  if (province_id!=0) {
	    		    	final ArrayList<HashMap<String, String>> city = getAddressData(province_id);
						final String[] items_c = new String[city.size()];
						for(int i=0;i<city.size();i++){
							items_c[i] = city.get(i).get("name");
						}
						new AlertDialog.Builder(this)
					    .setTitle("选择城市")
					    .setItems(items_c, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int item) {
					        	String city_name = items_c[item];
					        	TextView cityView = (TextView) findViewById(R.id.city);
					        	cityView.setText(city_name);
					        	// Changing the city clears the district text; the district is kept
					        	// only as its displayed name, not as an id.
					        	city_id = Integer.parseInt(city.get(item).get("id"));
					        	((TextView) findViewById(R.id.district)).setText("区县");
					        }
					    })
					    .setNegativeButton("取消", null)
					    .show();
				}
		    	  break;
		      case R.id.tb_district:
		    	  // Opens only after a city was picked in the dialog; the chosen district is
		    	  // stored only as text, which the submit check and the address string read.
		    	  if (city_id!=0) {
		    		    	final ArrayList<HashMap<String, String>> district = getAddressData(city_id);
							final String[] items_d = new String[district.size()];
							for(int i=0;i<district.size();i++){
								items_d[i] = district.get(i).get("name");
							}
							new AlertDialog.Builder(this)
						    .setTitle("选择区县")
						    .setItems(items_d, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int item) {
						        	String district_name = items_d[item];
						        	TextView district = (TextView) findViewById(R.id.district);
						        	district.setText(district_name);
						        }
						    })
						    .setNegativeButton("取消", null)
						    .show();
		    	  }
		    	  break;
		      default:
			break;
		}
		
	}
	
	@Override
	protected void onResume() {
		//Add for umeng
		MobclickAgent.onResume(this);
		super.onResume();
	}
	@Override
	protected void onPause() {
		//Add for umeng
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	
	
	public void return_index(View v){
		finish();
	}

	/**
	 * Downloads the district list, replaces every DistrictInfo row in TvDb with at most the first
	 * 8 entries, and reloads districtList from the table. Parsing stops at the first element that
	 * is not a JSON object; a JSONException on a field leaves the rows inserted so far and skips
	 * the reload.
	 */
	private void load(){
		TvHttp tvHttp = new TvHttp(this);
		tvHttp.get(Config.ServerApi+"district", new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object t) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(t.toString());
					JSONArray jsons = jsonObj.getJSONArray("data");
					tvDb.deleteAll(DistrictInfo.class);
					// The i<8 bound caps the stored rows: a 20-entry response keeps indexes 0 to
					// 7.
					for (int i = 0; i < jsons.length() && i<8; i++) {
						try {
							jsonObj = (JSONObject) jsons.opt(i);
							if (jsonObj == null)
								break;
						} catch (Exception ex) {
							System.out.println("Jsons parse error !");
							ex.printStackTrace();
							break;
						}
						DistrictInfo district  = new DistrictInfo();
						district.id = jsonObj.getInt("id");
						district.name = jsonObj.getString("name");
						district.upid = jsonObj.getInt("upid");
						tvDb.insert(district);
					}
					districtList = tvDb.findAll(DistrictInfo.class);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}

	/**
	 * Returns the children of upid from common_district as maps with string id and name, sorted by
	 * id and capped at 50 rows; an upid with no children yields an empty list and so an empty
	 * dialog.
	 */
	public ArrayList<HashMap<String, String>> getAddressData(int upid) {
		ArrayList<HashMap<String, String>> mapList = new ArrayList<HashMap<String, String>>();
		Cursor districtCursor = db.query("common_district", null, "upid="+upid, null, null, null, "id ASC", "50");
		while (districtCursor.moveToNext()){
			HashMap<String, String> map = new HashMap<String, String>();
			String id = districtCursor.getString(districtCursor.getColumnIndex("id"));
			String name = districtCursor.getString(districtCursor.getColumnIndex("name"));
			map.put("id", id);
			map.put("name", name);
			mapList.add(map);
		}
		districtCursor.close();
		return mapList;
	}
	
	private String TAG = "TvListViewActivity";
	
	
	/**
	 * Initialises the asset database manager with the application and keeps the handle to
	 * address.db in db for getAddressData.
	 */
	public void load_address(){
		//address.db
		AssetsDatabaseManager.initManager(getApplication());	//初始化管理器
		AssetsDatabaseManager mg = AssetsDatabaseManager.getManager();	//获取管理对象，因为数据库需要通过管理对象才能够获取

		db = mg.getDatabase("address.db");	//通过管理对象获取数据库
	}
	
	
	/**
	 * Posts to url with no body and toasts the server's data string, or a fixed failure message
	 * when the request fails.
	 */
	private void testPost(String url) {
		tvHttp = new TvHttp(this.getApplicationContext());
		tvHttp.post(url, new AjaxCallBack<Object>() {
			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

			@Override
			public void onSuccess(Object t) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(t.toString());
					String msg;
					msg = jsonObj.getString("data");
					if (msg==null) {
						msg="";
					}
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(getApplicationContext(), "请求失败!!!",
						Toast.LENGTH_LONG).show();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	/**
	 * Sends the sign-up form and shows the server's data field as a long toast. The response
	 * status is not checked, so success and rejection messages are shown alike; a body that is not
	 * JSON, or lacks data, is only logged.
	 */
	private void post_params(String url,AjaxParams params) {
		TvHttp tvHttp = new TvHttp(this);
		tvHttp.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(t.toString());
					String msg;
					msg = jsonObj.getString("data");
					if (msg==null) {
						msg="";
					}
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				super.onSuccess(t);
			}
		});
	}
	
	/**
	 * Fetches the current user's profile. When status is 0 it fills phone and name, and overwrites
	 * each address field only when the server's value is non-empty, leaving placeholders
	 * otherwise. A missing key throws JSONException, which stops filling at that field while
	 * earlier fields keep their new text.
	 */
	private void getUserName() {
		tvHttp = new TvHttp(this.getApplicationContext());
		String url = Config.ServerApi+"user_info&uid="+Config.getUserId(getApplicationContext());
		tvHttp.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(t.toString());
					int status = jsonObject.getInt("status");
					if(status==0){
						JSONObject jsonObj = jsonObject.getJSONObject("data");
						userphone.setText(jsonObj.getString("userphone"));
						usernameEditText.setText(jsonObj.getString("username"));
						String str = jsonObj.getString("resideprovince");
						if (!str.equals("")) {
							TextView province = (TextView) findViewById(R.id.province);
							province.setText(str);
						}
						str = jsonObj.getString("residecity");
						if (!str.equals("")) {
							TextView city = (TextView) findViewById(R.id.city);
							city.setText(str);
						}
						
						str = jsonObj.getString("residedist");
						if (!str.equals("")) {
							TextView district = (TextView) findViewById(R.id.district);
							district.setText(str);
						}
						
						str = jsonObj.getString("residesuite");
						if (!str.equals("")) {
							EditText address = (EditText) findViewById(R.id.address);
							address.setText(str);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(getApplicationContext(), "请求失败!!!",
						Toast.LENGTH_LONG).show();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
}
