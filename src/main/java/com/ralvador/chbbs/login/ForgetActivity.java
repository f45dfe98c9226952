/*
 * Shows a QR code for the password-recovery web page. onCreate reads the optional extras, renders
 * the QR image to a file on a background thread, and then loads that file into the ImageView on
 * the UI thread. The "token" extra is embedded in the encoded URL. The top-bar back button closes
 * the screen, and pause and resume are reported to the analytics agent.
 */
package com.ralvador.chbbs.login;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.QRCodeUtil;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.sample.TvCommonActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class ForgetActivity extends TvCommonActivity{
    private String ctype = "";           
    private int cid = 0;
    private String token = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are optional; without a bundle the fields keep their defaults of "" and 0, and a
        // missing key yields null from getString.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            ctype = bundle.getString("title");
            cid = bundle.getInt("cid");
            token = bundle.getString("token");
        }
        setContentView(R.layout.ac_forgetpwd);
        initTopbar();
        // The file name is fixed, so each visit overwrites the image written by the previous one.
        final String filePath = getFileRoot( this ) + File.separator	+ "qr_forget.jpg";
        final ImageView imageView = (ImageView)findViewById(R.id.qrcode);
        // QR generation and the file write run off the UI thread; only the decode-and-display step
        // is posted back, because views may only be touched on the UI thread.
        new Thread(new Runnable() {  
            @Override  
            public void run() 
            {  
                boolean state = QRCodeUtil.createQRImage(Config.RootUrl + "member.php?mod=getpasswd&action=forgetpasswd&token="+token, 600, 600, null ,filePath);
                // When createQRImage reports failure, the ImageView is left as the layout defines
                // it.
                if(state){   
                    ForgetActivity.this.runOnUiThread(new Runnable() {  
                        @Override  
                        public void run() {      
                        	imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));  
                        }  
                    });  
                }
            }  
        }).start();  
    }
    
    /**
     * 初始化标题栏
     */
    private void initTopbar(){
        TextView tvMain=(TextView) findViewById(R.id.tv_main);
        tvMain.setText( getString(R.string.pwd_forgot) );
        findViewById(R.id.tv_second).setVisibility(View.GONE);
    }
    @Override
    public void onButton(View v) {
        switch (v.getId()) {
        case R.id.layout_topbar_left:
            finish();
            break;
        default:
            break;
        }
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
