/*
 * Shows a paged grid of entries for one thread id, fetched from the server API and parsed by kind,
 * plus a QR code of the thread's reply link. load() requests the current page through
 * HttpRequestCtrl. The answer comes back in onHttpSuccess or onHttpFailed, which appends AppInfo
 * items, updates the counts text and clears isLoading. Scrolling or selecting onto the last item
 * asks for the next page, but only when no request is out and the item count is a multiple of
 * Config.PAGE_SIZE. Focus on the comment button shows the QR area and losing it hides it; grid
 * focus switches the counts between position and total.
 */
package com.ralvador.chbbs.detail;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.adapter.CommentsAdapter;
import com.ralvador.chbbs.common.QRCodeUtil;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.sample.TvCommonActivity;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class CommentsActivity extends TvCommonActivity implements OnItemSelectedListener,
        OnFocusChangeListener,HttpRequestInterface {
	/**
	 * tid goes into the list_post request and the QR link; kind picks which JSON fields fill each
	 * AppInfo, and KIND_HELP also picks the other QR link.
	 */
	private int tid = 0;
	private int kind = 0;
    private GridView mListView = null;
    private LinearLayout mQrCodeLayout = null;
    private LinearLayout mCommentBtn = null;
    private TextView mCounts = null;
    private TextView mEmpty = null;
    private ImageView mQrImageView = null;
    private CommentsAdapter mAdapter = null;
    /**
     * 1-based page index, raised before each request for the next page and lowered again when that
     * request fails.
     */
    private int page = 1;
    /**
     * Set by load() and cleared by either response handler; while true no further page is
     * requested.
     */
    private boolean isLoading=false;
    /**
     * The last selected or clicked item view and its position; the view's background is switched
     * as the grid gains or loses focus.
     */
    private View mLastSelectItem = null;
    private int mLastSelectPos = -1;
    /**
     * Total reported by the last successful response, shown in the counts text; it is not the
     * number of loaded items.
     */
    private int total = 0;
    /**
     * Made on the first page-1 load and reused; only page 1 shows it, so later pages load without
     * it.
     */
    private WaitProgressDialog waitDialog;
    
    private String mAuthorId = null;
    private boolean mHideReply = false;
    
    private static final int REQUEST_FOCUS = 101;
    /**
     * Moves focus from the comment button to the grid; onHttpSuccess posts REQUEST_FOCUS with a 50
     * ms delay after a non-empty first page.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            mCommentBtn.clearFocus();
            mListView.requestFocus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without extras tid and kind stay 0, mAuthorId stays null and mHideReply false.
        if(extras != null){
            tid = extras.getInt("tid");
            kind = extras.getInt("kind");
            mAuthorId = extras.getString("author");
            mHideReply = extras.getBoolean("hideReply");
        }
        setContentView(R.layout.ac_comments);
        mCommentBtn = (LinearLayout) findViewById(R.id.comment_btn);
        mCommentBtn.setOnFocusChangeListener(this);
        // Toggles the QR area on each press and returns true, so the button's own touch handling
        // never runs.
        mCommentBtn.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					showQrCode(mCommentBtn);
				}
				
				return true;
			}
        	
        });
        mListView = (GridView) findViewById(R.id.tlv_list);
        mListView.setOnFocusChangeListener(this);
        mListView.setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Example: 24 items means the last page was full, so page 3 is asked for; 20
                    // items means a short page, so loading ends there.
                    if (view.getLastVisiblePosition() == mAdapter.getCount() - 1
                            && !isLoading && (mAdapter.getCount()%Config.PAGE_SIZE==0)) {
                        page++;
                        load();
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

            }
        });
        mListView.setOnItemSelectedListener(this);
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                mLastSelectItem = view;
                mLastSelectPos = position;
            }
            
        });

        mQrCodeLayout = (LinearLayout) findViewById(R.id.qr_area);
        mQrImageView = (ImageView) findViewById(R.id.qrcode);
        mEmpty = (TextView) findViewById(R.id.tv_empty);
        mCounts = (TextView) findViewById(R.id.counts);
        // The first request is for page 1 and shows the wait dialog.
        load();
    }

    private void load() {
        isLoading = true;
        // The adapter is made on the first call only, so later pages append to the same list.
        if (mAdapter == null) {
            // When the thread's author id equals the stored user id the adapter gets false; anyone
            // else gets hideReply from the intent.
            boolean isPoster = false;
            if(mAuthorId != null && !mAuthorId.isEmpty() &&
                    mAuthorId.equals(Config.getUserId(getApplicationContext()))) {
                isPoster = true;
            }
            mAdapter = new CommentsAdapter(this, new ArrayList<AppInfo>(), 
                    isPoster?false:mHideReply);
            mListView.setAdapter(mAdapter);
        }
        
        // The dialog shows only for the first page; both response handlers dismiss it.
        if (page == 1) {
            if (waitDialog == null) {
            	waitDialog = new WaitProgressDialog(this);				
            }
            if(waitDialog != null && !waitDialog.isShowing()) {
                waitDialog.show();
            }
        }
        
        // Config.PAGE_SIZE (12) is the page size asked for here and checked by the scroll and
        // selection handlers.
        String url = Config.ServerApi+"list_post&size="+Config.PAGE_SIZE+"&tid="+tid+"&page="+page+"&mac="+Config.mac;
		// The answer comes back to this activity's onHttpSuccess or onHttpFailed with type
		// list_post.
		HttpRequestCtrl.httpRequest(this, url, this, "list_post");
    }
    public void goBack(View v) {
    	finish();
    }
    /**
     * Writes the link as a 400 by 400 QR image to qr_thread.jpg on a new thread. The area shows at
     * once, but the image is set, on the UI thread, only when writing succeeded. Every call
     * overwrites the same file.
     */
    private void showQrCode() {
    	String qrurl = Config.RootUrl+"forum.php?mod=post&action=reply&tid="+tid;
    	if(kind == Config.KIND_HELP){
    		qrurl = Config.RootUrl + "plugin.php?id=ljww360&mod=wtw&wid="+tid;
    	}
    	final String fqrurl = qrurl;
    	final String filePath =getFileRoot(this) + File.separator
                + "qr_thread.jpg";
    	Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean success = QRCodeUtil
                        .createQRImage(fqrurl, 400, 400,
                                null, filePath);
                if (success) {
                	runOnUiThread(new Runnable(){

						@Override
						public void run() {
							mQrImageView.setImageBitmap(BitmapFactory
			                          .decodeFile(filePath));
						}
                		
                	});
                }
			}
    		
    	});
        thread.start();
        mQrCodeLayout.setVisibility(View.VISIBLE);
    }
    private void hideQrCode() {
        mQrCodeLayout.setVisibility(View.GONE);
    }
    /**
     * Shows the area when it is GONE and hides it in any other state.
     */
    public void showQrCode(View v) {
        if(mQrCodeLayout.getVisibility() == View.GONE) {
            showQrCode();
        } else {
            hideQrCode();
        }
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {

        // Same next-page rule as the scroll listener, for the selection moving onto the last
        // loaded item.
        if (position == mAdapter.getCount() - 1
                && !isLoading && (mAdapter.getCount()%Config.PAGE_SIZE==0)) {
            page++;
            load();
        }
        if(mAdapter != null) {
            // Position 4 of a total of 30 shows as item 5 of 30.
            mCounts.setText(getString(R.string.comment_index_count, position+1, total));
        }
        mLastSelectItem = view;
        mLastSelectPos = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    	
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch(v.getId()) {
            case R.id.comment_btn:
                if(hasFocus) {
                    showQrCode();
                } else {
                    hideQrCode();
                }
                break;
            case R.id.tlv_list:
                // On gaining focus the remembered item gets its selector background back; counts
                // shows the selected position, or the total when the selection is -1.
                if(hasFocus) {
                    if(mLastSelectItem != null) {
                        mLastSelectItem.setBackgroundResource(R.drawable.comments_item_selector);
                    }
                    if(mAdapter != null) {
                        if(mListView.getSelectedItemPosition()<0) {
                            mCounts.setText(getString(R.string.total_count, total));
                        } else {
                            mCounts.setText(getString(R.string.comment_index_count, mListView.getSelectedItemPosition()+1, total));
                        }
                    }
                } else {
                    // On losing focus the highlight is removed and counts falls back to the total.
                    if(mLastSelectItem != null) {
                        mLastSelectItem.setBackgroundResource(R.color.transparent);
                    }
                    if(mAdapter != null) {
                        mCounts.setText(getString(R.string.total_count, total));
                    }
                }
            default:
                break;
        }
    }
    @Override
    protected void onPause() {
        // Umeng analytics is paused and resumed along with the activity.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    private int oldPos = -1;
	@Override
	public void onHttpSuccess(JSONObject json, String type) {
		// The dialog is dismissed first, whatever the outcome.
		if(waitDialog != null && waitDialog.isShowing())
		{
			waitDialog.dismiss();			
		}
		
		// A null body keeps the list as it is and only lets later loads run again.
		if(json == null)
         {
             isLoading = false;
             return;
         }
		try {
            JSONArray jsons = json.getJSONArray("data");
            // total comes from the server, not from the number of items loaded.
            total = json.getIntValue("total");
            for (int i = 0; i < jsons.size(); i++) {
                JSONObject masterObject = null;
                try {
                    masterObject = (JSONObject) jsons.get(i);
                    // A null or unreadable entry ends the loop; items already read from this page
                    // are still added.
                    if (masterObject == null) {break;}
                } catch (Exception e) {
                    System.out.println("Jsons parse error !");
                    e.printStackTrace();
                    break;
                }
                AppInfo app = new AppInfo();
                // kind picks the field mapping: help, message and mall-order entries each have
                // their own keys. Any other kind reads post fields, with the author's stats in
                // item1 to item4.
                if(kind == Config.KIND_HELP)
				{
                	app.title = masterObject.getString("message");
                	app.id = masterObject.getIntValue("id");	 
                	app.views = masterObject.getIntValue("cainalv");
                	app.replies = masterObject.getIntValue("bestnum");
                	app.dateline = masterObject.getString("dateline");
                	
                	app.name = masterObject.getString("author");
				}
                else if(kind == Config.KIND_MESSAGE)
                {
                	app.title = masterObject.getString("title");
	               	app.id = masterObject.getIntValue("aid");
	               	app.dateline = masterObject.getString("dateline");
	                app.name = masterObject.getString("author");
                }
                else if(kind == Config.KIND_MALL_ORDER)
	            {
	            	//积分商城我的订单
	               	app.name = masterObject.getString("orderid");
	            	app.id = masterObject.getIntValue("id");
	            	app.title = masterObject.getString("gname");
	             	app.views = masterObject.getIntValue("count");
	             	app.replies = masterObject.getIntValue("creditid");
	             	app.dateline = masterObject.getString("dateline");
	             	// For mall orders imageUrl holds the order status and type holds the goods
	             	// type.
	             	app.imageUrl = masterObject.getString("status");
	             	app.type = masterObject.getString("goods_type");//与上面处理一样，只是临时用来区分积分商城
	            }
	             else
	             {
	            	app.title = masterObject.getString("message");
	         		app.imageUrl = masterObject.getString("avatar");
	         		app.id = masterObject.getIntValue("pid");
	         		app.dateline = masterObject.getString("dateline");
	         		app.name = masterObject.getString("author");
	         		app.type = masterObject.getString("grouptitle");
	         		app.item1 = masterObject.getString("threads");
	         		app.item2 = masterObject.getString("posts");
	         		app.item3 = masterObject.getString("credits");
	         		app.item4 = masterObject.getString("hb");
	         		app.authorId = masterObject.getString("authorid");
	             }
               
                // Appends, so each page lands after the earlier ones.
                mAdapter.addItem(app);
            }

            mAdapter.notifyDataSetChanged();
            // An empty result swaps the grid for the empty text and shows a count of 0.
            if(mAdapter.getCount() == 0) {
                mListView.setVisibility(GridView.GONE);
                mEmpty.setVisibility(TextView.VISIBLE);
                mCounts.setText(getString(R.string.total_count, 0));
            } else {
                mEmpty.setVisibility(TextView.GONE);
                mListView.setVisibility(GridView.VISIBLE);
                // The position shows only while the grid has focus and a selection; otherwise
                // counts shows the total.
                if(mAdapter != null) {
                    if(mListView.isFocused()) {
                        if(mListView.getSelectedItemPosition()>=0) {
                            mCounts.setText(getString(R.string.comment_index_count, mListView.getSelectedItemPosition()+1, total));
                        }else {
                            mCounts.setText(getString(R.string.total_count, total));
                        }
                    }else {
                        mCounts.setText(getString(R.string.total_count, total));
                    }
                }
            }

            // Focus moves to the grid only after a non-empty first page.
            if(page == 1 && mAdapter.getCount() > 0) {
                Message msg = Message.obtain();
                msg.what = REQUEST_FOCUS;
                mHandler.sendMessageDelayed(msg, 50);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            // On a parse error the earlier pages stay; the failure text shows only when nothing is
            // loaded.
            if(mAdapter == null || mAdapter.getCount() <= 0) {
                mEmpty.setText(getString(R.string.data_get_failed));
                mEmpty.setVisibility(TextView.VISIBLE);
                mListView.setVisibility(GridView.GONE);
                mCounts.setText(getString(R.string.total_count, 0));            
            }
        }
        // Cleared on both the success and the parse-error paths, so scrolling can request pages
        // again.
        isLoading = false;

		
	}

	@Override
	public void onHttpFailed(String msg, String type) {
		if(waitDialog != null && waitDialog.isShowing())
		{
			waitDialog.dismiss();			
		}
		// Earlier pages stay visible; the failure text replaces the grid only when nothing is
		// loaded.
		if(mAdapter == null || mAdapter.getCount() <= 0) {
            mEmpty.setText(getString(R.string.data_get_failed));
            mEmpty.setVisibility(TextView.VISIBLE);
            mListView.setVisibility(GridView.GONE);
            mCounts.setText(getString(R.string.total_count, 0));            
        }
        // The failed page is asked for again on the next scroll to the end.
        if(page > 1) {
            page--;
        }
        // Clearing the flag lets the next scroll or selection try again.
        isLoading = false;
		
		
	}
}
