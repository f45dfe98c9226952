/*
 * Shows a horizontal, TV-friendly list of forum topics fetched in a single request to the forum
 * API. onCreate sets up the top bar, a BorderView focus effect and the RecyclerView, then loadData
 * shows a progress dialog and sends the request. The reply comes back through onHttpSuccess, which
 * parses the "data" array into AppInfo items. It builds a FocusItemAdapter on the first reply and
 * appends to it on later ones. On non-phone devices the first item takes focus through a delayed
 * Handler message, and a click opens the topic detail screen.
 */
package com.ralvador.chbbs.focus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.RecyclerViewItemClickListener;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.detail.TopicDetailActivity;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.sample.TvCommonActivity;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.utils.Utils;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.evilbinary.tv.widget.BorderView;
import org.evilbinary.tv.widget.TvLinearLayoutManager;

public class FocusActivity extends TvCommonActivity implements HttpRequestInterface {
	
	/**
	 * Handled in mHandler to move focus onto the first bound item view.
	 */
	private static final int REQUEST_FOCUS_MSG = 101;
	private static final int MSG_DELAY_HANDLE_KEY = 102;

    private TvLinearLayoutManager linearLayoutManager;
    private RecyclerView recyclerView;
    private BorderView border; 
    FocusItemAdapter adapter = null;  
    private int page = 0;  
    private boolean isLoading = false;  	
    
    private TextView mEmpty = null;
    
