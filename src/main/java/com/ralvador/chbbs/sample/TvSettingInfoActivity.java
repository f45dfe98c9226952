/*
 * Shows a TV settings screen with the signed-in user's avatar, name, and the device chassis and
 * MAC values, then fetches fuller account details from the server. onCreate fills the header views
 * from values read through Config and then calls login. login sends an asynchronous GET for
 * user_info with the stored user id. Its success callback parses the JSON reply and fills the
 * phone, email, name and two credit fields, while a non-zero status or a request failure shows a
 * toast. onResume and onPause forward lifecycle events to the Umeng analytics agent.
 */
package com.ralvador.chbbs.sample;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.Config;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.view.TvImageView;

public class TvSettingInfoActivity extends TvCommonActivity {
	private TvHttp tvHttp;
	private String TAG = "TvRegisterActivity";
	private String token;
	private EditText cellPhoneEditText = null;
	private EditText passWordEditText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tvsetting_info);
		String uid = Config.getUserId(getApplicationContext());
		// Both a real null and the literal text "null" count as no user, so the avatar request is
		// skipped in either case.
		if (uid != null && !uid.equals("null")) {
			TvImageView header_headlogo = (TvImageView) findViewById(R.id.header_headlogo);
			if (header_headlogo != null) {
				// For uid 42 the request goes to RootUrl + "uc_server/avatar.php?uid=42&size=big".
				header_headlogo.configImageUrl(Config.RootUrl
						+ "uc_server/avatar.php?uid=" + uid + "&size=big");
			}

		}
		String username = Config.getUserName(getApplicationContext());
		if (username != null && !username.equals("null")) {
			TextView header_username = (TextView) findViewById(R.id.header_username);
			if (header_username != null) {
				header_username.setText(username);
			}

		}
		// Unlike the header views, chassis and mac are not null-checked, so the layout must
		// contain both or setText throws.
		TextView chassis = (TextView) findViewById(R.id.chassis);
		chassis.setText(Config.chassis);
		
		TextView mac = (TextView) findViewById(R.id.mac);
		mac.setText(Config.mac);
		// login runs after setContentView so the callback's findViewById calls can find the views.
		login();
	}

	protected void onResume() {
		// Paired with the onPause call so the analytics agent sees each period the screen is
		// visible.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	public void setting(View v) {
		// Only logs the click and changes nothing.
		Log.i(TAG, "click=" + "collect");
	}
	
	public void login(){
		// The request is asynchronous: login returns at once, and the views are filled later from
		// the callback.
		tvHttp = new TvHttp(getApplicationContext());
		 tvHttp.get(Config.ServerApi+"user_info&uid="+Config.getUserId(getApplicationContext()), new AjaxCallBack<Object>(){  
			 @Override  
	           public void onSuccess(Object t) {  
				 try { 
			            JSONObject jsonObject = new JSONObject(t.toString());  
			            int status = jsonObject.getInt("status");
			            // Only status 0 counts as success; any other value shows a failure toast
			            // and leaves the views unchanged.
			            if(status == 0){
			            	   JSONObject jsonObjs = jsonObject.getJSONObject("data");
			            	     // The value is discarded, but getString throws JSONException when
			            	     // the key is absent. Every key is read before any setText, so a
			            	     // reply missing any one of them updates no field.
			            	     jsonObjs.getString("uid");
                                 String userName = jsonObjs.getString("username");
                                 String userphone = jsonObjs.getString("userphone");
                                 String email = jsonObjs.getString("email");
                                 String credits = jsonObjs.getString("credits");
                                 String hb = jsonObjs.getString("hb");
			                    TextView userphones = (TextView) findViewById(R.id.userphone);
			                    
			                    userphones.setText(userphone);

			            		TextView login_email = (TextView) findViewById(R.id.useremail);
			                    login_email.setText(email);

			            		TextView uname = (TextView) findViewById(R.id.username);
			                    uname.setText(userName);
			            		
			                    TextView userc1 = (TextView) findViewById(R.id.userc1);
			                    userc1.setText(credits);
			            		
			                    TextView userc2 = (TextView) findViewById(R.id.userc2);
			                    userc2.setText(hb);
			            		
			            	}else{
			            		Toast toast=Toast.makeText(getApplicationContext(),"获取失败",Toast.LENGTH_SHORT);
			            		toast.show();
			                }
			             	
			        } catch (JSONException e) {  
			            // Malformed JSON or a missing key is only logged, and no toast is shown in
			            // that case.
			            e.printStackTrace();  
			        }  
	           	// Runs whether or not parsing succeeded.
	           	super.onSuccess(t);  
	          }  
			 
			 @Override  
	           public void onFailure(Throwable t, int errorNo, String strMsg) {  
				 // Covers network or HTTP failure, shown longer than the status failure toast.
				 Toast toast=Toast.makeText(getApplicationContext(),"请求失败!!!",Toast.LENGTH_LONG);
         		toast.show();
	          	super.onFailure(t, errorNo, strMsg);  
	           	}  
	     });  
	}
	public void login_activity(View v) {
	}

	public void return_index(View v) {
		// Closes this screen, returning to whatever activity started it.
		finish();
	}
}
