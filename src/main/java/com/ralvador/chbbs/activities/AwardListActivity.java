/*
 * Screen that lists award announcements in a ListView backed by AwardItemAdapter. At start it
 * fills the list with built-in sample data; its HTTP callbacks do nothing. Selecting or clicking a
 * row first resets every row to small text through clearFlag, then shows the big text on that row.
 * Selection also records currentIdx, so pressing D-pad up while the first row is selected closes
 * the screen. Starting and finishing activities adds slide animations, and onPause/onResume report
 * to MobclickAgent analytics.
 */
package com.ralvador.chbbs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 *获奖公告界面
 */
public class AwardListActivity extends Activity implements HttpRequestInterface{

	private ListView mListView;
	// 適配器
	private AwardItemAdapter mAdapter;
	/**
	 * Stays -1 until a row is selected; only onItemSelected updates it, clicks do not.
	 */
	private int currentIdx = -1;
	
	private int firstVisibleIdx = -1;// 非選中時，當前頂部的數據項索引
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_award_announcement);
		initTopbar();
		initUI();
	}
	
	
	private void initTopbar() {
		TextView tvMain = (TextView) findViewById(R.id.tv_main);
		tvMain.setText(R.string.activities);
		
		TextView tvSecond = (TextView) findViewById(R.id.tv_second);
		tvSecond.setText(R.string.award_annoucement);
	}
	
	/**
     * 初始化列表控件
     */
    private void initUI() {
            mListView = (ListView) this.findViewById(R.id.result_list);
            // A null list gives an empty adapter that is filled below.
            mAdapter = new AwardItemAdapter(this, null);      
       
            mListView.setAdapter(mAdapter);// 给列表配置适配器

            // select item
            mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // clearFlag must run first, because it also resets this row; calling it after
                    // would hide the big text just shown.
                    mAdapter.clearFlag();
                    	view.findViewById(R.id.big_content).setVisibility(View.VISIBLE);
                    	view.findViewById(R.id.small_content).setVisibility(View.GONE);
                            // dispatchKeyEvent reads this to decide whether D-pad up should close
                            // the screen.
                            currentIdx = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    	// Same display switch as on selection, but currentIdx is left unchanged.
                    	mAdapter.clearFlag();
                    	view.findViewById(R.id.big_content).setVisibility(View.VISIBLE);
                    	view.findViewById(R.id.small_content).setVisibility(View.GONE);
                    }
            });
				// 测试数据
			mAdapter.clear();
			ArrayList<Award_Item> list=new ArrayList<Award_Item>();
			Award_Item item=new Award_Item();
			item.setTitle("测试用，活动获奖公告，20160722活动");
			item.setType("抢楼");
			ArrayList<Award_Couple> infoList=new ArrayList<Award_Couple>();
			Award_Couple info=new Award_Couple();
			info.setName("测试用户");
			info.setAward("大白驱蚊灯");
			for(int i=0;i<20;i++){
				infoList.add(info);	
			}
			item.setInfoList(infoList);
			for(int i=0;i<10;i++){
				list.add(item);
			}
			// addData appends and notifies, so the list draws right away.
			mAdapter.addData(list);//加数据
    }

	


	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		
	}
	

	@Override
	public void onHttpFailed(String strMsg, String type) {
				
	}




	/**
	 * 响应topbar中的返回按钮事件
	 * 
	 * @param v
	 */
	public void onButton(View v) {
		int resId = v.getId();
		switch (resId) {
		case R.id.layout_topbar_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 启动Activity动画
	 */
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// The transition is overridden right after the start call so it applies to this screen
		// change.
		overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_top_out);
	}

	/**
	 * 启动Activity动画
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_top_out);
	}

	/**
	 * 退出Activity动画
	 */
	public void finish() {
		super.finish();
		// Applies the exit animation to every finish, including the back button and the D-pad up
		// exit.
		overridePendingTransition(R.anim.slide_top_in, R.anim.slide_bottom_out);
	}

	//选中第一项时按上键退出
			@Override  
			public boolean dispatchKeyEvent(KeyEvent event) {  
			// Only ACTION_DOWN counts, so one press closes the screen once; returning true
			// consumes the key.
			if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP&&event.getAction()==KeyEvent.ACTION_DOWN
					&&mListView!=null&&currentIdx==0){
				finish();
				return true;
			}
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

}
