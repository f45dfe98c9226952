/*
 * Shows the TV login screen and supports two ways to sign in: typed credentials, or scanning a QR
 * code with a phone. onCreate fills in any stored username and password, builds a one-off token,
 * registers it with the server through testPost(), and draws the QR code on a background thread.
 * When that registration succeeds, runnable polls testGet() once a second until the server reports
 * the token as used. testGet() then stores the user, reports the device through testPost(url,
 * false) and closes the screen. The token is set once in onCreate and then read by testPost,
 * testGet and forget; tvHttp is replaced by every request.
 */
package com.ralvador.chbbs.sample;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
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
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.http.AjaxParams;

public class TvLoginActivity extends TvCommonActivity {
    private String TAG = "TvGridViewActivity";
    private TvHttp tvHttp;
    private EditText cellPhoneEditText = null;
    private EditText passWordEditText = null;
    private String token;
    /**
     * The caller's intent extras "title" and "cid" fill these two fields, which are passed on to
     * send_qrcode, login and the registration screen; they stay "" and 0 when the intent has no
     * extras.
     */
    private String ctype = "";
    private int cid = 0;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so
     * runnable runs on the UI thread.
     */
    Handler handler = new Handler();// 创建Handler对象，用于执行线程
    Runnable runnable = new Runnable() {
        // 线程实现
        public void run() {
            try {
                // Each poll is rescheduled only from testGet's success callback, so this check is
                // what ends the chain once the activity is closing.
                if (isFinishing()) {
                    return; // 已离开登录页，停止轮询
                }
				/* 在此调用刷新操作 */
                testGet(); // 在此方法内调用handler对象更新数据
                System.out.println("do...");
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("exception...");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //取出bundle并绑定  
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            ctype = bundle.getString("title");
            cid = bundle.getInt("cid");
        }
        setContentView(R.layout.activity_tvlogin);
        cellPhoneEditText = (EditText) findViewById(R.id.username);
        passWordEditText = (EditText) findViewById(R.id.password);
        String username = Config.getUserName(getApplicationContext());
        // A stored literal "null" string is treated the same as no value.
        if (username != null && !username.equals("null")) {
            cellPhoneEditText.setText(username);
        }

		/*输入密码*/
        String userpassword = Config.getUserPassword(getApplicationContext());
        if (userpassword != null && !userpassword.equals("null")) {
            passWordEditText.setText(userpassword);
        }
		/****************************二维码登录********************************/
        final ImageView imageView = (ImageView) findViewById(
                R.id.qrcode);

        // 六位随机数，范围 100000..999999
        int numcode = 100000 + new SecureRandom().nextInt(900000);
        final String filePath = getFileRoot(this) + File.separator + "qr_login.jpg";
        // The token is the "tvapp" prefix, then the millisecond clock, then the six-digit code;
        // for example, clock 42 and code 123456 give "tvapp42123456".
        token = "tvapp" + System.currentTimeMillis() + "" + numcode;
        // This call must come after the token is assigned because the token is part of its URL;
        // polling begins only after this request succeeds.
        testPost();
        new Thread(new Runnable() {


            @Override
            public void run() {
                // The QR code is an 800x800 image of the web login URL carrying the token and
                // device mac. It is written to filePath and shown only if createQRImage returns
                // true; otherwise the ImageView stays empty.
                boolean success = QRCodeUtil.createQRImage(Config.RootUrl + "member.php?mod=app&action=login" + "&token=" + token + "&mac=" + Config.mac, 800, 800, null, filePath);
                if (success) {
                    runOnUiThread(new Runnable() {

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
     * Registers the token with the server as a type=1 QR request, together with ctype and cid. The
     * response body is not inspected: any success starts polling after one second, and a failure
     * only shows a toast, so polling never starts.
     */
    private void testPost() {
        tvHttp = new TvHttp(getApplicationContext());
        String url = Config.ServerApi + "send_qrcode&type=1&token=" + token + "&mac=" + Config.mac + "&ctype=" + ctype + "&cid=" + cid;
        tvHttp.post(url, new AjaxCallBack<Object>() {
            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
            }

            @Override
            public void onSuccess(Object t) {

                handler.postDelayed(runnable, 1000);
                super.onSuccess(t);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Toast.makeText(getApplicationContext(), "请求失败!!!", Toast.LENGTH_LONG).show();
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    /**
     * Posts to an arbitrary URL and toasts the response's "data" string only when show is true. A
     * body that is not JSON, or one with no "data" field, throws a JSONException that is only
     * printed.
     */
    private void testPost(String url, final boolean show) {
        tvHttp = new TvHttp(getApplicationContext());
        tvHttp.post(url, new AjaxCallBack<Object>() {
            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
            }

            @Override
            public void onSuccess(Object t) {
                try {
                    JSONObject jsonObject = new JSONObject(t.toString());
                    String msg = jsonObject.getString("data");
                    if (show) {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onSuccess(t);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Toast.makeText(getApplicationContext(), "请求失败!!!", Toast.LENGTH_LONG).show();
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    private void testGet() {
        tvHttp = new TvHttp(getApplicationContext());
        // This is a single poll, and each success callback decides whether to schedule the next
        // one.
        String url = Config.ServerApi + "check_qrcode" + "&type=1" + "&token=" + token;
        tvHttp.get(url, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                try {
                    JSONObject jsonObject = new JSONObject(t.toString());
                    int status = jsonObject.getInt("status");
                    // Any nonzero status means the token has not been confirmed yet, so another
                    // poll is queued one second later. A parse error or a network failure queues
                    // nothing, which ends polling.
                    if (status != 0) {
                        handler.postDelayed(runnable, 1000);
                    } else {
                        JSONObject jsonObj = jsonObject.getJSONObject("data");

                        String msg = jsonObject.getString("msg");
                        String uid = jsonObj.getString("uid");
                        String name = jsonObj.getString("username");
                        //保存用户信息
                        Config.userAdd(getApplicationContext(), uid, name, null);
                        Toast.makeText(getApplicationContext(), "用户登录成功!" + msg, Toast.LENGTH_SHORT).show();
                        String url = Config.ServerApi + "send_info&mac=" + Config.mac + "&uid=" + uid;
                        // show is false, so the outcome of send_info is silent; the request is
                        // already started when finish() runs next.
                        testPost(url, false);
                        finish(); //关闭自己
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onSuccess(t);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Toast.makeText(getApplicationContext(), "请求失败!!!", Toast.LENGTH_LONG).show();
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    /**
     * Hides the keyboard, checks that both fields are filled in, then posts username and password
     * as form parameters to the login endpoint. It reuses the tvHttp left by the last request,
     * which onCreate's testPost() always creates first.
     */
    public void login(View v) {
        // 隐藏软键盘
        InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        IBinder iBinder = getCurrentFocus().getWindowToken();
        imManager.hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS);
        // 非空判断
        if (cellPhoneEditText.getText().toString() == null || "".equals(cellPhoneEditText.getText().toString())) {
            Toast t = Toast.makeText(this, "手机号码或用户名不能为空", Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            return;
        }
        // 密码校验为空
        else if (passWordEditText.getText().toString() == null || "".equals(passWordEditText.getText().toString())) {
            Toast t = Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            return;
        }
        String url = Config.ServerApi + "login&mac=" + Config.mac + "&ctype=" + ctype + "&cid=" + cid;
        AjaxParams params = new AjaxParams();
        params.put("username", cellPhoneEditText.getText().toString());
        params.put("password", passWordEditText.getText().toString());
        tvHttp.post(url, params,
                new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        try {
                            JSONObject jsonObject = new JSONObject(t.toString());
                            int status = jsonObject.getInt("status");
                            // On failure the server puts its message in "data". On success "data"
                            // is an object, and its name key here is "userName", unlike "username"
                            // in the QR path.
                            if (status != 0) {
                                String msg = jsonObject.getString("data");
                                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                JSONObject jsonObj = jsonObject.getJSONObject("data");
                                String msg = jsonObject.getString("msg");
                                String uid = jsonObj.getString("uid");
                                String name = jsonObj.getString("userName");
                                //保存用户信息
                                Config.userAdd(getApplicationContext(), uid, name, passWordEditText.getText().toString());
                                Toast toast = Toast.makeText(getApplicationContext(), "用户登录成功!" + msg, Toast.LENGTH_SHORT);
                                toast.show();
                                String url = Config.ServerApi + "send_info&mac=" + Config.mac + "&uid=" + uid;
                                testPost(url, false);
                                finish(); //关闭自己
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        super.onSuccess(t);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        Toast.makeText(getApplicationContext(), "请求失败!!!", Toast.LENGTH_LONG).show();
                        super.onFailure(t, errorNo, strMsg);
                    }
                });

    }

    /**
     * Sends ctype and cid under the same keys this screen reads, then finishes so that Back does
     * not return to login.
     */
    public void register(View v) {
        Intent intentgui = new Intent(this, TvRegisterActivity.class);
        Bundle bundle = new Bundle();//创建Bundle对象  
        //存数据
        bundle.putString("title", ctype);
        bundle.putInt("cid", cid);//压入数据
        intentgui.putExtras(bundle);
        startActivity(intentgui);
        finish(); //关闭自己
    }

    /**
     * The dialog opens at once with an empty ImageView. A 600x600 password-recovery QR code
     * carrying the current token is generated off the UI thread and placed in the view once it is
     * written. Every call overwrites the same qr_forget.jpg file.
     */
    public void forget(View v) {
        ImageView imgView = new ImageView(this);
        final String filePath = getFileRoot(this) + File.separator + "qr_forget" + ".jpg";
        new AlertDialog.Builder(this).setTitle("使用手机扫描二维码找回密码").setView(imgView).setPositiveButton("关闭", null).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = QRCodeUtil.createQRImage(Config.RootUrl + "member.php?mod=getpasswd&action=forgetpasswd&token=" + token, 600, 600, null, filePath);
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgView.setImageBitmap(BitmapFactory.decodeFile(filePath));
                        }
                    });
                }
            }
        }).

                start();
    }

}
