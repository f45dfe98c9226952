/*
 * Runs the settings menu screen: each item opens another screen, and logout ends the session and
 * returns to the caller. On creation it asks the server for the latest version. When that reply
 * reports a version newer than the installed one, an update marker is shown and the version, link
 * and message are kept. Those values are passed to the about screen, so they stay null until such
 * a reply has arrived.
 */
package com.ralvador.chbbs.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.login.LoginActivity;
import com.ralvador.chbbs.pointsclub.OrderListActivity;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.utils.Utils;

import org.evilbinary.tv.widget.BorderView;

import reco.frame.tv.util.SessionConstant;
import reco.frame.tv.view.TvButton;

public class SettingActivity extends Activity implements HttpRequestInterface{
    private TvButton mTvButton = null;
    /**
     * Set only when the version reply reports a newer version; null otherwise.
     */
    private String mVersion;
    private String mVersionUrl;
    private String mMessage;
    private FrameLayout mBtnAccount = null;
    private FrameLayout mBtnMessage = null;
    private FrameLayout mBtnFavorite = null;
    private FrameLayout mBtnAbout = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_setting);
        initTopbar();
        mTvButton = (TvButton) this.findViewById(R.id.logout);
        mBtnAccount = (FrameLayout) findViewById(R.id.item_account);
        mBtnMessage = (FrameLayout) findViewById(R.id.item_msg);
        mBtnFavorite = (FrameLayout) findViewById(R.id.item_favourite);
        mBtnAbout = (FrameLayout) findViewById(R.id.item_about);
        // Draws the index_focus background around whichever child of the list container has focus,
        // using a margin from XConstants.
        BorderView borderView = new BorderView(this);
        borderView.setBackgroundResource(R.drawable.index_focus);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float margin = XConstants.getNoBlankSrcBorderMargin(this);
        borderView.getEffect().setMargin((int)margin);
        ViewGroup view = (ViewGroup) findViewById(R.id.list);
         
        borderView.attachTo(view);  
        mTvButton.setBoarder(XConstants.NORMAL_BORDER);
        
        // The version check starts at once, so the update marker can appear while the menu is
        // already usable.
        String version_url = Config.ServerApi + "get_version";
        HttpRequestCtrl.httpRequest(this, version_url, this, "get_version");

    }

    /**
     * The logout request is sent, but the local user and session are cleared and the screen closes
     * without waiting for its reply. The caller gets RESULT_OK with login=false.
     */
    private void logOut() {
        String url = Config.ServerApi + "logout";
        HttpRequestCtrl.httpRequest(this, url, this, "logout");
        Config.userAdd(getApplicationContext(), null, null, null);
        Intent result = new Intent();
        result.putExtra("login", false);
        this.setResult(RESULT_OK, result);
        SessionConstant.clearSessionID(this);
        finish();
    }

    public void onButton(View view){
        Intent intent = null;
        switch(view.getId()){
            case R.id.item_account:
                intent = new Intent(this, AccountActivity.class);
                startActivity(intent);
                break;
            case R.id.item_msg:
                intent = new Intent(this, MessageActivity.class);
                startActivity(intent);
                break;
            case R.id.item_favourite:
                intent = new Intent(this, FavoriteActivity.class);
                startActivity(intent);
                break;
            case R.id.item_about:
                intent = new Intent(this, AboutUsActivity.class);
                // These extras are null unless a newer version was reported before the user opened
                // this item.
                intent.putExtra("VERSION", mVersion);
                intent.putExtra("URL", mVersionUrl);
                intent.putExtra("HINT", mMessage);
                startActivity(intent);
                break;
            case R.id.logout:
                logOut();
                break;
            case R.id.layout_topbar_left:
                finish();
                break;
            case R.id.mall_order:
                // A missing user id or the literal string "null" both count as logged out, and the
                // login screen opens with title "mall" and cid 1. Otherwise the mall order list
                // opens.
                String uid = Config.getUserId(getApplicationContext());
                if(uid == null || uid.equals("null")){
                    Intent loginIntent = new Intent();
                    loginIntent.setClass(this, LoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "mall");
                    bundle.putInt("cid", 1);
                    loginIntent.putExtras(bundle);
                    startActivityForResult(loginIntent, 0);
                    return;
                }
                
                Intent orderIntent = new Intent();
                orderIntent.setClass(this, OrderListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("tid", 1);
                bundle.putInt("kind", Config.KIND_MALL_ORDER);
                orderIntent.putExtras(bundle);
                startActivityForResult(orderIntent, 0);
                break;
            default:
                break;
        }
    }
    private void initTopbar() {
        TextView tv = (TextView) this.findViewById(R.id.tv_main);
        tv.setText(R.string.my_settings);
        findViewById(R.id.tv_second).setVisibility(View.GONE);
    }
    
    /**
     * Only a reply whose api field is "get_version" is handled, and logout replies are never
     * handled, as the comment below explains. Any exception, such as missing data fields or the
     * package lookup failing, is swallowed and leaves the marker as it was.
     */
    @Override
    public void onHttpSuccess(JSONObject obj, String type) {
        try{
            int status = obj.getIntValue("status");
            String api = obj.getString("api");
            //退出时不管退出有没有成功，都不会影响使用名字和密码的
            if((type == null || !type.equals("logout")) && api != null && !api.isEmpty() && api.equals("get_version")){
                JSONObject jsonObjs = obj.getJSONObject("data");
                String version = jsonObjs.getString("version");
                String url = jsonObjs.getString("url");
                String title = jsonObjs.getString("title");
                String message = jsonObjs.getString("message");
                PackageManager manager = this.getPackageManager();  
                PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                // The marker needs both a version string that differs from the installed
                // versionName and a true result from Utils.compareVersionCode called with the
                // installed name first.
                boolean hasNew = Utils.compareVersionCode(info.versionName, version);
                if((!version.equals(info.versionName)) && hasNew){
                    //设置显示红色标记
                    findViewById(R.id.iv_update).setVisibility(View.VISIBLE);
                    //设置升级数据
                    mVersion = version;
                    mVersionUrl = url;
                    mMessage = message;
                }else{
                    // Hiding the marker here does not clear values kept from an earlier reply.
                    findViewById(R.id.iv_update).setVisibility(View.GONE);    
                }
            }
        }catch(Exception e){
        }
    }
    @Override
    public void onHttpFailed(String strMsg, String type) {
        Log.v("ZY", "type " + type + " failed");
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
