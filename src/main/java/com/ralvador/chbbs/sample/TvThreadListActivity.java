/*
 * Shows one board's items as a horizontally paged TV grid, with an optional footer strip of
 * category tabs that filters or switches the list. onCreate reads fid, title, type, kind and other
 * from the intent, picks a layout, then calls load. load sets up the grid adapter once and fetches
 * page 1, and the first successful response also builds the footer from its "type" array unless a
 * footer already exists. Later pages come from two routes that share the page field: the select
 * listener calls load while the right D-pad key is held, and the scroll listener calls
 * touchLoadMore. Login, settings and order buttons start other activities, and a header shows the
 * stored user's name and avatar.
 */
package com.ralvador.chbbs.sample;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.adapter.TvThreadFooterGridAdapter;
import com.ralvador.chbbs.adapter.TvThreadGridAdapter;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.view.TvButton;
import reco.frame.tv.view.TvHorizontalGridView;
import reco.frame.tv.view.TvHorizontalGridView.OnItemClickListener;
import reco.frame.tv.view.TvHorizontalGridView.OnItemSelectListener;
import reco.frame.tv.view.TvHorizontalGridView.OnScrollListener;
import reco.frame.tv.view.TvImageView;

public class TvThreadListActivity extends TvCommonActivity {

	private String TAG = "TvGridViewActivity";
	private int fid = 0;
	/**
	 * 1-based page index sent as the page parameter. load clears the grid when it is 1, and the
	 * listeners and failure handlers move it up and down.
	 */
	private int page = 1;
	/**
	 * True while the right D-pad key is down, set by onKeyDown and cleared by onKeyUp. The grid's
	 * select listener pages forward only while it is true.
	 */
	private boolean isRight = false;
	/**
	 * Picks the list endpoint in load and touchLoadMore: 2 uses list_diy, 3 uses
	 * list_diy_recommend, and any other value uses list_thread. Kinds HELP and MALL ignore it. It
	 * stays 1 only when the intent has no extras, since Bundle.getInt returns 0 for a missing key.
	 */
	private int type = 1;
	/**
	 * Category filter sent as typeid, or as type for HELP and sortid for MALL. onCreate sets it
	 * from the kind, and a tapped footer entry sets it from the entry's id.
	 */
	private int typeid = 0;
	private int kind = 0;
	/**
	 * Selected footer entry for ACTIVITY and KNOWLEDGE lists. For ACTIVITY it also picks the
	 * layout and the adapter type, and choosing a different value restarts the activity.
	 */
	private int other = 0;
	private String title;
	private TextView prefooter = null;
	/**
	 * Search text, sent URL-encoded only in the HELP request.
	 */
	private String keywords = "";
	
	/**
	 * Lets updateFocus move focus to the first grid item. A footer click clears it, so later
	 * reloads leave focus where the user is.
	 */
	private boolean isFirst = true;

	private TvHttp tvHttp;

	private TvHorizontalGridView tgv_list;
	private TvHorizontalGridView footer_tgv_list;

	private TvThreadGridAdapter adapter;
	private TvThreadFooterGridAdapter footer_adapter;
	
