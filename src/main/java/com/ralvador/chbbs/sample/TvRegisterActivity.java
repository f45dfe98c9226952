/*
 * Runs the user registration screen, where the user can type a phone number, password and SMS
 * code, or scan a QR code. On start it reads optional "title"/"cid" extras, pre-fills any stored
 * name and password, and builds the QR image on a background thread. The QR image points to a
 * registration URL carrying a token made for this launch. register posts the form, and on status 0
 * stores the returned uid and name and moves to TvIndexActivity. send_code requests an SMS code,
 * and login_activity switches to the login screen with the same extras.
 */
package com.ralvador.chbbs.sample;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.QRCodeUtil;
import com.ralvador.chbbs.entity.Config;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.http.AjaxParams;

/**
 * 
 * 用户注册
 *
 */
public class TvRegisterActivity extends TvCommonActivity {

	private String TAG = "TvRegisterActivity";
	private EditText cellPhoneEditText = null;
	private EditText passWordEditText=null;
	private EditText codeEditText=null;
	private TvHttp tvHttp=null;
	private String token;
	/**
	 * Filled from the launching intent's "title" and "cid" extras and only passed on to the login
	 * screen; they stay "" and 0 when the intent has no extras.
	 */
	private String ctype = "";
	private int cid = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getIntent().getExtras();
        if(bundle!=null){
        	ctype = bundle.getString("title");
			cid = bundle.getInt("cid");
        }
		setContentView(R.layout.activity_tvregister);
		cellPhoneEditText = (EditText)this.findViewById(R.id.username);
		passWordEditText = (EditText)this.findViewById(R.id.password);
		codeEditText = (EditText)this.findViewById(R.id.code);
		
		String username = Config.getUserName(getApplicationContext());
		// Stored values may be the literal text "null", which is treated as absent just like a
		// real null.
		if (username != null && !username.equals("null")) {
			cellPhoneEditText.setText(username);
		}

		String userpassword = Config.getUserPassword(getApplicationContext());
		if (userpassword != null && !userpassword.equals("null")) {
			passWordEditText.setText(userpassword);
		}
		
		final String imageCode = "qr_register.jpg";
		final String filePath = getFileRoot(this) + File.separator + imageCode;
		// "tvapp" followed by the current millisecond time, so each creation of this screen embeds
		// a different token in the QR URL.
		token ="tvapp"+System.currentTimeMillis();
		final ImageView imageView = (ImageView)this.findViewById(R.id.qrcode);
		// Generate the registration QR code off the UI thread, then show it
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Writes an 800x800 image to filePath and returns whether it succeeded; the file
				// is decoded only on success, so a failure leaves the ImageView unchanged.
				boolean imageResult = QRCodeUtil.createQRImage(Config.RootUrl+"member.php?mod=register&token="+token, 800, 800, null, filePath);
				if(imageResult){
					// View updates must run on the UI thread, so the decoded bitmap is handed back
					// through runOnUiThread.
					runOnUiThread(new Runnable() {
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
		// Analytics session calls are paired with onPause below.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	/**
	 * Fields are checked in the order phone, password, code, and only the first empty one gets a
	 * centered toast; the request is sent only when all three are non-empty.
	 */
	public void register(View v) {
		InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		IBinder mBinder = getCurrentFocus().getWindowToken();
		imManager.hideSoftInputFromWindow(mBinder, InputMethodManager.HIDE_NOT_ALWAYS);
		if (cellPhoneEditText.getText().toString() != null && !"".equals(cellPhoneEditText.getText().toString())) {
			
			if (passWordEditText.getText().toString() != null && !"".equals(passWordEditText.getText().toString())) {
				
				if (codeEditText.getText().toString() != null && !"".equals(codeEditText.getText().toString())) {
				
					tvHttp = new TvHttp(this.getApplicationContext());
					AjaxParams params = new AjaxParams();
					params.put("username", cellPhoneEditText.getText().toString());
					params.put("password", passWordEditText.getText().toString());
					// The SMS code travels in the URL query while username and password go in the
					// POST body.
					tvHttp.post(Config.ServerApi+"register&code="+codeEditText.getText().toString(), params, new AjaxCallBack<Object>() {
						@Override
						public void onSuccess(Object t) {
							try {
								JSONObject jsonObject = new JSONObject(t.toString());
								int status = jsonObject.getInt("status");
								// A non-zero status means "data" holds an error text to show;
								// status 0 means "data" is an object with uid and userName.
								if(status!=0){
									Toast.makeText(getApplicationContext(),jsonObject.getString("data"), Toast.LENGTH_SHORT).show();
								}else{
									JSONObject jsonObjs = jsonObject.getJSONObject("data");
									String msg = jsonObject.getString("msg");
									String uid = jsonObjs.getString("uid");
									String userName = jsonObjs.getString("userName");
									// Stores the server's userName, not the typed phone, together
									// with the password typed here.
									Config.userAdd(getApplicationContext(),uid,userName,passWordEditText.getText().toString());
									Toast.makeText(getApplicationContext(),"用户注册成功！"+msg, Toast.LENGTH_SHORT).show();
									
									Intent intentgui = new Intent(TvRegisterActivity.this, TvIndexActivity.class);
									startActivity(intentgui);
									// Finishing removes this screen so Back from the index does
									// not return to the form.
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							super.onSuccess(t);
						}
						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							Toast.makeText(getApplicationContext(),"请求失败!!!", Toast.LENGTH_LONG).show();
							super.onFailure(t, errorNo, strMsg);
						}
					});
				} else {
					Toast toast = Toast.makeText(this, "手机验证码不能为空", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	public void login_activity(View v) {
		Intent intentgui = new Intent(this, TvLoginActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("title", ctype);
		bundle.putInt("cid", cid);
		intentgui.putExtras(bundle);
		startActivity(intentgui);
		finish();
	}
	
	/**
	 * Sends whatever the phone field holds, even empty; the status and "data" handling mirrors
	 * register.
	 */
	public void send_code(View v) {
		tvHttp = new TvHttp(this.getApplicationContext());
		tvHttp.get(Config.ServerApi+"auth&phone="+cellPhoneEditText.getText().toString(), new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					int status = jsonObject.getInt("status");
					if(status!=0){
						Toast.makeText(getApplicationContext(),jsonObject.getString("data"), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(),"验证码发送成功！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(getApplicationContext(),"请求失败!!!", Toast.LENGTH_LONG).show();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
}
