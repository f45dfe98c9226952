/*
 * Lets the user reply to thread tid, either by typing in et_content or by scanning a QR code that
 * points at the web reply page. onCreate requests the reply tag list through post(0) and renders
 * the QR image on a background thread, and both finish asynchronously. post handles both requests
 * with one callback that branches on the api field of the response. The tag list fills appList and
 * the grid, while a reply result is toasted and, on status 0, clears the text and closes the
 * screen.
 */
package com.ralvador.chbbs.sample;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.adapter.TvGridAdapter;
import com.ralvador.chbbs.common.QRCodeUtil;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.http.AjaxParams;
import reco.frame.tv.view.TvHorizontalGridView;

public class TvThreadReplayActivity extends TvCommonActivity {

	private String TAG = "TvThreadReplayActivity";

	private String title = "";
	private int tid = 0; // 活动id
	private TvHorizontalGridView tgv_list;
	private TvGridAdapter adapter;
	private ImageView iv_qrcode;
	private EditText et_content;

	List<AppInfo> appList = new ArrayList<AppInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = this.getIntent().getExtras();
		if (null != b) {
			tid = b.getInt("tid");
			title = b.getString("title");
		}
		setContentView(R.layout.activity_tvthread_replay);

		tgv_list = (TvHorizontalGridView) findViewById(R.id.tgv_list);
		iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
		TextView mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(title);
		et_content = (EditText) findViewById(R.id.et_content);

		post(0);

		// The QR image is written to a file under getFileRoot and decoded on the UI thread only if
		// createQRImage reports success; otherwise the ImageView stays as laid out.
		final String filePath = getFileRoot(this) + File.separator + "qr_thread.jpg";
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = QRCodeUtil.createQRImage(Config.RootUrl+"forum.php?mod=post&action=reply&tid="+tid, 600, 600, null, filePath);
				if (result) {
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

	/**
	 * Binds a new TvGridAdapter to appList and makes a tag click append that tag's name to the
	 * reply text, so text 好 plus tag 赞 becomes 好赞.
	 */
	private void load() {
		adapter = new TvGridAdapter(getApplicationContext(), appList);
		tgv_list.setAdapter(adapter);
		adapter.setKind(Config.KIND_POST_REPLAY);
		tgv_list.setOnItemSelectListener(new TvHorizontalGridView.OnItemSelectListener() {
			@Override
			public void onItemSelect(View item, int position) {

			}
		});

		tgv_list.setOnItemClickListener(new TvHorizontalGridView.OnItemClickListener() {
			@Override
			public void onItemClick(View item, int position) {
				String name = appList.get(position).getName();

				String content = et_content.getText().toString();
				et_content.setText(content + name);
			}

		});
	}

	/**
	 * kind 1 sends the typed reply with uid and mac in the query string; any other value fetches
	 * tags with no body. The callback ignores kind and branches on the api name the server echoes
	 * back.
	 */
	private void post(int kind) {
		TvHttp tvHttp = new TvHttp(this);
		String url = Config.ServerApi + "post_replay_tag";
		AjaxParams params = null;
		if (kind == 1) {
			String content = et_content.getText().toString();
			url = Config.ServerApi + "replay_post" + "&tid=" + tid + "&uid=" + Config.getUserId(getApplicationContext())+"&mac="+Config.mac;
			params = new AjaxParams("content", URLEncoder.encode(content));
		}
		tvHttp.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(t.toString());
					String act_name = jsonObj.getString("api");
					int status = jsonObj.getInt("status");
					if (act_name.equals("post_replay_tag")) {
						JSONArray jsons = jsonObj.getJSONArray("data");
						// appList is cleared first so a repeated fetch replaces the tags instead
						// of adding to them; parsing stops at the first element that is not a JSON
						// object.
						appList.clear();
						for (int i = 0; i < jsons.length(); i++) {
							try {
								jsonObj = (JSONObject) jsons.opt(i);
								if (jsonObj == null)
									break;
							} catch (Exception ex) {
								System.out.println("Jsons parse error !");
								ex.printStackTrace();
								break;
							}
							
							AppInfo app = new AppInfo();
							app.title = jsonObj.getString("id");
							app.name = jsonObj.getString("name");
							appList.add(app);
							load();
						}
					}else if (act_name.equals("replay_post")) {
						// On status 0 the text is cleared and the screen finishes after the toast;
						// any other status keeps the typed reply so it can be sent again.
						if (status==0) {
							et_content.setText("");
						}
						String msg = jsonObj.getString("data");
						Toast toast = Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						
						if (status==0) {
							finish();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
		});
	}

	public void submit(View v) {
		String content = et_content.getText().toString();
		// Empty text is rejected here with a toast; only non-empty text reaches post(1).
		if (content==null||"".equals(content)) {
			Toast toast = Toast.makeText(TvThreadReplayActivity.this, "回复内容不能为空", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}else {
			post(1);
		}
	}
	
	public void return_index(View v) {
		finish();
	}
}
