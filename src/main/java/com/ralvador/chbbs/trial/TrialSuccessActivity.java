/*
 * Shows the trial-application success screen with a QR code. A background thread writes a 400x400
 * QR image of a fixed URL to a file, and on success the UI thread decodes that file into the
 * ImageView. Analytics sessions follow onPause and onResume.
 */
package com.ralvador.chbbs.trial;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.QRCodeUtil;
import com.ralvador.chbbs.sample.TvCommonActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class TrialSuccessActivity extends TvCommonActivity {

	private ImageView mQrImageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trial_application_success_layout);
		
		mQrImageView = (ImageView) findViewById(R.id.qr_code);
		
		showQrCode();
	}
	
	private void showQrCode() {
		// The same path is used for writing the image and for reading it back.
		final String filePath = getFileRoot(this) + File.separator + "qr_thread.jpg";
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean success = QRCodeUtil.createQRImage(
						"http://bbs.forum.example/home.php?mod=spacecp", 400, 400, null, filePath);
				if (success) {
					// The view may only be changed on the UI thread; when creation fails the
					// ImageView keeps its layout content.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mQrImageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
						}
					});
				}
			}
		}).start();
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
