/*
 * Shows an about screen. On create it fills the header avatar and user name from Config when they
 * are stored, then fetches text from the about URL resource with Ion and shows it. The resume and
 * pause overrides forward to MobclickAgent before calling the superclass.
 */
package com.ralvador.chbbs.sample;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.Config;
import com.umeng.analytics.MobclickAgent;

import reco.frame.tv.view.TvImageView;

public class TvAboutActivity extends TvCommonActivity {

	private String TAG = "TvAboutActivity";
	private TextView tvAbout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		tvAbout = (TextView) findViewById(R.id.about_txt);

		String uid = Config.getUserId(getApplicationContext());
		// The literal string "null" counts as no user, so no avatar URL is built from it; e.g. uid
		// 42 requests uc_server/avatar.php?uid=42&size=big under Config.RootUrl.
		if (uid!=null && !uid.equals("null")) {
			TvImageView header_headlogo = (TvImageView) findViewById(R.id.header_headlogo);
			// The header views may be absent from the layout, so each lookup is null-checked
			// before use.
			if (header_headlogo != null) {
				header_headlogo.configImageUrl(Config.RootUrl + "uc_server/avatar.php?uid=" + uid + "&size=big");
			}
		}
		String username = Config.getUserName(getApplicationContext());
		if(username != null && !username.equals("null")){
			TextView header_username = (TextView) findViewById(R.id.header_username);
			if (header_username != null) {
				header_username.setText(username);
			}
		}
		getAbout();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();

	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	public void return_index(View v) {
		TvAboutActivity.this.finish();
	}

	public void setting(View v) {
		Log.i(TAG, "click=collect");
	}

	public void login_activity(View v) {
	}

	private void getAbout(){
		Ion.with(this)
				.load(getString(R.string.abount_url))
				.noCache()
				.asByteArray()
				.setCallback(new FutureCallback<byte[]>() {
					@Override
					public void onCompleted(Exception e, byte[] txtFile) {
						// Non-empty bytes are decoded with the platform default charset. A null or
						// empty body without an exception shows nothing and raises no toast.
						if(tvAbout != null && txtFile != null && txtFile.length > 0){
							tvAbout.setText(new String(txtFile));
						} else if (e != null) {
							Toast.makeText(getApplicationContext(), "请求失败!!!", Toast.LENGTH_LONG).show();
						}
					}
				});
	}

}