	private WaitProgressDialog waitDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_focus);
		
		initTopbar();
		
		mEmpty = (TextView)this.findViewById(R.id.empty);
		
		// The border is attached to recyclerView in initRecyclerViewLinearLayout, so it has to
		// exist before that call.
		border = new BorderView(this);    
		border.setBackgroundResource(R.drawable.index_focus);   
		border.getEffect().setMargin((int)XConstants.getFocusBorderMargin(this));	
		border.getEffect().setScalable(false);
	
		initRecyclerViewLinearLayout();
	}
	
	private void initTopbar() {
		TextView tvMain = (TextView)findViewById(R.id.tv_main);	
		tvMain.setText(this.getString(R.string.focus));
		
		findViewById(R.id.tv_second).setVisibility(View.GONE);
	}	

	@Override
	public void onButton(View v) {
		switch (v.getId()) {
		case R.id.layout_topbar_left:
			finish();
			break;

		}
	}
	
    /**
     * Sets up the horizontal layout manager, attaches the border and starts the single data load.
     */
    public void initRecyclerViewLinearLayout() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        linearLayoutManager = new TvLinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAnimationCacheEnabled(false);
        recyclerView.setFocusable(false);
        border.attachTo(recyclerView);   
        
        loadData();        
    } 
    
    /**
     * Reuses one dialog instance across calls; the reply comes back in onHttpSuccess or
     * onHttpFailed tagged "list_diy".
     */
    private void loadData() {
    	isLoading = true;
    	
		if(waitDialog == null) {
			waitDialog = new WaitProgressDialog(this);
		}
		
		if(waitDialog != null && !waitDialog.isShowing()) {
			waitDialog.show();
		}	    	
		
    	String url = Config.ServerApi + "list_diy&bid=392";
    	
    	HttpRequestCtrl.httpRequest(FocusActivity.this, 
    			url, 
    			FocusActivity.this, 
    			"list_diy");		
    }
    
	/**
	 * Hides the empty-state text only when an adapter exists and has at least one item; with no
	 * adapter, as after a failed first load, the text is shown.
	 */
	private void checkEmpty() {
		if ((adapter != null && (adapter == null || adapter.getItemCount() > 0)))
		{
			if (mEmpty.getVisibility() != View.GONE) {
				mEmpty.setVisibility(View.GONE);
			}
		} else {
			mEmpty.setVisibility(View.VISIBLE);
		}
	}	
    
    /**
     * True once the visible end is within one item width of the end; extent 1280 plus offset 1000
     * gives 2280, which is at least range 2600 minus 432, so the result is true.
     */
    private boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) return false;
        
        if (recyclerView.computeHorizontalScrollExtent() + recyclerView.computeHorizontalScrollOffset() 
        			>= 
        			recyclerView.computeHorizontalScrollRange() - getItemWidth()) 
            return true;
        return false;
    }
    
	/**
	 * getDimension gives pixels as a float, and the cast truncates it.
	 */
	private int getItemWidth() {		
		return (int) getResources().getDimension(R.dimen.value_432);
	}	
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
    	return super.dispatchKeyEvent(event);
    }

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
    
	@Override 
	public void onHttpSuccess(JSONObject obj, String type) {
		if(waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		
		if (obj != null) {
			try {
				JSONArray jsons = obj.getJSONArray("data");
				JSONObject jsonObj = null;
				ArrayList<AppInfo> pageInfos = new ArrayList<AppInfo>();
				String title = "";
				String imageUrl = "";
				int id = 0;
								
				pageInfos.clear();
				// A missing title becomes "", and getIntValue returns a primitive, so a missing id
				// comes out as 0.
				for (int i = 0; i < jsons.size(); i++) {
					try {
						jsonObj = (JSONObject) jsons.get(i);
					} catch (Exception e) {
						System.out.println("Jsons parse error !");
						e.printStackTrace();
						break;
					}
					// parsing stops at the first missing entry
					if (jsonObj == null) {
						break;
					}
					
					AppInfo app = new AppInfo();
					
					title = jsonObj.getString("title");
					imageUrl = jsonObj.getString("pic");
					id	= jsonObj.getIntValue("id");
					
					if (title != null && !title.isEmpty()) {
						// Decodes HTML entities, so "A &amp; B" becomes "A & B".
						title = StringEscapeUtils.unescapeHtml(title);
					}
					if (title == null) {
						title = "";
					}
					app.title = title;
					app.imageUrl = imageUrl;
					app.id = id;
					
					pageInfos.add(app);
				} //end for
		
				isLoading = false;
				// The first successful reply builds the adapter; later replies append to it.
				if (adapter == null) {
					adapter = new FocusItemAdapter(this, pageInfos, recyclerView);
					adapter.setOnItemClickListener(new RecyclerViewItemClickListener() {
						@Override
						public void onItemClick(android.view.View view, int position) {
							AppInfo app = adapter.getItem(position);
							if (app == null) {
								Toast.makeText(FocusActivity.this, "Error", Toast.LENGTH_SHORT).show();
								return;
							}
							
							Intent toNextIntent = new Intent();
							toNextIntent.setClass(FocusActivity.this,
									TopicDetailActivity.class);

							Bundle bundle = new Bundle();
							bundle.putInt("tid", app.id);

							toNextIntent.putExtras(bundle);
							// Passes the item's id under "tid" with request code 0.
							FocusActivity.this.startActivityForResult(toNextIntent, 0);
						}
					});
	                recyclerView.setAdapter(adapter);	
	                if (adapter.getItemCount() > 0) {
						if (mEmpty.getVisibility() != View.GONE) {
							mEmpty.setVisibility(View.GONE);
						}
						
						recyclerView.scrollToPosition(0);
						// The listener is set after setAdapter, which works because binding
						// happens on the next layout pass. It unregisters itself after position 0
						// so later rebinds of that item don't pull focus back.
						if (!Utils.isPhone(this)) {
							adapter.setOnBindListener(new FocusItemAdapter.OnBindListener() {
                                  @Override
								public void onBind(final View view, int position) {
									if (position == 0) {
										Message msg = Message.obtain();
										msg.what = REQUEST_FOCUS_MSG;
										msg.obj = view;
										// Focus is requested from the handler 100 ms later, not
										// inside onBind, while the view is still being bound.
										mHandler.sendMessageDelayed(msg, 100);
										adapter.setOnBindListener(null);
									}
								}
                            });
						}
					} else {
						mEmpty.setVisibility(View.VISIBLE);
					}			
	                
				} else {
					// Passing true notifies the adapter so the appended items appear.
					adapter.addItems(pageInfos, true);
				}										
			} //end try
			catch (Exception e) {
				e.printStackTrace();
			}
			
			checkEmpty();				
			isLoading = false;
		}
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
		if(waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		} 
		isLoading = false;
		checkEmpty();		
	}

	/**
	 * Created with the activity on its thread, so requestFocus runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REQUEST_FOCUS_MSG: {
				if (msg.obj != null && (msg.obj instanceof View)) {
					((View)msg.obj).requestFocus();
				}
			}
				break;
			default:
				break;
			}
		}
	};	    
}
