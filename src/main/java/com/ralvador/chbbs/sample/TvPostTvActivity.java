/*
 * Shows a list for one tid on a TV screen with TvListView and TvPostListAdapter, where the int
 * kind from the launching Intent picks the data source. For the collect kind it reads favourites
 * from the local TvDb in reverse order, and a click either deletes a row or opens the entry. Every
 * other kind calls load(), which fetches one page of 12 entries from an endpoint chosen by kind
 * into a fresh adapter. page is never changed, so only the first page is fetched.
 */
package com.ralvador.chbbs.sample;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.adapter.TvPostListAdapter;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.TvDb;
import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.view.TvListView;

public class TvPostTvActivity extends TvCommonActivity {
	private TvDb tvDb;
	private TvHttp tvHttp;
	private String TAG = "TvListViewActivity";
	private TvListView tlv_list;
	private int tid = 54839;
	private int page = 1;
	private int kind = 0;
	private String title = "";
	private TvPostListAdapter adapter;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tvpost_tv);
		// Without extras the defaults stay; a missing "tid" or "kind" key reads as 0 from
		// Bundle.getInt.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			tid = bundle.getInt("tid");
			kind = bundle.getInt("kind");
			title = bundle.getString("title");
		}

		if (title != null) {
			((TextView) this.findViewById(R.id.title)).setText(title);
		}
		// Only the help kind keeps the title logo.
		if(kind!=Config.KIND_HELP){
			((ImageView)this.findViewById(R.id.title_logo)).setVisibility(View.GONE);
		}
		
		
		tlv_list = (TvListView) this.findViewById(R.id.tlv_list);
		
		if (kind == Config.KIND_COLLECT) {
			tvDb = TvDb.create(this.getApplicationContext());
			List<AppInfo> appList = tvDb.findAll(AppInfo.class);
			// newest favourites first
			List<AppInfo> reversedList = new ArrayList<AppInfo>();
			// Walking from the last index down reverses the stored order: [A, B, C] becomes [C, B,
			// A].
			for(int i=appList.size()-1;i>=0;i--)
			{
				reversedList.add(appList.get(i));
			}
			adapter = new TvPostListAdapter(this, reversedList);
			adapter.setKind(kind);
			// The empty-state text is shown only here for favourites; network kinds never show it.
			if(adapter.getCount()==0){
				TextView empty = (TextView)this.findViewById(R.id.tv_empty);
				if(empty!=null){
					empty.setVisibility(View.VISIBLE);
				}
			}
			tlv_list.setAdapter(adapter);
			// TvListView reports the clicked child view, so a click on the delete button removes
			// the row and a click anywhere else opens the entry.
			tlv_list.setOnItemClickListener(new TvListView.OnItemClickListener() {
				@Override
				public void onItemClick(View item, int position) {
					if(item.getId()==R.id.bt_delete){
						List<AppInfo> applist = adapter.getItem();
						// The bounds check protects only the database delete and the server log
						// call with action collect_post_del; the adapter row is removed either
						// way.
						if (position < applist.size()) {
							tvDb.deleteById(AppInfo.class, applist.get(position).getId());
							String gurl = Config.ServerApi +"add_api_log&mac="+Config.mac+"&tid="+applist.get(position).getId()+"&user_action=collect_post_del&uid="+Config.getUserId(TvPostTvActivity.this.getApplicationContext());
							TvPostTvActivity.this.gHttpGet(gurl, false);
						}
						adapter.clearItem(position);
						adapter.notifyDataSetChanged();
					}else{
						// Help-kind favourites reopen the list activity and the rest open the
						// thread activity; app.num, not app.id, is passed on as tid.
						AppInfo app = (AppInfo) adapter.getItem(position);
						Log.i(TAG, "click=" + position);
						Intent toNextIntent = new Intent();
						if(app.kind==Config.KIND_HELP)
							toNextIntent.setClass(TvPostTvActivity.this, TvPostActivity.class);
						else
							toNextIntent.setClass(TvPostTvActivity.this, TvThreadActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("tid", app.num);
						bundle.putInt("kind", app.kind);
						bundle.putString("title", app.title);
						toNextIntent.putExtras(bundle);
						TvPostTvActivity.this.startActivityForResult(toNextIntent, 0);
					}
				}
			});
		} else {
			load();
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

	public void setting(View v) {
		Log.i(TAG, "click=collect");
		Intent toNextIntent = new Intent();
		toNextIntent.setClass(this, TvSettingActivity.class);
		this.startActivityForResult(toNextIntent, 0);
	}

	public void return_index(View v) {
		this.finish();
	}
	
	
	/**
	 * Each call replaces the adapter with an empty one, so earlier rows are dropped. The default
	 * URL lists posts by tid, help uses wid and message uses catid, with no mac or uid; any other
	 * kind, mall orders included, falls back to the post list, and only the help kind sets the
	 * adapter's kind.
	 */
	private void load() {
		adapter = new TvPostListAdapter(this.getApplicationContext(),
				new ArrayList<AppInfo>());
		tlv_list.setAdapter(adapter);

		tvHttp = new TvHttp(this.getApplicationContext());
	String url = Config.ServerApi + "list_post&size=12&tid="
					+ tid + "&page=" + page;
		if(kind==Config.KIND_HELP){
			adapter.setKind(kind);
			url = Config.ServerApi + "bangbangtuan_info&size=12&wid="
					+ tid + "&page=" + page;
		}else if(kind==Config.KIND_MESSAGE){
			url = Config.ServerApi + "article_list&size=12&catid="
					+ tid + "&page=" + page;
		}
		tvHttp.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					JSONArray jsonObjs = jsonObject.getJSONArray("data");
					List<AppInfo> applist = new ArrayList<AppInfo>();
					for (int i = 0; i < jsonObjs.length(); i++) {
						JSONObject jsonObj;
						try {
							// opt gives null past the end, which stops the loop; a non-object
							// element throws ClassCastException, also stopping it.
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
						// A missing key throws JSONException, which skips the remaining rows and
						// notifyDataSetChanged.
						if(kind==Config.KIND_HELP){
							app.title = jsonObj.getString("message");
							app.id = jsonObj.getInt("id");
							app.replies = jsonObj.getInt("bestnum");
							app.dateline = jsonObj.getString("dateline");
							app.name = jsonObj.getString("author");
						}else if(kind==Config.KIND_MESSAGE){
							app.title = jsonObj.getString("title");
							app.id = jsonObj.getInt("aid");
							app.dateline = jsonObj.getString("dateline");
							app.name = jsonObj.getString("author");
						}else{
							app.title = jsonObj.getString("message");
							app.id = jsonObj.getInt("pid");
							app.dateline = jsonObj.getString("dateline");
							app.name = jsonObj.getString("author");
						}
						adapter.addItem(app);
					}
				    adapter.notifyDataSetChanged();
				}
			    catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Only a toast; no retry is made.
				Toast.makeText(TvPostTvActivity.this.getApplicationContext(),"请求失败!!!",Toast.LENGTH_LONG).show();
				super.onFailure(t, errorNo, strMsg);
			}
		});
		
		// Both listeners only log positions and are set again on every load() call, after the
		// request has already started.
		tlv_list.setOnItemSelectListener(new TvListView.OnItemSelectListener() {

			public void onItemSelect(View item, int position) {
				Log.i(TAG, "onItemSelect=" + position);
			}

			public void onItemDisSelect(View item, int position) {

			}
		});

		tlv_list.setOnItemClickListener(new TvListView.OnItemClickListener() {

			public void onItemClick(View item, int position) {
				Log.i(TAG, "click=" + position);
			}
		});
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

}
