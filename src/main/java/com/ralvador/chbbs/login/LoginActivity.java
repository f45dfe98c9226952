/*
 * Handles sign-in in two ways at once: a typed username and password posted to the "login"
 * endpoint, and a QR login in which a token is shown as a QR URL while the activity polls the
 * server. mHandler drives the polling. A delayed SEND_QRCODE_PRE registers the token through
 * "send_qrcode", and that request's success switches to delayed SEND_CHECK_QR messages that call
 * "check_qrcode" until it returns status 0. All HTTP replies arrive in onHttpSuccess and
 * onHttpFailed, keyed by the request type string. Either successful path stores the user through
 * Config and XConstants, returns RESULT_OK with "login"=true, and finishes.
 */
package com.ralvador.chbbs.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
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
import java.security.SecureRandom;

import reco.frame.tv.http.AjaxParams;
import reco.frame.tv.view.TvButton;

public class LoginActivity extends TvCommonActivity  implements HttpRequestInterface  {
	private String TAG = "LoginActivity";
	
	/**
	 * Message codes for the two polling stages; onDestroy removes both so no poll fires after the
	 * screen is gone.
	 */
	private static final int SEND_QRCODE_PRE = 101;
	private static final int SEND_CHECK_QR = 102;
	
	private EditText cellPhoneEditText = null;
	private EditText passWordEditText = null;
	private TvButton btnLogin,btnForget, btnFastReg;
	
	private String ctype= ""; 
	private int cid=0;
	private String token;
	
	private WaitProgressDialog waitDialog = null;
	
	/**
	 * Both stages re-check the network first. While it is down, the same stage is rescheduled one
	 * second later instead of sending a request, so the loop only advances once a request can be
	 * made.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg!=null){
				switch(msg.what){
				case SEND_QRCODE_PRE:
					if(!XConstants.isNetworkAvailable(LoginActivity.this)){
						sendQRPreMessage();
					}else{
						sendServerDevInfo();
					}	
					break;
				case SEND_CHECK_QR:
					if(!XConstants.isNetworkAvailable(LoginActivity.this)){
						sendCheckQRMessage();
					}else{
						checkQRLogin();
					}
					break;
				}
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            ctype = bundle.getString("title");
            cid = bundle.getInt("cid");
        }
        setContentView(R.layout.ac_login);
        
        initTopbar();
        
        cellPhoneEditText = (EditText) this.findViewById(R.id.username);
        passWordEditText = (EditText) this.findViewById(R.id.password);
        btnLogin=(TvButton)findViewById(R.id.login);
        btnForget = (TvButton) this.findViewById(R.id.forgetpw);
        btnFastReg = (TvButton) this.findViewById(R.id.not_reg);
        
        int border= XConstants.getBtnBorder(this);
        
        btnLogin.setBoarder(border);
        btnForget.setBoarder(border);
        btnFastReg.setBoarder(border);
        
        cellPhoneEditText.requestFocus();
        
        // Stored credentials prefill the fields, and the literal string "null" is treated the same
        // as an absent value.
        String username=Config.getUserName(getApplicationContext());
        if(username!=null&&!username.equals("null")){
        	cellPhoneEditText.setText(username);
          }
        String userpassword=Config.getUserPassword(getApplicationContext());
        if(userpassword!=null&&!userpassword.equals("null")){
        	passWordEditText.setText(userpassword);
          }
        

        
        // nextDouble is in [0,1), so the factor is in [1,10) and the truncated result is a
        // six-digit number from 100000 to 999999. For example, 0.5 gives 5.5*100000 = 550000.
        int numcode = (int)((new SecureRandom().nextDouble()*9+1)*100000);
        final String filePath = getFileRoot( this ) + File.separator	+ "qr_login.jpg";
        // This one token ties together the QR URL, the send_qrcode registration and every
        // check_qrcode poll; it is built once per onCreate from "tvapp", the current milliseconds
        // and the six digits.
        token= "tvapp"
				+ System.currentTimeMillis() + numcode;
		final ImageView imageView = (ImageView)findViewById(R.id.qrcode);
        // Polling starts one second later, whether or not the QR image has been drawn yet.
        sendQRPreMessage();
		new Thread(new Runnable() {  
            @Override  
            public void run() 
            {  
            	
            	
                // The QR URL carries the same token and the device mac, so a scan of it can be
                // matched to this device's polling.
                boolean state = QRCodeUtil.createQRImage(Config.RootUrl + "member.php?mod=app&action=login&token="+token+"&mac="+Config.mac, 800, 800, null ,filePath); 
                if(state){   
                	
                    LoginActivity.this.runOnUiThread(new Runnable() {  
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
        tvMain.setText( getString(R.string.login) );
        findViewById(R.id.tv_second).setVisibility(View.GONE);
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

  	@Override
	protected void onDestroy() {
		mHandler.removeMessages(SEND_QRCODE_PRE);
		mHandler.removeMessages(SEND_CHECK_QR);
		super.onDestroy();
	}
    
  //向服务器发送二维码登录的设备信息
    private void sendServerDevInfo(){
      	// Registers the token together with mac, ctype and cid; the "send_qrcode" tag routes the
      	// reply into the polling logic.
      	String url = Config.ServerApi + "send_qrcode&type=1&token="+token+"&mac="+Config.mac+"&ctype="+ctype+"&cid="+cid;
    	HttpRequestCtrl.httpPost(this, url, this, null, "send_qrcode");	 
	}
    
    /**
     * Called after either login path succeeds. The request carries only the device mac, and
     * onHttpSuccess has no branch for the "send_info" tag, so its reply changes nothing.
     */
    private void testPost(String uid, boolean showHint)
    {
    	String url = Config.ServerApi + "send_info&mac="+Config.mac;
    	HttpRequestCtrl.httpPost(this, url, this, null, "send_info");	 
    }
    
