/*
 * Confirms a mall order for the item whose gid comes from the intent extras. onCreate shows the
 * user's avatar and name, then getdata() requests mall_info for the prices and mall_get_address
 * for the address list. getdata() routes each response by the "api" field the server sends back,
 * so one callback serves mall_info, mall_get_address and mall_add_order, whatever order they
 * arrive in. submit() finds the checked address row and requests mall_add_order; on success the
 * order list opens and this screen closes. Adding an address goes through startActivityForResult,
 * and onActivityResult then reloads the list.
 */
package com.ralvador.chbbs.sample;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.adapter.AddressAdapter;
import com.ralvador.chbbs.entity.Config;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.http.AjaxParams;
import reco.frame.tv.view.TvImageView;

public class TvOrderActivity extends TvCommonActivity implements AdapterView.OnItemClickListener {
    private String TAG = "TvOrderActivity";
    private TvHttp tvHttp;
    private EditText cellPhoneEditText = null;
    private EditText passWordEditText = null;
    private ListView addresslistView;
    /**
     * Each row map holds "address", the display text, and "id", the value sent as txt_addr. The
     * same list object is given to the adapter, refilled by mall_get_address responses, and
     * indexed by adapter position in submit().
     */
    private ArrayList<HashMap<String, String>> addresslistItem;
    private AddressAdapter addressAdapter;
    private String token;

