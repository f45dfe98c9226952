/*
 * Shows the installed version, an update offered by the starter through the VERSION, URL and HINT
 * extras, and an about text fetched from a URL resource. onCreate computes hasNew once. The update
 * button needs that flag and both extras; downloadNew then either opens a package already saved
 * under the same name or starts one background download keyed "self_update". The download Handler
 * moves the progress bar and opens the package when it reports completion. onResume posts
 * BTN_FOCUS so the update button takes focus.
 */
package com.ralvador.chbbs.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.OpenFileUtil;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.utils.Utils;

import java.io.File;
import java.util.regex.Pattern;

import reco.frame.tv.view.TvButton;

public class AboutUsActivity extends Activity {

	private ProgressBar mProgressBar;
	private TextView  mCurVersion,mNewVersion,mHint1,mIntroduce;
	private TvButton mTvButton;	
	private boolean hasNew = false;
    private String  mVersion, mUrl , mHint;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_about_us);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mCurVersion = (TextView) findViewById(R.id.tv_version);
		mNewVersion = (TextView) findViewById(R.id.tv_new_version);
		mHint1 = (TextView) findViewById(R.id.tv_hint1);
		mIntroduce = (TextView) findViewById(R.id.tv_desc);
		mTvButton = (TvButton) findViewById(R.id.btn_update);
		mTvButton.setBoarder(XConstants.NORMAL_BORDER);
		initTopbar();
		//服务器上取的
		mVersion = getIntent().getStringExtra("VERSION");
		mUrl = getIntent().getStringExtra("URL");
		mHint = getIntent().getStringExtra("HINT");
		
		String vname = Utils.getVersionName(this);
		// 	当前版本
		mCurVersion.setText(getString(R.string.current_version)+vname);
		// 最新版本或版本介绍
		hasNew = Utils.compareVersionCode( vname , mVersion);
		
		// Both extras and a positive version comparison are needed. Otherwise the hint and
		// description are hidden and the no-report text is shown.
		if(mVersion != null && mUrl != null && hasNew == true){
			mNewVersion.setText(getString(R.string.new_version)+mVersion);
			mHint1.setText(mHint);
		}else{//no new version
			mIntroduce.setVisibility(View.GONE);
			mHint1.setVisibility(View.GONE);
			mNewVersion.setText(getString(R.string.new_version)+ getString(R.string.no_report_yet));
		}
		getAbout();
	}
	
	/**
	 * Keeps only digits, so "2.3.1-beta" becomes "231"; null, empty or digit-free input gives "0".
	 */
	private String getVersionNumberCode(String versionName  )
	{
			String vCode = "0";
			if(versionName == null || versionName.isEmpty() ) return vCode ;
			// only numbers
			String regEx = "[^0-9]";
			Pattern p = Pattern.compile(regEx);
			vCode =  p.matcher(versionName).replaceAll(""); 
			if( vCode != null ) vCode = vCode.trim();
			if( vCode == null || vCode.isEmpty() ) vCode = "0";
		return vCode; 
	}
	
	private void initTopbar() {
		((TextView) findViewById(R.id.tv_main)).setText(R.string.about_us);
		View secondView = findViewById(R.id.tv_second);
		secondView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
        MobclickAgent.onResume(this);
		super.onResume();
		// Focus is requested through the handler, so it runs in a later main-thread message rather
		// than inside onResume.
		Message msg=Message.obtain();
		msg.what=BTN_FOCUS;
		mHandler.sendMessage(msg);
	}
	
	public void onButton(View v){
		switch(v.getId()){
			case R.id.btn_update:
				// Reads the same extras as onCreate; hasNew is the value computed there.
				String version=getIntent().getStringExtra("VERSION");
				String url=getIntent().getStringExtra("URL");
				if(version != null && url != null && hasNew == true){ 
					downloadNew(url, version);  
				}else{
						Toast.makeText(AboutUsActivity.this, R.string.newest_version_now, Toast.LENGTH_SHORT).show();
				}
					
				break;
			case R.id.layout_topbar_left:
				finish();
				break;
		}
	}
	
	private void downloadNew(String download_url,String version){
	
		final String download_name="chsq"+version+".apk";
		// getName equals the whole name only when the name has no path separator. A version "1/2"
		// gives "chsq1/2.apk", whose getName is "2.apk", so it is refused.
		if(!new File(download_name).getName().equals(download_name)){
			Toast.makeText(AboutUsActivity.this, R.string.version_check_failed, Toast.LENGTH_SHORT).show();
			return;
		}

		// The update action is logged with the version before any open or download.
		String requestUrl=Config.ServerApi+"add_api_log&mac="+Config.mac+"&user_action=update_app&fields="+version;
		HttpRequestCtrl.httpRequest(this, requestUrl, null, "add_api_log");
		final String fullName = Utils.getCommonSavePath(this)+download_name;
		// A package already saved under the same name is opened without downloading it again.
		if(Utils.fileIsExists(fullName)){
			Intent intent=OpenFileUtil.openFile(fullName);  
            startActivity(intent);
  		 }else{
				  		// A visible progress bar means this screen already started a download, so
				  		// the tap is ignored.
				  		if(mProgressBar.getVisibility()==View.VISIBLE)
				  		return;
				  		// 当前是否已有下载任务
				  		if (XConstants.downloadingArray.contains("self_update")) {
							Toast.makeText(AboutUsActivity.this, R.string.downloading_background, Toast.LENGTH_SHORT).show();
						} else {
					            mProgressBar.setVisibility(View.VISIBLE);
					            HttpRequestCtrl.downloadFile(this, "self_update", download_name, download_url, new Handler() {
					                    public void handleMessage(android.os.Message msg) {
					                            // Message codes: 100 opens the saved file and hides
					                            // the bar, and -1 reports failure and hides it. Any
					                            // other value is set as progress, and the bar is
					                            // shown again if it was hidden.
					                            switch (msg.what) {
					                            case 100:
					                                    Intent intent=OpenFileUtil.openFile(fullName);  
					                                    startActivity(intent); 
					                                    AboutUsActivity.this.mProgressBar.setVisibility(View.GONE);
					                                    break;
										case -1:
											Toast.makeText(AboutUsActivity.this, R.string.version_check_failed, Toast.LENGTH_SHORT).show();
											AboutUsActivity.this.mProgressBar.setVisibility(View.GONE);
											break;
					                            default:
					                                    if (AboutUsActivity.this.mProgressBar.getVisibility() != View.VISIBLE) AboutUsActivity.this.mProgressBar.setVisibility(View.VISIBLE);
					                                    AboutUsActivity.this. mProgressBar.setProgress(msg.what);
					                            }
					                    }
					
					            });
						}
             
			 }
	
	}

	
	private void getAbout() {
		// The about text is fetched as bytes without cache and decoded with the default charset.
		// An error, a null body or an empty one leaves the view unchanged.
		Ion.with(this).load(getString(R.string.abount_url)).noCache().asByteArray().setCallback(new FutureCallback<byte[]> () {
			@Override
			public void onCompleted(Exception e, byte[] txtFile) {
				TextView tvAbout = (TextView) findViewById(R.id.about_content);
				if(tvAbout != null && txtFile != null && txtFile.length > 0)
					tvAbout.setText(new String(txtFile));
				
			}
		});
	}
	@Override
	protected void onPause() {
        MobclickAgent.onPause(this);
		super.onPause();
	}
	
	private final static int BTN_FOCUS = 101;
	/**
	 * Created while the activity is constructed, so it handles messages on the main thread where
	 * requestFocus must run.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case BTN_FOCUS:
				mTvButton.requestFocus();
				break;
			}
		}
		
	};
}