	/**
	 * Set once touchLoadMore gets an empty page or unparsable JSON, which stops onScrollToRight
	 * from asking for more. search and footer clicks clear it again.
	 */
	private boolean mIsNoMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras can be null when the intent carries nothing, and the fields then keep their
		// initial values.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			fid = bundle.getInt("fid");
			title = bundle.getString("title");
			type = bundle.getInt("type");
			kind = bundle.getInt("kind");
			other = bundle.getInt("other");
		}
		// setContentView has to come before every findViewById below, including the search views
		// hidden for KNOWLEDGE.
		if (kind == Config.KIND_ACTIVITY && other == 0) {
			setContentView(R.layout.activity_tvthreadlist_activity);
		} else if (kind == Config.KIND_ACTIVITY && other == 1) {
			setContentView(R.layout.activity_tvthreadlist_activity1);
		} else if (kind == Config.KIND_HELP || kind == Config.KIND_KNOWLEDGE) {
			setContentView(R.layout.activity_tvthreadlist_help);
		} else if (kind == Config.KIND_MALL) {
			setContentView(R.layout.activity_tvthreadlist_mall);
		} else if (kind == Config.KIND_DOWNLOAD) {
			setContentView(R.layout.activity_tvthreadlist);
		}  else {
			setContentView(R.layout.activity_tvthreadlist);
		}
		// Kinds whose list starts pre-filtered get an initial category here; all other kinds start
		// at 0.
		if (kind == Config.KIND_HELP) {
			typeid = 1;
		} else if (kind == Config.KIND_BUY) {
			typeid = 257;
		} else if (kind == Config.KIND_KNOWLEDGE) {
			((TvButton) findViewById(R.id.tb_search)).setVisibility(View.GONE);
			((EditText) findViewById(R.id.et_search)).setVisibility(View.GONE);
		}

		if (title != null) {
			((TextView) findViewById(R.id.thread_name)).setText(title);
		}

		// Both grids must be found before load and load_footer run, because those methods attach
		// adapters and listeners to them.
		tgv_list = (TvHorizontalGridView) findViewById(R.id.tgv_list);
		footer_tgv_list = (TvHorizontalGridView) findViewById(R.id.footer_tgv_list);
		

		load();
		// The mall header shows the user's balance, which needs its own request.
		if (kind == Config.KIND_MALL) {
			login_user_info();
		}
		// These two kinds have fixed tabs, so the footer is built now without server data. load's
		// success handler then skips building it, because footer_adapter is already set.
		if (kind == Config.KIND_ACTIVITY || kind == Config.KIND_KNOWLEDGE) {
			load_footer(null);
		}
		updateInfo();
	}

	// ----------------------------------------------------------------------
	// UI
	// ----------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected void updateInfo() {

		// A stored id equal to the text "null" counts as logged out, the same as a real null.
		String uid = Config.getUserId(getApplicationContext());
		if (uid != null && !uid.equals("null")) {

			TvImageView header_headlogo = (TvImageView) findViewById(R.id.header_headlogo);
			// Each header view is null-checked because not every layout chosen in onCreate
			// contains it.
			if (header_headlogo != null) {
				header_headlogo.setVisibility(View.VISIBLE);
				header_headlogo.configImageUrl(Config.RootUrl + "uc_server/avatar.php?uid=" + uid + "&size=big");
			}
			ImageView header_headlogo_border = (ImageView) findViewById(R.id.header_headlogo_border);
			if (header_headlogo_border != null) {
				header_headlogo_border.setVisibility(View.VISIBLE);
			}
		}
		// The header's login state is decided by the user name. A known name hides the login
		// button; otherwise the button shows and the avatar and its border are hidden.
		String username = Config.getUserName(getApplicationContext());
		if (username != null && !username.equals("null")) {
			TextView header_username = (TextView) findViewById(R.id.header_username);
			if (header_username != null) {
				header_username.setText(username);
			}
			TvButton header_login = (TvButton) findViewById(R.id.header_login);
			if (header_login != null) {
				header_login.setVisibility(View.INVISIBLE);
			}
		} else {
			TvButton header_login = (TvButton) findViewById(R.id.header_login);
			if (header_login != null) {
				header_login.setVisibility(View.VISIBLE);
			}
			TvImageView header_headlogo = (TvImageView) findViewById(R.id.header_headlogo);
			if (header_headlogo != null) {
				header_headlogo.setVisibility(View.INVISIBLE);
			}
			ImageView header_headlogo_border = (ImageView) findViewById(R.id.header_headlogo_border);
			if (header_headlogo_border != null) {
				header_headlogo_border.setVisibility(View.INVISIBLE);
			}
		}
	}

	protected void onResume() {
		// Reports the screen's session to MobclickAgent on resume and pause.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	// ----------------------------------------------------------------------
	// 登录
	// ----------------------------------------------------------------------
	public void setting(View v) {
		Log.i(TAG, "click=setting");
		// A logged-in user goes to settings; anyone else goes to login with title "setting" and
		// cid 1 in the extras.
		String uid = Config.getUserId(getApplicationContext());
		if (uid != null && !uid.equals("null")) {
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, TvSettingActivity.class);
			startActivityForResult(toNextIntent, 0);
		} else {
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, TvLoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "setting");
			bundle.putInt("cid", 1);
			toNextIntent.putExtras(bundle);
			startActivityForResult(toNextIntent, 0);
		}
	}

	/**
	 * Reloads from page 1, so the results replace the list.
	 */
	public void search(View v) {
		// keywords only reaches the server for the HELP kind. The old items are cleared when the
		// page-1 response arrives, not here.
		keywords = ((EditText) findViewById(R.id.et_search)).getText().toString();
		page = 1;
		mIsNoMore = false;
		load();
	}

	public void login(View v) {
		Log.i(TAG, "click=login");
		String uid = Config.getUserId(getApplicationContext());
		// Does nothing when a user id is already stored.
		if (uid == null || uid.equals("null")) {
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, TvLoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "login");
			bundle.putInt("cid", 1);
			toNextIntent.putExtras(bundle);
			startActivityForResult(toNextIntent, 0);
		}
	}

	// ----------------------------------------------------------------------
	// GridView显示
	// ----------------------------------------------------------------------
	private void load_footer(JSONArray jsonType) {
		// Tabs come from three sources: fixed lists for ACTIVITY and KNOWLEDGE, none for BUY, and
		// the server's type array for every other kind. Each entry's id later becomes typeid.
		List<AppInfo> appList = new ArrayList<AppInfo>();
		if (kind == Config.KIND_ACTIVITY) {
			AppInfo app = new AppInfo();
			app.title = "正在进行活动";
			app.id = 0;
			appList.add(app);
			app = new AppInfo();
			app.title = "历史活动";
			app.id = 1;
			appList.add(app);
		} else if (kind == Config.KIND_KNOWLEDGE) {
			AppInfo app = new AppInfo();
			app.title = "家电日常保养";
			app.id = 0;
			appList.add(app);
			app = new AppInfo();
			app.title = "家电操作指导";
			app.id = 1;
			appList.add(app);
			app = new AppInfo();
			app.title = "家电故障排除";
			app.id = 2;
			appList.add(app);
			app = new AppInfo();
			app.title = "名词术语解析";
			app.id = 3;
			appList.add(app);
		}
		else if (kind == Config.KIND_BUY) {
			// 无分类
		}
		else {
			AppInfo app = new AppInfo();
			// HELP gets no leading entry with id 0, so its first tab is the first server category.
			if (kind != Config.KIND_HELP) {
				app.title = "全部";
				app.id = 0;
				appList.add(app);
			}
			try {
				// jsonType is null only for ACTIVITY and KNOWLEDGE, which never reach this loop. A
				// null or non-object entry stops the loop. A missing name or id throws
				// JSONException out of it, and the tabs added so far are kept.
				for (int i = 0; i < jsonType.length(); i++) {
					JSONObject jsonObj;
					try {
						jsonObj = (JSONObject) jsonType.opt(i);
						if (jsonObj == null) {
							break;
						}
					} catch (Exception ex) {
						System.out.println("Jsons parse error !");
						ex.printStackTrace();
						break;
					}
					app = new AppInfo();
					app.title = jsonObj.getString("name");
					app.id = jsonObj.getInt("id");
					appList.add(app);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// For ACTIVITY and KNOWLEDGE each tab's id equals its position, so other matches the
		// position of the selected tab.
		footer_adapter = new TvThreadFooterGridAdapter(getApplicationContext(), appList);
		footer_adapter.setCurId(other);
		footer_tgv_list.setAdapter(footer_adapter);

		footer_tgv_list.setOnItemSelectListener(new OnItemSelectListener() {

			@Override
			public void onItemSelect(View item, int position) {
				Log.i(TAG, "select=" + position);
			}

		});
		footer_tgv_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(View item, int position) {
				// The tab's id becomes the category filter for the reload below.
				AppInfo app = (AppInfo) footer_adapter.getItem(position);
				typeid = app.id;
				// ACTIVITY tabs switch to another board and layout. A different tab therefore
				// restarts this activity with type 2 and other set to the tab id, then finishes
				// this one. For example, tab id 1 gives fid 685 and the layout
				// activity_tvthreadlist_activity1. Tapping the current tab falls through to a
				// plain reload.
				if (kind == Config.KIND_ACTIVITY) {
					if (typeid != other) {
						Intent toNextIntent = new Intent();
						toNextIntent.setClass(TvThreadListActivity.this, TvThreadListActivity.class);
						int nfid = 682;
						if (typeid == 1) {
							nfid = 685;
						}
						Bundle bundle = new Bundle();
						bundle.putInt("fid", nfid);
						bundle.putString("title", title);
						bundle.putInt("type", 2);
						bundle.putInt("kind", kind);
						bundle.putInt("other", typeid);
						toNextIntent.putExtras(bundle);
						startActivity(toNextIntent);
						finish();
						return;
					}
				} else if (kind == Config.KIND_KNOWLEDGE) {
					// KNOWLEDGE tabs swap fid in place and keep the same screen. Tab id 0 keeps
					// the default 1585, and ids 1 to 3 each pick one of the other three values.
					if (typeid != other) {
						int nfid = 1585;
						if (typeid == 1) {
							nfid = 1600;
						} else if (typeid == 2) {
							nfid = 1615;
						} else if (typeid == 3) {
							nfid = 1630;
						}
						fid = nfid;
						other = typeid;
					}
				}

				// Resetting page to 1 makes load's success handler clear the old items. The grid
				// is reset and scrolled back first, so the new first page starts at the left.
				// isFirst is cleared so the delayed focus call does not pull focus off the footer.
				page = 1;
				mIsNoMore = false;
				isFirst = false;
				tgv_list.Reset();
				tgv_list.scrollTo(0, 0);
				tgv_list.invalidate();
				load();

				footer_adapter.getCurId();
				footer_adapter.setCurId(position);

				// Only children currently attached to the footer grid are restyled: all of them
				// get the plain background, then the tapped one gets the highlighted background.
				for (int i = 0; i < footer_tgv_list.getChildCount(); i++) {
					TextView tv = (TextView) footer_tgv_list.getChildAt(i).findViewById(R.id.tv_title);
					if (tv != null) {
						tv.setBackgroundResource(R.drawable.buttonshap_list_footer_empty);
					}
				}
				((TextView) item.findViewById(R.id.tv_title)).setBackgroundResource(R.drawable.buttonshap_list_footer);
			}

		});
	}

	private void load() {
		// The adapter and its listeners are created once; later calls only send a new request for
		// the current page.
		if (adapter == null) {

			adapter = new TvThreadGridAdapter(getApplicationContext(), new ArrayList<AppInfo>());

			// Activity lists with other 1 pass other as the adapter type, so the adapter's type
			// there is 1 rather than the intent's type.
			if (kind == Config.KIND_ACTIVITY && other == 1)
				adapter.setType(other, kind);
			else
				adapter.setType(type, kind);
			tgv_list.setAdapter(adapter);

			tgv_list.setOnItemSelectListener(new OnItemSelectListener() {

				@Override
				public void onItemSelect(View item, int position) {
					Log.i(TAG, "select=" + position + " page=" + page);
					// Pages forward when the selection is at least six items past the start of the
					// current page, counted in steps of nine, and only while right is held. For
					// example, page 1 at position 6 gives (6-0)/6 = 1 and loads page 2. On page 2,
					// position 14 gives (14-9)/6 = 0, while position 15 gives 1 and loads page 3.
					int p = 9 * (page - 1);
					int jinjian = (position - p) / 6;
					if (jinjian >= 1 && isRight) {
						page++;
						load();
					}
				}

			});
			tgv_list.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollToRight() {
					// Asks for the next page only when more data may exist and at least 12 items
					// are loaded, which matches size=12. With 11 items, 11/12 is 0, so the grid
					// only gets scrollH(false).
					if(!mIsNoMore && adapter.getCount()/12 >= 1) {
						// page is raised before touchLoadMore because that method builds its URL
						// from it; its failure handler lowers it again.
						page++;
						Log.i("CT", " --- right page : " + page);
						touchLoadMore();
						
					}else {
						tgv_list.scrollH(false);
					}
				}
				@Override
				public void onScrollToLeft() {
				}
			});
			tgv_list.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(View item, int position) {
					// HELP items open TvPostActivity and all other kinds open TvThreadActivity,
					// each with the item id passed as tid.
					AppInfo app = (AppInfo) adapter.getItem(position);
					Log.i(TAG, "click=" + app.title);

					Intent toNextIntent = new Intent();
					if (kind == Config.KIND_HELP) {
						toNextIntent.setClass(TvThreadListActivity.this, TvPostActivity.class);
					} else {
						toNextIntent.setClass(TvThreadListActivity.this, TvThreadActivity.class);
					}
					Bundle bundle = new Bundle();
					bundle.putInt("tid", app.id);
					bundle.putInt("kind", kind);
					bundle.putString("title", app.title);
					toNextIntent.putExtras(bundle);
					startActivityForResult(toNextIntent, 0);
				}

			});
		}

		// First type picks list_thread, list_diy or list_diy_recommend. Then HELP and MALL replace
		// that with their own endpoints, DOWNLOAD appends a plugin parameter, and ACTIVITY appends
		// the device mac and special=activity. For example, type 2 with ACTIVITY gives list_diy
		// with bid=fid plus the mac and special parameters.
		tvHttp = new TvHttp(getApplicationContext());
		String url = Config.ServerApi + "list_thread&size=12&fid=" + fid + "&page=" + page + "&typeid=" + typeid + "&kind=" + kind;
		if (type == 2) {
			url = Config.ServerApi + "list_diy&size=12&bid=" + fid + "&page=" + page + "&typeid=" + typeid + "&kind=" + kind;
		} else if (type == 3) {
			url = Config.ServerApi + "list_diy_recommend&size=12&bid=" + fid + "&page=" + page + "&kind=" + kind;
		}
		if (kind == Config.KIND_HELP) {
			url = Config.ServerApi + "bangbangtuan&size=12&page=" + page + "&type=" + typeid + "&kind=" + kind + "&keywords=" + URLEncoder.encode(keywords);
		} else if (kind == Config.KIND_MALL) {
			url = Config.ServerApi + "mall_list&size=12&page=" + page + "&sortid=" + typeid + "&kind=" + kind;
		} else if (kind == Config.KIND_DOWNLOAD) {
			url += "&plugin=ch_download";
		}
		if (kind == Config.KIND_ACTIVITY) {
			url += "&mac=" + Config.mac + "&special=activity";
		}
		tvHttp.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					JSONArray jsonObjs = jsonObject.getJSONArray("data");
					Log.i("CT", "*** jsonObjs size: " + jsonObjs.length());
					
					// Clearing happens only when page 1 arrives, so if a search or tab change
					// fails, the old items stay on screen.
					if (page == 1) {
						adapter.clear();
					}
					
					// A null or non-object entry stops the loop. A missing key throws
					// JSONException to the outer catch, which skips the refresh, focus and footer
					// steps below.
					for (int i = 0; i < jsonObjs.length(); i++) {
						JSONObject jsonObj;
						try {
							jsonObj = (JSONObject) jsonObjs.opt(i);
							if (jsonObj == null) {
								break;
							}
						} catch (Exception ex) {
							System.out.println("Jsons parse error !");
							ex.printStackTrace();
							break;
						}

						// Field meaning depends on kind. HELP stores price in dateline, and MALL
						// puts credit, vipcredit, count and sales into views, replies, dateline
						// and name. ACTIVITY overwrites name with applynumber, and in the thread
						// branch MOVIE, BUY and DISCUS use author as name.
						AppInfo app = new AppInfo();
						if (kind == Config.KIND_HELP) {
							app.title = jsonObj.getString("subject");
							app.imageUrl = null;
							app.id = jsonObj.getInt("id");
							app.views = jsonObj.getInt("views");
							app.replies = jsonObj.getInt("replies");
							app.dateline = jsonObj.getString("price");
							app.name = jsonObj.getString("author");
							// An author given as the text "null" is shown as empty.
							if (app.name == null || app.name.equals("null")) {
								app.name = "";
							}
						} else if (kind == Config.KIND_MALL) {
							app.title = jsonObj.getString("name");
							app.imageUrl = jsonObj.getString("pic");
							app.id = jsonObj.getInt("id");
							app.views = jsonObj.getInt("credit");
							app.replies = jsonObj.getInt("vipcredit");
							app.dateline = jsonObj.getString("count");
							app.name = jsonObj.getString("sales");
						} else {
							if (type == 2 || type == 3) {
								app.title = jsonObj.getString("title");
								if (kind == Config.KIND_KNOWLEDGE) {
									app.imageUrl = jsonObj.getString("avatar_big");
								} else {
									app.imageUrl = jsonObj.getString("pic");
								}
								app.id = jsonObj.getInt("id");
								app.views = jsonObj.getInt("views");
								app.replies = jsonObj.getInt("replies");
								app.dateline = jsonObj.getString("time");
								if (kind == Config.KIND_KNOWLEDGE) {
									app.name = jsonObj.getString("author");
								} else {
									app.name = jsonObj.getString("name");
								}
								if (kind == Config.KIND_ACTIVITY) {
									app.name = jsonObj.getString("applynumber");
								}
							} else {
								app.title = jsonObj.getString("subject");
								app.id = jsonObj.getInt("tid");
								app.views = jsonObj.getInt("views");
								app.replies = jsonObj.getInt("replies");
								app.dateline = jsonObj.getString("dateline");
								app.name = jsonObj.getString("name");
								if (kind == Config.KIND_DOWNLOAD) {
									app.imageUrl = jsonObj.getString("img");
									app.item1 = jsonObj.getString("cd_size");
									app.item2 = jsonObj.getString("cd_count");
								} else if (kind == Config.KIND_MOVIE || kind == Config.KIND_BUY || kind == Config.KIND_DISCUS) {
									app.imageUrl = jsonObj.getString("avatar");
									app.name = jsonObj.getString("author");
								} else {
									app.imageUrl = jsonObj.getString("avatar");
								}
							}
						}
						adapter.addItem(app);
					}
					// On page 1 the empty-state label follows whether any items came back. Later
					// pages always hide it and refresh only when they added items.
					if (page==1) {
						if (jsonObjs.length() > 0) {
							TextView empty = (TextView)findViewById(R.id.tv_empty);
							if (empty != null) empty.setVisibility(View.GONE);
						} else {
							TextView empty = (TextView)findViewById(R.id.tv_empty);
							if (empty != null) empty.setVisibility(View.VISIBLE);
						}
						adapter.notifyDataSetChanged();
					}
					else {
						TextView empty = (TextView)findViewById(R.id.tv_empty);
						if (empty != null) empty.setVisibility(View.GONE);
						if (jsonObjs.length() > 0) {
							adapter.notifyDataSetChanged();
						}
					}
					// Only the first page requests focus, after a 1000 ms delay, presumably giving
					// the grid time to lay out its children. updateFocus does nothing once
					// isFirst is false.
					if (page == 1)
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								updateFocus();
							}
						}, 1000);

					// Only the first successful response builds server-driven footer tabs. A
					// missing type array throws here and leaves the footer unbuilt until a later
					// response.
					JSONArray jsonType = jsonObject.getJSONArray("type");
					if (footer_adapter == null) {
						load_footer(jsonType);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(getApplicationContext(), "请求失败!!!", Toast.LENGTH_LONG).show();
				// The failed page is asked again at the next scroll to the end.
				if (page > 1) {
					page--;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}
	
	private void touchLoadMore() {
		// Uses the same URL rules as load, but results are always appended, since this method only
		// runs for pages after the first.
		tvHttp = new TvHttp(getApplicationContext());
		String url = Config.ServerApi + "list_thread&size=12&fid=" + fid + "&page=" + page + "&typeid=" + typeid + "&kind=" + kind;
		if (type == 2) {
			url = Config.ServerApi + "list_diy&size=12&bid=" + fid + "&page=" + page + "&typeid=" + typeid + "&kind=" + kind;
		} else if (type == 3) {
			url = Config.ServerApi + "list_diy_recommend&size=12&bid=" + fid + "&page=" + page + "&kind=" + kind;
		}
		if (kind == Config.KIND_HELP) {
			url = Config.ServerApi + "bangbangtuan&size=12&page=" + page + "&type=" + typeid + "&kind=" + kind + "&keywords=" + URLEncoder.encode(keywords);
		} else if (kind == Config.KIND_MALL) {
			url = Config.ServerApi + "mall_list&size=12&page=" + page + "&sortid=" + typeid + "&kind=" + kind;
		} else if (kind == Config.KIND_DOWNLOAD) {
			url += "&plugin=ch_download";
		}
		if (kind == Config.KIND_ACTIVITY) {
			url += "&mac=" + Config.mac + "&special=activity";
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
							jsonObj = (JSONObject) jsonObjs.opt(i);
							if (jsonObj == null) {
								break;
							}
						} catch (Exception ex) {
							System.out.println("Jsons parse error !");
							ex.printStackTrace();
							break;
						}

						AppInfo app = new AppInfo();
						if (kind == Config.KIND_HELP) {
							app.title = jsonObj.getString("subject");
							app.imageUrl = null;
							app.id = jsonObj.getInt("id");
							app.views = jsonObj.getInt("views");
							app.replies = jsonObj.getInt("replies");
							app.dateline = jsonObj.getString("price");
							app.name = jsonObj.getString("author");
							if (app.name == null || app.name.equals("null")) {
								app.name = "";
							}
						} else if (kind == Config.KIND_MALL) {
							app.title = jsonObj.getString("name");
							app.imageUrl = jsonObj.getString("pic");
							app.id = jsonObj.getInt("id");
							app.views = jsonObj.getInt("credit");
							app.replies = jsonObj.getInt("vipcredit");
							app.dateline = jsonObj.getString("count");
							app.name = jsonObj.getString("sales");
						} else {
							if (type == 2 || type == 3) {
								app.title = jsonObj.getString("title");
								if (kind == Config.KIND_KNOWLEDGE) {
									app.imageUrl = jsonObj.getString("avatar_big");
								} else {
									app.imageUrl = jsonObj.getString("pic");
								}
								app.id = jsonObj.getInt("id");
								app.views = jsonObj.getInt("views");
								app.replies = jsonObj.getInt("replies");
								app.dateline = jsonObj.getString("time");
								if (kind == Config.KIND_KNOWLEDGE) {
									app.name = jsonObj.getString("author");
								} else {
									app.name = jsonObj.getString("name");
								}
								if (kind == Config.KIND_ACTIVITY) {
									app.name = jsonObj.getString("applynumber");
								}
							} else {
								app.title = jsonObj.getString("subject");
								app.id = jsonObj.getInt("tid");
								app.views = jsonObj.getInt("views");
								app.replies = jsonObj.getInt("replies");
								app.dateline = jsonObj.getString("dateline");
								app.name = jsonObj.getString("name");
								if (kind == Config.KIND_DOWNLOAD) {
									app.imageUrl = jsonObj.getString("img");
									app.item1 = jsonObj.getString("cd_size");
									app.item2 = jsonObj.getString("cd_count");
								} else if (kind == Config.KIND_MOVIE || kind == Config.KIND_BUY || kind == Config.KIND_DISCUS) {
									app.imageUrl = jsonObj.getString("avatar");
									app.name = jsonObj.getString("author");
								} else {
									app.imageUrl = jsonObj.getString("avatar");
								}
							}
						}
						adapter.addItem(app);
					}
					TextView empty = (TextView)findViewById(R.id.tv_empty);
					if (empty != null) empty.setVisibility(View.GONE);
					
					// An empty page ends further loading through mIsNoMore; a JSON error does the
					// same below.
					if (jsonObjs.length() > 0) {
						adapter.notifyDataSetChanged();
						tgv_list.scrollH(false, 500);
					} else {
						// 没有更多数据，停止继续加载
						mIsNoMore = true;
						tgv_list.scrollH(false);
					}
				} catch (JSONException e) {
					Log.e("CT", " --- json convert  ex : " + e.getMessage());
					mIsNoMore = true;
					tgv_list.scrollH(false);
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(getApplicationContext(), "请求失败!!!", Toast.LENGTH_LONG).show();
				// The failed page is asked again at the next scroll to the end.
				if (page > 1) {
					page--;
				}
				super.onFailure(t, errorNo, strMsg);
			}
		});

	}
	

	public void updateFocus() {
		// getChildAt(0) is null before the grid has laid out any item, and then nothing happens.
		if (isFirst) {
			View item = tgv_list.getChildAt(0);
			if (item != null)
				item.requestFocus();
		}
	}

	/*
	 * 用户积分
	 */
	public void login_user_info() {
		tvHttp = new TvHttp(getApplicationContext());
		// Fetches the user's record and shows its hb value in tv_hb. A nonzero status shows a
		// short failure toast instead.
		tvHttp.get(Config.ServerApi + "user_info&uid=" + Config.getUserId(getApplicationContext()), new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					int status = jsonObject.getInt("status");
					if (status != 0) {
						Toast.makeText(getApplicationContext(), "获取失败", Toast.LENGTH_SHORT).show();
					} else {
						JSONObject jsonObj = jsonObject.getJSONObject("data");
						String hb = jsonObj.getString("hb");
						TextView tv_hb = (TextView)findViewById(R.id.tv_hb);
						if (tv_hb != null) tv_hb.setText(hb);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(getApplicationContext(), "请求失败!!!", Toast.LENGTH_LONG).show();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	public void add(View v) {
		// Appends five placeholder items with only a title set, then refreshes the grid. It relies
		// on load having created the adapter first.
		for (int i = 0; i < 5; i++) {
			AppInfo app = new AppInfo();
			app.title = "活动" + i;
			adapter.addItem(app);
		}
		adapter.notifyDataSetChanged();
	}

	public void logout(View v) {
		Log.i(TAG, "click=logout");
	}

	public void return_index(View v) {
		finish();
	}

	public void mall_order(View v) {
		// A logged-in user opens the order list as TvPostActivity with kind KIND_MALL_ORDER and
		// tid 1; others go to login with title "mall".
		String uid = Config.getUserId(getApplicationContext());
		if (uid != null && !uid.equals("null")) {
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, TvPostActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("tid", 1);
			bundle.putInt("kind", Config.KIND_MALL_ORDER);
			bundle.putString("title", "订单列表");
			toNextIntent.putExtras(bundle);
			startActivityForResult(toNextIntent, 0);
		} else {
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, TvLoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "mall");
			bundle.putInt("cid", 1);
			toNextIntent.putExtras(bundle);
			startActivityForResult(toNextIntent, 0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the right D-pad key is tracked, and the event always continues to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			isRight = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			isRight = false;
		}
		return super.onKeyUp(keyCode, event);
	}

}