  //点击登陆时事件
  	public void login(View view) {
  		//将输入法隐藏
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when some view has focus, because the window token is taken
		// from that view.
		if (getCurrentFocus() != null && inputMethodManager!=null)
			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  		//判断手机号码或用户名是否为空
  		if(cellPhoneEditText.getText().toString()!=null&&!"".equals(cellPhoneEditText.getText().toString())){
  			//判断密码是否为空
  			if(passWordEditText.getText().toString()!=null&&!"".equals(passWordEditText.getText().toString())){
  				//显示进度条
  				if (waitDialog == null) {
						waitDialog = new WaitProgressDialog(this);
					}
					// The dialog is created once and then reused; show is skipped when it is
					// already visible, so repeated clicks do not stack dialogs.
					if (waitDialog != null && !waitDialog.isShowing()) {
					    waitDialog.show();
					}//将用户输入的登录信息提交到服务器端
					// The credentials travel as POST parameters, while mac, ctype and cid go in
					// the query string; the "login" tag selects the matching branch in both
					// callbacks.
					String url = Config.ServerApi + "login&mac="+Config.mac+"&ctype="+ctype+"&cid="+cid;
					AjaxParams params = new AjaxParams();
					params.put("username", cellPhoneEditText.getText().toString());
					params.put("password", passWordEditText.getText().toString());
					HttpRequestCtrl.httpPost(this, url, this, params, "login");
				} else {
				Toast toast=Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT);
		    	toast.setGravity(Gravity.CENTER, 0, 0);
		    	toast.show();
			}
		} else {
			Toast toast=Toast.makeText(this, "手机号码或用户名不能为空", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
  	/**
     * 注册
     * 
     * @param view
     */
  	public void register(View view) {
  		// Forwards the same "title" and "cid" extras this screen received, then finishes so that
  		// going back does not return here.
  		Intent intentgui = new Intent(LoginActivity.this,	RegisterActivity.class);
  		Bundle bundle = new Bundle();
  		bundle.putString("title",ctype);
  		bundle.putInt("cid",cid);
  		intentgui.putExtras(bundle);
		startActivity(intentgui);
    	finish();
	}
  	/**
     * 忘记密码
     * 
     * @param view
     */
  	public void forget(View view){
  		
  		// Hands over the current QR token so the recovery QR embeds it; this screen is not
  		// finished and stays on the back stack.
  		Bundle bundle = new Bundle();
  		bundle.putString("ctype",ctype);
  		bundle.putInt("cid",cid);
  		bundle.putString("token", token);
  		Intent toForgetIntent = new Intent(this, ForgetActivity.class);
  		toForgetIntent.putExtras(bundle);
  		startActivity(toForgetIntent);
  	}
    @Override
    public void onButton(View v) {
        switch (v.getId()) {
        case R.id.layout_topbar_left:
            // logOut runs before finish, so any result it sets is what the caller receives.
            logOut();
            finish();
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onHttpSuccess(JSONObject obj, String type) {
        if(type!=null && type.equals("login") ){
            //隐藏等待框
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
              try{
              //判断服务器端返回码
  			if(obj.getIntValue("status") != 0){
  				// A non-zero status means failure, and "data" then holds the server's message as a
  				// string; on status 0, "data" is an object with uid, userName, openId and token.
  				String msg = obj.getString("data");
  				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
  			}else{
  				JSONObject jsonObjs=obj.getJSONObject("data");
  				//得到服务器端提示信息
  				String msg = obj.getString("msg");
				String uid = jsonObjs.getString("uid");
				String userName=jsonObjs.getString("userName");
				String openId=jsonObjs.getString("openId");
				// This local token shadows the field, so the QR token used for polling is not
				// replaced.
				String token=jsonObjs.getString("token");
  				//调用Config中的方法，保存用户信息
  				Config.userAdd(getApplicationContext(),
  						uid,
  						userName,
  						passWordEditText.getText().toString());
  				// The server's openId and token are kept through XConstants, apart from the uid,
  				// name and typed password that Config.userAdd stores.
  				XConstants.setCHUOpenId( openId );
  				XConstants.setCHUToken(token);
  				Toast.makeText(getApplicationContext(), getString( R.string.login_ok)+msg,
							Toast.LENGTH_SHORT).show();
  				testPost(uid, false);
  				// The caller gets RESULT_OK with "login"=true; finishing leads to onDestroy, which
  				// clears any pending poll messages.
  				Intent resultIntent = new Intent();
				resultIntent.putExtra("login", true);
				setResult( Activity.RESULT_OK, resultIntent );
  				finish();
  			}
  		} catch (Exception e) {
  			// A parse error is only printed; the dialog is already dismissed and the screen stays
  			// open.
  			e.printStackTrace();
  		}
       }else if(type!=null && type.equals("check_qrcode") ){
    	   // Status other than 0 means the scan has not been confirmed yet, so another check is
    	   // scheduled. An exception while reading the reply is swallowed and schedules nothing,
    	   // which ends the polling loop.
    	   try{
              //判断服务器端返回码
    		   if(obj.getIntValue("status") != 0){
    			   sendCheckQRMessage();
    		   }else{
    			   JSONObject jsonObjs=obj.getJSONObject("data");
    	  				//得到服务器端提示信息
    	  				String msg = obj.getString("msg");
    					String uid = jsonObjs.getString("uid");
    					// QR replies use the lowercase keys "username" and "openid", unlike the
    					// password-login reply.
    					String userName=jsonObjs.getString("username");
    					String token=jsonObjs.getString("token");
    					String openId = jsonObjs.getString("openid");
    					// Storage is the same as in the password path, except that Config.userAdd
    					// receives null for the password because none was typed.
    					XConstants.setCHUOpenId( openId );
    					XConstants.setCHUToken( token );
    	  				//调用Config中的方法，保存用户信息
    					Config.userAdd(getApplicationContext(),
    							uid,
    							userName,
    							null);
    					Toast.makeText(getApplicationContext(), getString( R.string.login_ok)+msg,
    								Toast.LENGTH_SHORT).show();
    					testPost(uid, false);
    					Intent resultIntent = new Intent();
    					resultIntent.putExtra("login", true);
    					setResult( Activity.RESULT_OK, resultIntent );
    					finish();
    		   }
    	  			
              } catch (Exception e) {
			}
       }else if(type!=null && type.equals("send_qrcode")){
    	   // Once the token is registered, the loop moves from the registration stage to the
    	   // checking stage.
    	   sendCheckQRMessage();
       }
    }
    /**
     * Clearing both codes first keeps at most one poll message pending, so callbacks that each
     * schedule a check cannot multiply the loop.
     */
    private void sendCheckQRMessage(){
    	mHandler.removeMessages(SEND_QRCODE_PRE);
    	mHandler.removeMessages(SEND_CHECK_QR);
		Message msg=Message.obtain();
		msg.what=SEND_CHECK_QR;
		mHandler.sendMessageDelayed(msg, 1*1000);
	}
    @Override
	public void onHttpFailed(String strMsg, String type) {
    	if(type!=null && type.equals("login") ){
    		//隐藏等待框
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			// On failure the dialog is hidden and a generic failure toast is shown; the fields
			// keep their text for another try.
			Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_SHORT).show();
    	}else if(type!=null && type.equals("send_qrcode") ){
    		// A failed registration retries registration after one second, and a failed check
    		// retries the check, so the QR loop keeps running through network errors.
    		sendQRPreMessage();
    	}
    	else if(type!=null && type.equals("check_qrcode") ){
    		sendCheckQRMessage();
    	}
    }
    
    /**
     * Hex-encodes the bytes in order, two lowercase digits each. A byte is sign-extended to int,
     * so negative values get 256 added (-1 → 255 → "ff"), and values below 16 get a leading zero
     * (10 → "0a"). An empty array gives "".
     */
    public String b2hex(byte[] buff) {
		StringBuilder sb = new StringBuilder();
		int z;
		for (int i = 0; i < buff.length; i++) {
			z = buff[i];
			if (z < 0)
				z += 256;
			if (z < 16)
				sb.append("0");
			sb.append(Integer.toHexString(z));
		}
		return sb.toString();
	}

    private void checkQRLogin(){
    	String url = Config.ServerApi+"check_qrcode&type=1&token="+token;
    	// The no-retry request variant is used; repetition comes from the handler's one-second
    	// reschedule instead.
    	HttpRequestCtrl.httpRequestNoRetry(this, url, this, "check_qrcode");	
    }
    
    private void sendQRPreMessage(){
    	// Only SEND_QRCODE_PRE is cleared here, so a pending SEND_CHECK_QR is left in place.
    	mHandler.removeMessages(SEND_QRCODE_PRE);
		Message msg=Message.obtain();
		msg.what=SEND_QRCODE_PRE;
		mHandler.sendMessageDelayed(msg, 1*1000);
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The event is not consumed: logOut runs first, then the default back handling proceeds.
    	if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
    		logOut();
		}
    	return super.onKeyDown(keyCode, event);
    }
    
    private void logOut(){
    	String userid=Config.getUserId(this);
        String pwd=Config.getUserPassword(this);
        
    	// The logout request, the clearing of the stored user and the "login"=false result happen
    	// only when the stored user id or password is null or "null".
    	if(userid==null||userid.equals("null")||pwd==null||pwd.equals("null")){
    		String url = Config.ServerApi+"logout";
        	HttpRequestCtrl.httpRequest(this, url, this, "logout");	
            Config.userAdd(getApplicationContext(), null, null,null);
        	Intent resultIntent = new Intent();
			resultIntent.putExtra("login", false);
			setResult( Activity.RESULT_OK, resultIntent );
    	}
    }
}