    private String title = "";
    private int gid = 0;
    /**
     * Set from the top-level "vip" field of the mall_info response; only the value 1 makes the
     * total use vipcredit.
     */
    private int vip = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //取出bundle  
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            //读出数据  
            gid = bundle.getInt("gid");
            title = bundle.getString("title");
        }
        setContentView(R.layout.activity_tvorder);

        /*******1、用户头像显示*******************/
        String uid = Config.getUserId(getApplicationContext());
        // A stored literal "null" string counts as not logged in, so the header keeps its layout
        // defaults.
        if (uid != null && !uid.equals("null")) {
            TvImageView header_headlogo = (TvImageView) findViewById(R.id.header_headlogo);
            if (header_headlogo != null) {
                header_headlogo.configImageUrl(Config.RootUrl + "uc_server/avatar.php?uid=" + uid + "&size=big");
            }
        }
        /*******2、用户账户显示*******************/
        String username = Config.getUserName(getApplicationContext());
        if (username != null && !username.equals("null")) {
            TextView header_username = (TextView) findViewById(R.id.header_username);
            if (header_username != null) {
                header_username.setText(username);
            }
        }
        /******* 3、地址显示******************/
        addresslistItem = new ArrayList<HashMap<String, String>>();
        addresslistView = (ListView) findViewById(R.id.lv_address);
        addressAdapter = new AddressAdapter(this, addresslistItem);
        addresslistView.setAdapter(addressAdapter);
        addresslistView.setOnItemClickListener(this);
        // Both requests are started without waiting for each other, and their responses are told
        // apart by the api field rather than by call order.
        String url = Config.ServerApi + "mall_info&gid=" + gid + "&uid=" + Config.getUserId(getApplicationContext()) + "&mac=" + Config.mac;
        getdata(url);

        url = Config.ServerApi + "mall_get_address&gid=" + gid + "&uid=" + Config.getUserId(getApplicationContext()) + "&mac=" + Config.mac;
        getdata(url);
    }

    /**
     * Every return, including a cancel, reloads the addresses, because requestCode and resultCode
     * are not checked.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 地址页返回后刷新地址列表
        String url = Config.ServerApi + "mall_get_address&gid=" + gid + "&uid=" + Config.getUserId(getApplicationContext()) + "&mac=" + Config.mac;
        getdata(url);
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
     * Issues a GET and handles the reply by its "api" value. Responses with any other api value
     * are ignored, and a missing field or a body that is not JSON ends in a printed JSONException.
     */
    public void getdata(String url) {
        tvHttp = new TvHttp(getApplicationContext());
        tvHttp.get(url,
                new AjaxCallBack<Object>() {
                    @Override
                    public void onSuccess(Object t) {
                        try {
                            JSONObject jsonObject = new JSONObject(t.toString());
                            String api = jsonObject.getString("api");
                            if (api.equals("mall_add_order")) {
                                int status = jsonObject.getInt("status");
                                // A nonzero status shows the server's "data" text. Status 0 opens
                                // TvPostActivity with tid 1, kind KIND_MALL_ORDER and the
                                // order-list title, then closes this screen.
                                if (status != 0) {
                                    String msg = jsonObject.getString("data");
                                    if (msg == null) {
                                        msg = "";
                                    }
                                    Toast t1 = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                                    t1.show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "下单成功！", Toast.LENGTH_LONG).show();
                                    Intent toNextIntent = new Intent();
                                    toNextIntent.setClass(TvOrderActivity.this, TvPostActivity.class);
                                    Bundle bundle = new Bundle();//创建Bundle对象  
                                    //存数据
                                    bundle.putInt("tid", 1);
                                    bundle.putInt("kind", Config.KIND_MALL_ORDER);
                                    bundle.putString("title", "订单列表");
                                    toNextIntent.putExtras(bundle);
                                    startActivity(toNextIntent);
                                    finish(); //关闭自己
                                }
                            } else if (api.equals("mall_info")) {
                                JSONObject jsonObj = jsonObject.getJSONObject("data");
                                // vip is read from the top level, while the prices are read from
                                // the nested "data" object. Each price is written to two views.
                                vip = jsonObject.getInt("vip");
                                TextView bt_order = (TextView) findViewById(R.id.tv_item_2_3);//积分
                                bt_order.setText(jsonObj.getString("credit"));
                                bt_order = (TextView) findViewById(R.id.tv_item_2_4);//积分
                                bt_order.setText(jsonObj.getString("credit"));
                                //vip
                                bt_order = (TextView) findViewById(R.id.tv_item_3_3);//积分
                                bt_order.setText(jsonObj.getString("vipcredit"));
                                bt_order = (TextView) findViewById(R.id.tv_item_3_4);//积分
                                bt_order.setText(jsonObj.getString("vipcredit"));

                                //hb
                                bt_order = (TextView) findViewById(R.id.tv_item_4_1);
                                bt_order.setText("您当前有：" + jsonObj.getString("hb") + "虹币");
                                // 应付总额，vip 按 vipcredit 计
                                bt_order = (TextView) findViewById(R.id.tv_item_4_2);
                                // Example: with credit "100", vipcredit "80" and vip 1, the total
                                // line shows 80; with vip 0 it shows 100.
                                if (vip == 1) {
                                    bt_order.setText("应付总额：" + jsonObj.getString("vipcredit") + "虹币");
                                } else {
                                    bt_order.setText("应付总额：" + jsonObj.getString("credit") + "虹币");
                                }

                            } else if (api.equals("mall_get_address")) {
                                JSONArray jsonObjs_ = jsonObject.getJSONArray("data");
                                // Clearing first means the reload after onActivityResult replaces
                                // the rows instead of appending duplicates.
                                addresslistItem.clear();
                                for (int i = 0; i < jsonObjs_.length(); i++) {
                                    JSONObject jsonObj;

                                    try {
                                        // opt returns null for a missing element, and casting a
                                        // non-object element throws. Either case stops the loop,
                                        // keeping the rows built so far.
                                        jsonObj = (JSONObject) jsonObjs_.opt(i);
                                        if (jsonObj == null)
                                            break;
                                    } catch (Exception e) {
                                        System.out.println("Jsons parse error !");
                                        e.printStackTrace();
                                        break;
                                    }
                                    String name = jsonObj.getString("realname");
                                    String phone = jsonObj.getString("tel");
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    // Example: address "A St", realname "Li" and tel "123" become
                                    // "A St(Li:123)".
                                    map.put("address", jsonObj.getString("address") + "(" + name + ":" + phone + ")");
                                    map.put("id", jsonObj.getString("id"));
                                    addresslistItem.add(map);

                                }
                                addressAdapter.ResetData(addresslistItem);
                                addressAdapter.notifyDataSetChanged();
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

    //测试post方法
    private void post_params(String url, AjaxParams params) {
        TvHttp http = new TvHttp(this);
        http.post(url, params, new AjaxCallBack<Object>() {

            @Override
            public void onSuccess(Object t) {
                try {
                    JSONObject jsonObject = new JSONObject(t.toString());
                    // The value is discarded, but a missing "api" field throws here and skips the
                    // status handling.
                    jsonObject.getString("api");
                    int status = jsonObject.getInt("status");
                    if (status != 0) {
                        String msg = jsonObject.getString("data");
                        if (msg == null) {
                            msg = "";
                        }
                        Toast t1 = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                        t1.show();
                    } else {
                        Toast.makeText(getApplicationContext(), "下单成功！", Toast.LENGTH_LONG).show();
                        Intent toNextIntent = new Intent();
                        toNextIntent.setClass(TvOrderActivity.this, TvPostActivity.class);
                        Bundle bundle = new Bundle();//创建Bundle对象  
                        //存数据
                        bundle.putInt("tid", 1);
                        bundle.putInt("kind", Config.KIND_MALL_ORDER);
                        bundle.putString("title", "订单列表");
                        toNextIntent.putExtras(bundle);
                        startActivity(toNextIntent);
                        finish(); //关闭自己
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onSuccess(t);
            }

        });
    }

    public void login_activity(View v) {
    }

    public void return_index(View v) {
        finish();
    }

    /**
     * Only the row views currently attached to the list are scanned, and child i stands for
     * adapter position first + i. For example, with first visible position 3, a checked child at
     * index 1 selects addresslistItem.get(4). If several rows are checked, the last one wins.
     */
    public void submit(View v) {
        String address_id = "";
        if (addresslistView != null) {
            int first = addresslistView.getFirstVisiblePosition();
            // The second bound keeps first + i inside addresslistItem when the list has more
            // children than data rows.
            for (int i = 0; i < addresslistView.getCount() && first + i < addresslistItem.size(); i++) {
                View child = addresslistView.getChildAt(i);
                if (child != null) {
                    RadioButton rdoBtn = (RadioButton) child
                            .findViewById(R.id.radio_btn);
                    if (rdoBtn != null) {
                        if (rdoBtn.isChecked()) {
                            TextView t = (TextView) child.findViewById(R.id.textName);
                            Log.i(TAG, t.getText().toString());
                            address_id = addresslistItem.get(first + i).get("id");
                        }
                    }
                }
            }
        }

        // The id stays empty when no attached row is checked or the list is empty.
        if (address_id == null || address_id.equals("")) {
            Toast t = Toast.makeText(TvOrderActivity.this, "请选择地址", Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            return;
        }

        //提交订单
        /**********mall_add_order******************/
        String url = Config.ServerApi + "mall_add_order&gid=" + gid + "&txt_addr=" + address_id + "&uid=" + Config.getUserId(getApplicationContext()) + "&mac=" + Config.mac;
        getdata(url);
    }

    /**********增加地址******************/
    public void add_address(View v) {

        Intent toNextIntent = new Intent();
        toNextIntent.setClass(this, TvOrderAddressActivity.class);
        Bundle bundle = new Bundle();//创建Bundle对象  
        //存数据
        bundle.putString("title", "增加地址");
        toNextIntent.putExtras(bundle);
        // Request code 0 is not inspected; onActivityResult reloads the addresses on any return.
        TvOrderActivity.this.startActivityForResult(toNextIntent, 0);
    }

    /**
     * Marks the first attached row as selected by checking its radio button and giving it the
     * highlighted background, the same pair of changes onItemClick applies.
     */
    public void update_address_focus() {
        if (addresslistView.getCount() > 0) {
            View son = addresslistView.getChildAt(0);
            RadioButton rdoBtn = (RadioButton) son.findViewById(R.id.radio_btn);
            rdoBtn.setChecked(true);
            LinearLayout layout = (LinearLayout) son.findViewById(R.id.search_user_list_item);
            layout.setBackgroundResource(R.drawable.buttonshap_c_address);
        }
    }

    /**
     * Makes the rows behave like a radio group. The attached row whose position (first visible
     * position + i) matches the clicked one is checked and highlighted, and every other attached
     * row is unchecked and given the white background.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "click=" + position);
        for (int i = 0; i < addresslistView.getCount(); i++) {
            View child = addresslistView.getChildAt(i);
            if (child != null) {
                if (addresslistView.getFirstVisiblePosition() + i == position) {

                    RadioButton rdoBtn = (RadioButton) child
                            .findViewById(R.id.radio_btn);
                    rdoBtn.setChecked(true);
                    LinearLayout layout = (LinearLayout) child.findViewById(R.id.search_user_list_item);
                    layout.setBackgroundResource(R.drawable.buttonshap_c_address);
                } else {
                    RadioButton rdoBtn = (RadioButton) child
                            .findViewById(R.id.radio_btn);
                    rdoBtn.setChecked(false);
                    LinearLayout layout = (LinearLayout) child.findViewById(R.id.search_user_list_item);
                    layout.setBackgroundResource(R.drawable.buttonshap_c_white);
                }

            }
        }
    }


}
