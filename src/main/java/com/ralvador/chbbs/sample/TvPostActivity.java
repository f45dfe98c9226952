/*
 * Shows a list of entries for one id (tid) on a TV screen. An int kind from the launching Intent
 * picks the server endpoint, the JSON fields copied into each AppInfo, and which toolbar parts are
 * hidden. onCreate reads the extras and adjusts the header, then fills the list from the local
 * TvDb for the collect kind or calls load() for every other kind, and starts a thread that renders
 * a QR code image. load() appends each fetched page to one shared PostListAdapter, and onKeyDown
 * and onItemSelected together move to the next page. Returning from any screen this activity
 * started resets page to 1 and rebuilds the list.
 */
package com.ralvador.chbbs.sample;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.adapter.PostListAdapter;
import com.ralvador.chbbs.common.QRCodeUtil;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.TvDb;
import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.view.TvRelativeLayout;

public class TvPostActivity extends TvCommonActivity implements AdapterView.OnItemSelectedListener {
	private TvDb tvDb;
	private TvHttp tvHttp;
	private String TAG = "TvListViewActivity";
	private ListView tlv_list;
	/**
	 * Defaults used only when the Intent has no extras; with extras, a missing "tid" or "kind" key
	 * reads as 0 from Bundle.getInt.
	 */
	private int tid = 54839;
	private int page = 1;
	private int kind = 0;
	private String title = "";
	/**
	 * Set by a D-pad down press and cleared when a next page is requested, so each page load needs
	 * a fresh down press.
	 */
	private boolean isDown = false;
	private PostListAdapter adapter;
	private int lastItem = 0;
	private ImageView iv_qrcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tvpost);
		// A missing "title" key gives null here, which is why the title is only set when non-null.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			tid = bundle.getInt("tid");
			kind = bundle.getInt("kind");
			title = bundle.getString("title");
		}

		if (title != null) {
			((TextView) this.findViewById(R.id.title)).setText(title);
		}
		// The help kind keeps the title logo but hides the reply button; every other kind hides
		// the logo.
		if(kind!=Config.KIND_HELP){
			((ImageView)this.findViewById(R.id.title_logo)).setVisibility(View.GONE);
		}else{
			((TvRelativeLayout) this.findViewById(R.id.tb_replay)).setVisibility(View.INVISIBLE);
		}
		tlv_list = (ListView) this.findViewById(R.id.tlv_list);

		// Mall orders get an extra header row above the list and hide both the reply button and
		// the QR area.
		if (kind == Config.KIND_MALL_ORDER) {
			LayoutInflater mInflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View mView = mInflater.inflate(R.layout.item_post_mall_order_header,
					null);
			tlv_list.addHeaderView(mView);
			tlv_list.setBackgroundResource(R.drawable.buttonshap_c_white);
			((TvRelativeLayout) this.findViewById(R.id.tb_replay))
					.setVisibility(View.INVISIBLE);
			((RelativeLayout) this.findViewById(R.id.tb_qrcode))
			.setVisibility(View.INVISIBLE);
		}

		// Favourites come from the local database with no network request.
		if (kind == Config.KIND_COLLECT) {
			tvDb = TvDb.create(this.getApplicationContext());
			List<AppInfo> appList = tvDb.findAll(AppInfo.class);
			tlv_list.setAdapter(adapter = new PostListAdapter(this, appList));
		} else {
			load();
		}
		if (kind == Config.KIND_MESSAGE) {
			((TvRelativeLayout) this.findViewById(R.id.tb_replay))
					.setVisibility(View.INVISIBLE);
			((RelativeLayout) this.findViewById(R.id.tb_qrcode))
			.setVisibility(View.INVISIBLE);
		} 
		
		iv_qrcode = (ImageView) this.findViewById(R.id.iv_qrcode);
		tlv_list.setOnItemSelectedListener(this);

		// The QR code encodes the forum reply page for tid, or for the help kind a plugin page
		// keyed by the same value as wid.
		String qrurl = Config.RootUrl +"forum.php?mod=post&action=reply&tid="
				+ tid;
		if(kind==Config.KIND_HELP){
			qrurl = Config.RootUrl +"plugin.php?id=ljww360&mod=wtw&wid="
					+ tid;
		}
		
		final String fqrurl = qrurl;
		// A fixed file name, so each opening of this screen overwrites the previous QR image.
		final String filePath = getFileRoot(this) + File.separator+ "qr_thread.jpg";
		// The QR image is generated off the UI thread; only on success is the file decoded and set
		// on iv_qrcode through runOnUiThread, since views may only be changed on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				boolean success = QRCodeUtil.createQRImage(fqrurl, 600, 600,null, filePath);
				if(success){
					runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
            				iv_qrcode.setImageBitmap(BitmapFactory.decodeFile(filePath));
            			}
            		});
				}
			}
		}).start();
	}
	
    /**
     * Runs when any screen started with startActivityForResult returns; requestCode and resultCode
     * are ignored, so every return empties the list and rebuilds it from page 1.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){  
        page = 1;
        // Clearing first matters because load() only appends to the existing adapter.
        adapter.clear();
        if (kind == Config.KIND_COLLECT) {
            adapter.flush(tvDb.findAll(AppInfo.class));
            adapter.notifyDataSetChanged();
        } else {
            this.load();
        }
     }
    
    

    protected void onResume() {
	  MobclickAgent.onResume(this);
	  super.onResume();
	 }
     protected void onPause() {
	  MobclickAgent.onPause(this);
	  super.onPause();
	}

	/**
	 * Started for a result so that onActivityResult rebuilds the list on return.
	 */
	public void setting(View v) {
		Log.i(TAG, "click=collect");
		Intent toNextIntent = new Intent();
		toNextIntent.setClass(this, TvSettingActivity.class);
		this.startActivityForResult(toNextIntent, 0);
	}

	/**
	 * Creates the adapter on the first call only and otherwise appends, fetching the current page
	 * of 12 entries. The default URL lists posts by tid; help uses bangbangtuan_info by wid,
	 * message uses article_list by catid, and mall orders use mall_get_order with no id. Example:
	 * tid 54839 and page 2 give "list_post&size=12&tid=54839&page=2&mac=…&uid=…".
	 */
	private void load() {
		if (adapter == null) {
			adapter = new PostListAdapter(this.getApplicationContext(),
					new ArrayList<AppInfo>());
			tlv_list.setAdapter(adapter);
		}
	
		tvHttp = new TvHttp(this.getApplicationContext());
	 	String url = Config.ServerApi + "list_post&size=12&tid="
					+ tid + "&page=" + page + "&mac=" + Config.mac +"&uid="+Config.getUserId(this.getApplicationContext());
		if(kind==Config.KIND_HELP){
			adapter.setKind(kind);
			url = Config.ServerApi + "bangbangtuan_info&size=12&wid="
					+ tid + "&page=" + page + "&mac=" + Config.mac +"&uid="+Config.getUserId(this.getApplicationContext());
		}else if(kind==Config.KIND_MESSAGE){
			adapter.setKind(kind);
			url = Config.ServerApi + "article_list&size=12&catid="
					+ tid + "&page=" + page + "&mac=" + Config.mac +"&uid="+Config.getUserId(this.getApplicationContext());
		}else if(kind==Config.KIND_MALL_ORDER){
			adapter.setKind(kind);
			url = Config.ServerApi + "mall_get_order&size=12&page="
				 + page + "&mac=" + Config.mac +"&uid="+Config.getUserId(this.getApplicationContext());
		}
		tvHttp.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					JSONArray jsonObjs = jsonObject.getJSONArray("data");
					for (int i = 0; i < jsonObjs.length(); i++) {
						JSONObject jsonObj;
						try {
							// opt gives null past the end or for a null element, which stops the
							// loop; a non-object element throws ClassCastException, also stopping
							// it, and rows added before it are kept.
							jsonObj = (JSONObject) jsonObjs.opt(i);
							if (jsonObj == null) {
								break;
							}
						} catch (Exception e) {
							System.out.println("Jsons parse error !");
							e.printStackTrace();
							break;
						}
						
						AppInfo app = new AppInfo();
						// Each kind reads its own set of keys; a missing key makes getString or
						// getInt throw JSONException, which skips the rest of the page, including
						// the notifyDataSetChanged below.
						if(kind==Config.KIND_HELP){
							app.title = jsonObj.getString("message");
							app.id = jsonObj.getInt("id");
							app.views = jsonObj.getInt("cainalv");
							app.replies = jsonObj.getInt("bestnum");
							app.dateline = jsonObj.getString("dateline");
							app.name = jsonObj.getString("author");
						}else if(kind==Config.KIND_MESSAGE){
							app.title = jsonObj.getString("title");
							app.id = jsonObj.getInt("aid");
							app.dateline = jsonObj.getString("dateline");
							app.name = jsonObj.getString("author");
							}
						else if(kind==Config.KIND_MALL_ORDER){
							// Mall orders reuse the generic AppInfo fields: order id in name,
							// goods name in title, count in views, creditid in replies, status in
							// imageUrl, goods type in type.
							app.name = jsonObj.getString("orderid");
							app.id = jsonObj.getInt("id");
							app.title = jsonObj.getString("gname");
							app.views = jsonObj.getInt("count");
							app.replies = jsonObj.getInt("creditid");
							
							app.dateline = jsonObj.getString("dateline");
							app.imageUrl = jsonObj.getString("status");
							app.type = jsonObj.getString("goods_type");
						}
							else{
							app.title = jsonObj.getString("message");
							app.imageUrl = jsonObj.getString("avatar");
							app.id = jsonObj.getInt("pid");
							app.dateline = jsonObj.getString("dateline");
							app.name = jsonObj.getString("author");
							app.type = jsonObj.getString("grouptitle");
							// item1 to item4 carry the author's thread, post, credit and hb counts
							// as strings.
							app.item1 = jsonObj.getString("threads");
							app.item2 = jsonObj.getString("posts");
							app.item3 = jsonObj.getString("credits");
							app.item4 = jsonObj.getString("hb");
						}
						adapter.addItem(app);
					}
				    adapter.notifyDataSetChanged();
				    // The empty-state text is shown only when no row has been loaded at all, with
				    // its own text for mall orders; tv_empty may be absent from the layout, hence
				    // the null check.
				    if(adapter.getCount()==0){
						TextView empty = (TextView)TvPostActivity.this.findViewById(R.id.tv_empty);
						if(empty!=null){
							empty.setVisibility(View.VISIBLE);
							if(kind==Config.KIND_MALL_ORDER)
								empty.setText("暂无订单");
						}
					} else{
						TextView empty = (TextView)TvPostActivity.this.findViewById(R.id.tv_empty);
						if(empty!=null){
							empty.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(TvPostActivity.this.getApplicationContext(),"请求失败!!!",Toast.LENGTH_LONG).show();
				// The failed page is asked again when the next page is next triggered.
				if(page > 1) {
					// Example: a failed request for page 3 sets page back to 2, so the next
					// trigger increments it to 3 again; page 1 is never lowered.
					page--;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}

	
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		Log.i(TAG, "select=" + position+" page="+page+" isDown"+isDown);
		// Paging fires only when the selected row is exactly six before the end and the last key
		// was down. Example: with 12 rows, selecting position 6 requests page 2; once it arrives
		// there are 24 rows and position 18 triggers page 3.
		if (position == adapter.getCount() - 6 && isDown) {
			isDown = false;
			page++;
			load();
		}
	}

	/**
	 * Appends 20 empty AppInfo rows.
	 */
	public void add(View v) {
		for (int i = 0; i < 20; i++) {
			AppInfo app = new AppInfo();
			adapter.addItem(app);
		}
		adapter.notifyDataSetChanged();
	}
	public void return_index(View v){
		this.finish();
	}
	
	/**
	 * A missing user id, or the string "null", sends the user to log in with the tid under "cid";
	 * otherwise it opens the reply screen with title and tid. Both screens are started for a
	 * result, so the list reloads on return.
	 */
	public void replay(View v){
		String uid = Config.getUserId(this.getApplicationContext());
		if(uid==null||uid.equals("null")){
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, TvLoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "replay");
			bundle.putInt("cid", tid);
			toNextIntent.putExtras(bundle);
			this.startActivityForResult(toNextIntent, 0);
		}else{
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, TvThreadReplayActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			bundle.putInt("tid", tid);
			toNextIntent.putExtras(bundle);
			this.startActivityForResult(toNextIntent, 0);
		}
	}
	
	  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only records the direction for onItemSelected; the key still goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			isDown = true;
		} 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

}
