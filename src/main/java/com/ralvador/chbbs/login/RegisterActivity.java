/*
 * Registers a new account by phone number. send_code asks the "auth" endpoint to send a
 * verification code, and register posts the phone, password and code to "register". Replies arrive
 * in onHttpSuccess and onHttpFailed, keyed by the request type. A successful registration stores
 * the user through Config.userAdd, opens IndexActivity and closes this screen. Separately,
 * onCreate renders a QR code for the web registration page on a background thread; no polling
 * follows it here.
 */
package com.ralvador.chbbs.login;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.IndexActivity;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.QRCodeUtil;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.sample.TvCommonActivity;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;

import java.io.File;

import reco.frame.tv.http.AjaxParams;
import reco.frame.tv.view.TvButton;

/**
 * 注册控制类
 * 
 */
public class RegisterActivity extends TvCommonActivity implements HttpRequestInterface {
    private String TAG = "RegisterActivity";

    private EditText cellPhoneEditText = null;
    private EditText passWordEditText = null;
    private EditText codeEditText =null;
    private TvButton btnSendCode = null;
    private TvButton btnRegister = null;
    private TvButton btnReged = null;
    private String ctype = "";
    private int cid=0;
    private String token;
    private WaitProgressDialog waitDialog = null;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are optional; without them ctype stays "" and cid stays 0, and both are only
        // forwarded when switching to the login screen.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            ctype = bundle.getString("title");
            cid = bundle.getInt("cid");
        }
        setContentView(R.layout.ac_register);
        
        initTopbar();
        
        cellPhoneEditText = (EditText) this.findViewById(R.id.username);
        passWordEditText = (EditText) this.findViewById(R.id.password);
        codeEditText = (EditText) this.findViewById(R.id.code);
        btnSendCode = (TvButton)this.findViewById(R.id.send_code);
        btnRegister =(TvButton)this.findViewById(R.id.register);
        btnReged = (TvButton)this.findViewById(R.id.reged);
        
        int border= XConstants.getBtnBorder(this);
        
        btnSendCode.setBoarder(border);
        btnRegister.setBoarder(border);
        btnReged.setBoarder(border);
        
        cellPhoneEditText.requestFocus();
        // 取内部存储的用户信息
        String username=Config.getUserName(getApplicationContext());
        if(username!=null&&!username.equals("null")){
        	cellPhoneEditText.setText(username);
          }
        String userpassword=Config.getUserPassword(getApplicationContext());
        if(userpassword!=null&&!userpassword.equals("null")){
        	passWordEditText.setText(userpassword);
          }
        
        // The file name is fixed, so each visit overwrites the previous image.
        final String filePath = getFileRoot( this ) + File.separator	+ "qr_register.jpg";
        // The token is "tvapp" plus the current milliseconds, with no random part; in this
        // activity it appears only in the QR URL.
        token= "tvapp"	+ System.currentTimeMillis();
        final ImageView imageView = (ImageView)findViewById(R.id.qrcode);
        // Generation and the file write run off the UI thread; only displaying the decoded file is
        // posted back to the UI thread.
        new Thread(new Runnable() {  
            @Override  
            public void run() 
            {  
                boolean state = QRCodeUtil.createQRImage(Config.RootUrl + "member.php?mod=register&token="+token, 800, 800, null ,filePath);  
                // On failure the ImageView keeps its layout content.
                if(state){   
                    RegisterActivity.this.runOnUiThread(new Runnable() {  
                        @Override  
                        public void run() {      
                        	imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));  
                        }  
                    });  
                }
            }  
        }).start();
        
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

    /**
     * 注册
     * 
     * @param view
     */
    public void register(View view) {
    	//将输入法隐藏
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when a view has focus, since the window token comes from
		// that view.
		if (getCurrentFocus() != null && inputMethodManager!=null)
			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		// The checks run in order: phone, then password, then code. The first empty one shows its
		// own centered toast and nothing is sent.
		String pwd = passWordEditText.getText().toString();
		if (cellPhoneEditText.getText().toString() != null&&!"".equals(cellPhoneEditText.getText().toString())) {
			// The trim check rejects a password made only of spaces; the phone and code are only
			// tested for being empty, so whitespace there passes.
			if (pwd != null&&!"".equals(pwd)&&!"".equals(pwd.trim())) {
				if (codeEditText.getText().toString() != null&&!"".equals(codeEditText.getText().toString())) {
					// The dialog is created once and reused, and is not shown a second time while
					// it is visible.
					if (waitDialog == null) {
						waitDialog = new WaitProgressDialog(this);
					}
					if (waitDialog != null && !waitDialog.isShowing()) {
					    waitDialog.show();
					}

					// All three fields go as POST parameters, and the "register" tag routes the
					// reply to the matching branches.
					String url = Config.ServerApi + "register";
					AjaxParams params = new AjaxParams();
					params.put("username", cellPhoneEditText.getText().toString());
					params.put("password", passWordEditText.getText().toString());
					params.put("code", codeEditText.getText().toString());
					HttpRequestCtrl.httpPost(this, url, this, params, "register");
				} else {
					Toast toast=Toast.makeText(this, "手机验证码不能为空", Toast.LENGTH_SHORT);
			    	toast.setGravity(Gravity.CENTER, 0, 0);
			    	toast.show();
				}
				
			} else {			
				Toast toast=Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT);
		    	toast.setGravity(Gravity.CENTER, 0, 0);
		    	toast.show();
			}
		} else {
			Toast toast=Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

    /**
     * 初始化标题栏
     */
    private void initTopbar(){
        TextView tvMain=(TextView) findViewById(R.id.tv_main);
        tvMain.setText( getString(R.string.register) );
        findViewById(R.id.tv_second).setVisibility(View.GONE);
    }

    /**
     * Opens the login screen with the same "title" and "cid" extras, then finishes this one so the
     * two screens replace each other.
     */
    public void login_activity(View v) {
		Intent intentgui = new Intent(RegisterActivity.this,
				LoginActivity.class);
		Bundle bundle = new Bundle();
  		bundle.putString("title",ctype);
  		bundle.putInt("cid",cid);
  		intentgui.putExtras(bundle);
		startActivity(intentgui);
		finish();
	}
    
    public void send_code(View v) {
    	String phone = cellPhoneEditText.getText().toString();
    	if(phone==null||"".equals(phone)){
    		Toast.makeText(this,R.string.phone_cannot_be_null,Toast.LENGTH_SHORT).show();
    		return;
    	}
    	// The phone goes into the query string as typed; no wait dialog is shown, and the "auth"
    	// tag routes the reply.
    	String url = Config.ServerApi + "auth&phone="
				+cellPhoneEditText.getText().toString();
		HttpRequestCtrl.httpRequest(this, url, this, "auth");
    	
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
	public void onHttpSuccess(JSONObject obj, String type) {
		// For "auth", a non-zero status shows the server's text from "data"; status 0 shows the
		// sent toast. The code itself is never returned to the app, because the user types it.
		if(type!=null && type.equals("auth") ){
			try {
					//判断服务器端返回码
					if (obj.getIntValue("status") != 0) {
						String msg = obj.getString("data");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.verify_code_send_ok,Toast.LENGTH_SHORT).show();
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(type!=null && type.equals("register") ){
			//隐藏等待框
			if (waitDialog != null && waitDialog.isShowing()) {
				// The dialog is dismissed before parsing, so it closes even if the reply cannot be
				// read.
				waitDialog.dismiss();
			}
			try {
					//判断服务器端返回码
					if (obj.getIntValue("status") != 0) {
						String msg = obj.getString("data");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					} else {
						
						// On success "data" is an object holding uid and userName; the stored
						// password is taken from the field, not from the reply.
						JSONObject jsonObjs=obj.getJSONObject("data");
						//得到服务器端提示信息
						String msg = obj.getString("msg");
						String uid = jsonObjs.getString("uid");
						String userName=jsonObjs.getString("userName");
						//调用Config中的方法，保存用户信息
						Config.userAdd(getApplicationContext(),
								uid,
								userName,
								passWordEditText.getText().toString());
						Toast.makeText(getApplicationContext(), getString( R.string.register_ok)+msg,
								Toast.LENGTH_SHORT).show();
						// Unlike the login screen, success opens IndexActivity directly rather
						// than returning a result.
						Intent intentgui = new Intent(RegisterActivity.this,IndexActivity.class);
						startActivity(intentgui);
						finish();
					}
			} catch (Exception e) {
				// Parse errors are only printed, and the user stays on this screen.
				e.printStackTrace();
			}
		}
	}
	

    @Override
	public void onHttpFailed(String strMsg, String type) {
    	// Only the "register" and "auth" tags are handled; any other type fails silently.
    	if(type!=null && type.equals("register") ){
			//隐藏等待框
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			Toast.makeText(getApplicationContext(), R.string.register_failed, Toast.LENGTH_LONG).show();
    	}else if(type!=null && type.equals("auth") ){
			Toast.makeText(getApplicationContext(), R.string.verify_code_send_failed,Toast.LENGTH_SHORT).show();
    	}
    }
 
}
