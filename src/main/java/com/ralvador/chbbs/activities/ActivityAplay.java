/*
 * Collects a sign-up form for the event passed in the launching intent and posts it to the server.
 * A four-level address hierarchy of province, city, district and community is read from the
 * bundled address.db table common_district, where each row points to its parent through upid. When
 * the user profile arrives, it pre-fills name, phone and address and resolves the saved names to
 * ids so the lower pickers are ready. Picking a level clears every level below it. Submitting
 * validates the form, joins the address parts and hands the server's verdict back to the caller
 * through setResult.
 */
package com.ralvador.chbbs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.AssetsDatabaseManager;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.pointsclub.UserInfo;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import reco.frame.tv.http.AjaxParams;
import reco.frame.tv.view.TvButton;
import reco.frame.tv.view.TvImageView;

/**
 * Both server responses arrive through onHttpSuccess, which tells them apart by the "api" field of
 * the JSON body rather than by the request type string, since the profile request is sent with a
 * null type.
 */
public class ActivityAplay extends Activity implements HttpRequestInterface{
    
    /**
     * Event being applied for, taken from the "activityInfo" intent extra only when that extra is
     * an AppInfo; otherwise it stays null and the cover and title are left unset.
     */
    private AppInfo activityInfo = null;
    /**
     * Selected id at each address level, where 0 means nothing is chosen; the picker for the next
     * level refuses to open while its parent id is 0.
     */
    private int province_id = 0;
    private int city_id = 0;
    private int district_id = 0;
    private int community_id = 0;
    
    /**
     * Rows for each level as maps holding the "id" and "name" strings of common_district. Each
     * lower list is replaced whenever its parent changes, so it holds the children of the
     * currently chosen parent.
     */
    ArrayList<HashMap<String, String>> province = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> city = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> district = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> community = new ArrayList<HashMap<String, String>>();
    ArrayList<HashMap<String, String>> address = new ArrayList<HashMap<String, String>>();

    private TvImageView mCover;
    private TextView mTitle;
    
    private UserInfo mUserInfo = null;
    
    private TvButton mSubmitButton = null;
    private EditText mName = null;
    private EditText mAddrDetail = null;
    /**
     * Held as a TextView and filled only from the server profile, yet submission still requires it
     * to be non-blank.
     */
    private TextView mTel = null;
    private TextView mProvince = null;
    private TextView mCity = null;
    private TextView mDistrict = null;
    private TextView mCommunity = null;
    /**
     * Handle to the bundled address database, set by load_address; every getAddressData call
     * depends on it having been opened first.
     */
    SQLiteDatabase db;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(null != getIntent() && getIntent().getSerializableExtra("activityInfo") instanceof AppInfo)
            this.activityInfo = (AppInfo)getIntent().getSerializableExtra("activityInfo");
        
        setContentView(R.layout.ac_aplay_activity);
        
        initTopbar();
        initUI();
        
        // Order matters here: initUI must bind the views before the profile response writes into
        // them, and load_address must fill the province list before that response tries to match
        // the saved province name against it.
        load_address();
        getUserInfo();
    }
    
    /**
     * Dispatches on the "api" field: "user_info" fills the form and preloads the address lists,
     * while "applay_activity" closes the screen with the result. Any exception thrown while
     * parsing, such as a non-numeric "hb" or id, ends handling at the catch below with no further
     * changes to the form.
     */
    @Override
    public void onHttpSuccess(com.alibaba.fastjson.JSONObject obj, String type) {
        if(null != obj){
            try {
                String apiFlag = obj.getString("api");
                if (null == apiFlag)
                    return;
                
                if(apiFlag.equalsIgnoreCase("user_info")){
                    // Status 0 is the only value treated as success; for any other status the form
                    // keeps its placeholders.
                    int stat = obj.getIntValue("status");
                    if(stat == 0){
                        com.alibaba.fastjson.JSONObject jsonObjs = obj.getJSONObject("data");
                        String hb = jsonObjs.getString("hb");
                        mUserInfo = new UserInfo();
                        // hb is parsed as an int, so a missing or non-numeric value throws here
                        // and none of the profile is applied.
                        mUserInfo.setHB(Integer.parseInt(hb));
                        mUserInfo.setUserId(jsonObjs.getString("uid"));
                        mUserInfo.setUserName(jsonObjs.getString("username"));
                        mUserInfo.setEmail(jsonObjs.getString("email"));
                        mUserInfo.setIntegral(jsonObjs.getString("credits"));
                        mUserInfo.setPhone(jsonObjs.getString("userphone"));
                        mUserInfo.setProvince(jsonObjs.getString("resideprovince"));
                        mUserInfo.setCity(jsonObjs.getString("residecity"));
                        mUserInfo.setDistrict(jsonObjs.getString("residedist"));
                        mUserInfo.setCommunity(jsonObjs.getString("residecommunity"));
                        mUserInfo.setDetailAddr(jsonObjs.getString("residesuite"));
                        
                        // Each level is shown only when it is present, non-empty and not the
                        // literal text "null", so an unset field keeps the placeholder that submit
                        // validation checks for.
                        if(null != mUserInfo.getProvince() && !mUserInfo.getProvince().isEmpty() && !mUserInfo.getProvince().equalsIgnoreCase("null"))
                            mProvince.setText(mUserInfo.getProvince());
                        if(null != mUserInfo.getCity() && !mUserInfo.getCity().isEmpty() && !mUserInfo.getCity().equalsIgnoreCase("null"))
                            mCity.setText(mUserInfo.getCity());
                        if(null != mUserInfo.getDistrict() && !mUserInfo.getDistrict().isEmpty() && !mUserInfo.getDistrict().equalsIgnoreCase("null"))
                            mDistrict.setText(mUserInfo.getDistrict());
                        if(null != mUserInfo.getCommunity() && !mUserInfo.getCommunity().isEmpty() && !mUserInfo.getCommunity().equalsIgnoreCase("null"))
                            mCommunity.setText(mUserInfo.getCommunity());
                        // Unlike the levels above, an empty detail address passes this check,
                        // which simply leaves the editor blank.
                        if(null != mUserInfo.getDetailAddr() && !mUserInfo.getDetailAddr().equalsIgnoreCase("null"))
                            mAddrDetail.setText(mUserInfo.getDetailAddr());
                        
                        // Name and phone are written without the "null" filtering applied to the
                        // address fields.
                        mName.setText(mUserInfo.getUserName());
                        mTel.setText(mUserInfo.getPhone());
                        
                        // Resolve the ids of the user's saved address to preload the lower levels
                        boolean isbreak = false;
                        
                        // Matching uses exact, case-sensitive name equality. The id is read with
                        // item.get("id") before walking the keys because HashMap key order is
                        // unspecified, and a map that yields "name" before "id" would otherwise
                        // break out with no id. For example, with a row {id=11, name=X} and saved
                        // province X, province_id becomes 11 and city becomes the rows whose upid
                        // is 11.
                        if(province != null){
                            for(HashMap<String, String> item : province){
                                Set<String> itemKeySet = item.keySet();
                                
                                String id = item.get("id");
                                for(String key : itemKeySet){
                                    if(key.equals("id"))
                                        id = item.get(key);
                                    else if(key.equals("name")){
                                        String pname = item.get(key);
                                        if(null != pname && pname.equals(mUserInfo.getProvince())){
                                            isbreak = true;
                                            break;
                                        }
                                    }
                                }
                                
                                // If no province matches, city keeps its current contents, which
                                // are empty after onCreate, so the city and district blocks below
                                // are skipped.
                                if(isbreak){
                                    if(id != null){
                                        province_id = Integer.parseInt(id);
                                        city = getAddressData(Integer.parseInt(id));
                                    }
                                    break;
                                }
                            }
                        }
                        
                        // Same name-to-id resolution one level down. When the matched city has
                        // districts, both the district and community rows are shown; when it has
                        // none, they are hidden, which also exempts them from submit validation.
                        if(city != null && city.size() > 0){
                            isbreak = false;
                            for(HashMap<String, String> item : city){
                                Set<String> itemKeySet = item.keySet();
                                
                                String id = item.get("id");
                                for(String key : itemKeySet){
                                    if(key.equals("id"))
                                        id = item.get(key);
                                    else if(key.equals("name")){
                                        String cityname = item.get(key);
                                        if(null != cityname && cityname.equals(mUserInfo.getCity())){
                                            isbreak = true;
                                            break;
                                        }
                                    }
                                }
                                
                                if(isbreak){
                                    if(id != null){
                                        city_id = Integer.parseInt(id);
                                        district = getAddressData(Integer.parseInt(id));
                                        if(null != district && district.size() > 0){
                                            findViewById(R.id.tb_district).setVisibility(View.VISIBLE);
                                            findViewById(R.id.tb_community).setVisibility(View.VISIBLE);
                                        }else{
                                            findViewById(R.id.tb_district).setVisibility(View.GONE);
                                            findViewById(R.id.tb_community).setVisibility(View.GONE);
                                        }
                                    }
                                    break;
                                }
                            }
                            
                            // No city matched, so visibility follows the district list already
                            // held; on the first profile load that is the empty initial list,
                            // which hides both rows.
                            if(!isbreak){
                                if(null != district && district.size() > 0){
                                    findViewById(R.id.tb_district).setVisibility(View.VISIBLE);
                                    findViewById(R.id.tb_community).setVisibility(View.VISIBLE);
                                }else{
                                    findViewById(R.id.tb_district).setVisibility(View.GONE);
                                    findViewById(R.id.tb_community).setVisibility(View.GONE);
                                }
                            }
                        }
                        
                        // Resolves the saved district the same way and shows the community row
                        // only if that district has children.
                        if(district != null && district.size() > 0){
                            isbreak = false;
                            for(HashMap<String, String> item : district){
                                Set<String> itemKeySet = item.keySet();
                                
                                String id = item.get("id");
                                for(String key : itemKeySet){
                                    if(key.equals("id"))
                                        id = item.get(key);
                                        else if(key.equals("name")){
                                            String districtname = item.get(key);
                                            if(null != districtname && districtname.equals(mUserInfo.getDistrict())){
                                                isbreak = true;
                                                break;
                                            }
                                        }
                                }
                                
                                if(isbreak){
                                    if(id != null){
                                        district_id = Integer.parseInt(id);
                                        community = getAddressData(Integer.parseInt(id));
                                        if(null != community && community.size() > 0){
                                            findViewById(R.id.tb_community).setVisibility(View.VISIBLE);
                                        }else{
                                            findViewById(R.id.tb_community).setVisibility(View.GONE);
                                        }
                                    }
                                    break;
                                }
                            }
                            
                            // Without a district match, the community row follows the community
                            // list already held.
                            if(!isbreak){
                                if(null != community && community.size() > 0){
                                    findViewById(R.id.tb_community).setVisibility(View.VISIBLE);
                                }else{
                                    findViewById(R.id.tb_community).setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    
                }
                else if(apiFlag.equalsIgnoreCase("applay_activity")){
                    // The "data" field is passed back as the message for the caller and is
                    // attached only when it is non-empty.
                    String msg = obj.getString("data");
              
                    Intent resultIntent = new Intent();
                    int stat = obj.getIntValue("status");
                    // Any non-zero status is reported under the "aplay" extra as a failed
                    // application.
                    if(stat != 0){
                        resultIntent.putExtra("aplay", false);
                    }else{
                        resultIntent.putExtra("aplay", true);
                    }
                    
                    if(msg != null && !msg.isEmpty())
                        resultIntent.putExtra("result", msg);
                    
                    // RESULT_OK is set for both outcomes, so the caller must read "aplay" to tell
                    // success from rejection.
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onHttpFailed(String strMsg, String type) {
        
    }
    
    private void loadProvinceInfo(){
        String url = Config.ServerApi + "district&upid=0";
        HttpRequestCtrl.httpRequest(this, url, this, "province");
    }
    
    private void loadCityInfo(int provinceId){
        String url = Config.ServerApi + "district&upid=" + provinceId;
        HttpRequestCtrl.httpRequest(this, url, this, "city");
    }
    
    private void loadDistrictInfo(int cityId){
        String url = Config.ServerApi + "district&upid=" + cityId;
        HttpRequestCtrl.httpRequest(this, url, this, "district");
    }
    
    private void loadCommunityInfo(int districtId){
        String url = Config.ServerApi + "district&upid=" + districtId;
        HttpRequestCtrl.httpRequest(this, url, this, "community");
    }
    
    /**
     * Sets the title of the shared top bar and hides its secondary label.
     */
    private void initTopbar(){
        TextView tvMain = (TextView) findViewById(R.id.tv_main);
        tvMain.setText(R.string.aplay_activity);
        tvMain.setTextColor(getResources().getColor(R.color.gray_33));
        findViewById(R.id.tv_second).setVisibility(View.GONE);
    }
    
    /**
     * Requests the profile; the reply is recognised in onHttpSuccess by its "api" value
     * "user_info", not by the null type passed here.
     */
    public void getUserInfo(){
        String url = Config.ServerApi + "user_info";
        HttpRequestCtrl.httpRequest(this, url, this, null);
    }

    
    /**
     * Binds the form views, which must happen before any response handler touches them. The cover
     * image and title come from activityInfo only when it is present.
     */
    private void initUI(){
        mSubmitButton = (TvButton)findViewById(R.id.submit_aplay);
        mSubmitButton.setBoarder(XConstants.NORMAL_BORDER);
        
        mCover = (TvImageView)findViewById(R.id.cover);
        mTitle = (TextView)findViewById(R.id.title);
        
        mName = (EditText)findViewById(R.id.name_editor);
        mAddrDetail = (EditText)findViewById(R.id.addr_editor);
        mTel = (TextView)findViewById(R.id.tel_content);
        
        mProvince = (TextView)findViewById(R.id.province);
        mCity = (TextView)findViewById(R.id.city);
        mDistrict = (TextView)findViewById(R.id.district);
        mCommunity = (TextView)findViewById(R.id.community);
        
        if(null != activityInfo){
            mCover.configImageUrl(activityInfo.getImageUrl());
            mTitle.setText(activityInfo.getTitle());
        }
    }
    
    /**
     * Click handler for the screen's buttons, keyed by the clicked view's id. Each picker builds
     * its dialog items from the names of the matching list in list order, so the tapped index also
     * indexes that list when the id is read.
     */
    public void onButton(View v){
        switch (v.getId()) {
        case R.id.tb_province:
            
            // An empty province list opens a dialog with no choices.
            String[] array = new String[province.size()];
            for(int i = 0; i < province.size();i++){
                array[i] = province.get(i).get("name");
            }
            
            final String[] items = array;
            new AlertDialog.Builder(ActivityAplay.this)
            .setTitle(getString(R.string.province))
            .setItems(items, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog,int item){
                    mProvince.setText(items[item]);
                    // The tapped index addresses both items and province because items was built
                    // from province in the same order. For example, the third entry reads
                    // province.get(2), and its "id" string becomes province_id.
                    province_id = Integer.parseInt(province.get(item).get("id"));
                    
                    // Lower levels are reset to id 0 and their placeholder labels, so their
                    // pickers stay closed until the levels are chosen again and submit validation
                    // flags them as unselected.
                    city_id = 0;
                    mCity.setText(R.string.city);
                    city.clear();
                    
                    district_id = 0;
                    mDistrict.setText(R.string.district);
                    district.clear();
                    
                    community_id = 0;
                    community.clear();
                    mCommunity.setText(R.string.community);
                    // Only the city list is reloaded here; district and community stay empty until
                    // their parents are picked, and row visibility is left unchanged.
                    city = getAddressData(province_id);
                }
            })
            .setNegativeButton(getString(R.string.cancel), null)
            .show();
            
            break;
        case R.id.tb_city:
            
            // The city picker opens only once a province id is known, whether it was picked or
            // resolved from the profile.
            if(province_id != 0){
                String[] array_c = new String[city.size()];
                for(int i = 0; i < city.size();i++){
                    array_c[i] = city.get(i).get("name");
                }
                
                final String[] items_c = array_c;
                new AlertDialog.Builder(ActivityAplay.this)
                .setTitle(getString(R.string.city))
                .setItems(items_c, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int item){
                        mCity.setText(items_c[item]);
                        city_id = Integer.parseInt(city.get(item).get("id"));
                        
                        district_id = 0;
                        mDistrict.setText(R.string.district);
                        district.clear();
                        
                        community.clear();
                        community_id = 0;
                        mCommunity.setText(R.string.community);
                        // A city with no districts hides both lower rows; hidden rows are skipped
                        // by submit validation and add an empty string to the address.
                        district = getAddressData(city_id);
                        
                        if(null != district && district.size() > 0){
                            findViewById(R.id.tb_district).setVisibility(View.VISIBLE);
                            findViewById(R.id.tb_community).setVisibility(View.VISIBLE);
                        }
                        else{
                            findViewById(R.id.tb_district).setVisibility(View.GONE);
                            findViewById(R.id.tb_community).setVisibility(View.GONE);
                        }
                        
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
            }
            
            break;
        case R.id.tb_district:
            
            // Requires a chosen city.
            if(city_id != 0){
                String[] array_d = new String[district.size()];
                for(int i = 0; i < district.size();i++){
                    array_d[i] = district.get(i).get("name");
                }
                final String[] items_d = array_d;
                new AlertDialog.Builder(ActivityAplay.this)
                .setTitle(getString(R.string.district))
                .setItems(items_d, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int item){
                        mDistrict.setText(items_d[item]);
                        district_id = Integer.parseInt(district.get(item).get("id"));
                        community.clear();
                        community_id = 0;
                        mCommunity.setText(R.string.community);
                        // The community row is hidden when the chosen district has no children.
                        community = getAddressData(district_id);
                        if(null != community && community.size() > 0){
                            findViewById(R.id.tb_community).setVisibility(View.VISIBLE);
                        }
                        else{
                            findViewById(R.id.tb_community).setVisibility(View.GONE);
                        }
                        
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
            }
            
            break;
        case R.id.tb_community:
            // Requires a chosen district; community is the deepest level, so choosing it resets
            // nothing.
            if(district_id != 0){
                String[] array_co = new String[community.size()];
                for(int i = 0; i < community.size();i++){
                    array_co[i] = community.get(i).get("name");
                }
                final String[] items_co = array_co;
                new AlertDialog.Builder(ActivityAplay.this)
                .setTitle(getString(R.string.community))
                .setItems(items_co, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int item){
                        mCommunity.setText(items_co[item]); 
                        community_id = Integer.parseInt(community.get(item).get("id"));
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
            }
            break;
        case R.id.submit_aplay:
            
            // Validation runs top-down and stops at the first failing field, showing a centred
            // toast for it.
            String nameString = mName.getText().toString();
            if(null == nameString || nameString.trim() == null || nameString.trim().isEmpty()){
                Toast toast = Toast.makeText(ActivityAplay.this, R.string.name_cannot_be_null, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            
            String phoneString = mTel.getText().toString();
            if(null == phoneString || phoneString.trim() == null || phoneString.trim().isEmpty()){
                Toast toast = Toast.makeText(ActivityAplay.this, R.string.phone_cannot_be_null, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }	
		
            // The address labels hold their placeholder string until a value is chosen, so text
            // equal to R.string.province means no province was picked.
            String provinceString = mProvince.getText().toString();
            if(null == provinceString || provinceString.trim() == null || getString(R.string.province).equals(provinceString)){
                Toast toast = Toast.makeText(ActivityAplay.this, R.string.province_cannot_be_null, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            
            String cityString = mCity.getText().toString();
            if(null == cityString || cityString.trim() == null || getString(R.string.city).equals(cityString)){
                Toast toast = Toast.makeText(ActivityAplay.this, R.string.city_cannot_be_null, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            
            // District and community are checked only while their rows are visible; a hidden row
            // leaves its part as an empty string.
            String districtString = "";
            if(findViewById(R.id.tb_district).getVisibility() == View.VISIBLE){
                districtString = mDistrict.getText().toString();
                if(null == districtString || getString(R.string.district).equals(districtString)){
                    Toast toast = Toast.makeText(ActivityAplay.this, R.string.district_cannot_be_null, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
            }
            
            String communityStr = "";
            if(findViewById(R.id.tb_community).getVisibility() == View.VISIBLE){
                communityStr = mCommunity.getText().toString();
                if(null == communityStr || getString(R.string.community).equals(communityStr)){
                    Toast toast = Toast.makeText(ActivityAplay.this, R.string.community_cannot_be_null, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
            }
            
            String detailAddrString = mAddrDetail.getText().toString();
            if(null == detailAddrString || detailAddrString.trim() == null || detailAddrString.trim().isEmpty()){
                Toast toast = Toast.makeText(ActivityAplay.this, R.string.addr_cannot_be_null, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            
            // The event id and the mac value from Config go into the query string, while the form
            // values go in the POST body.
            String url = Config.ServerApi + "applay_activity&tid=" + activityInfo.getId() + "&mac=" + Config.mac;
            
            AjaxParams params = new AjaxParams();
            params.put("username", URLEncoder.encode(nameString.trim()));
            params.put("userphone", URLEncoder.encode(phoneString.trim()));
            // The address is the plain concatenation of the parts with no separators. For example,
            // province P, city C, hidden district and community rows, and detail "  5  " give
            // "PC5". Each value is encoded with the single-argument URLEncoder.encode before it is
            // put into the params.
            String addressStr = "";
            addressStr += provinceString;
            addressStr += cityString;
            addressStr += districtString;
            addressStr += communityStr;
            addressStr += detailAddrString.trim();
            params.put("address", URLEncoder.encode(addressStr));
            
            // The reply is handled in onHttpSuccess under the "applay_activity" api value, which
            // closes the screen.
            HttpRequestCtrl.httpPost(this, url, this, params, "applay_activity");
            
            
            
            break;
        // Back button in the top bar.
        case R.id.layout_topbar_left:
            finish();
            break;

        default:
            break;
        }
    }
    
    /**
     * Returns the children of upid from common_district, sorted by id and capped at 50 rows by the
     * query limit, each as a map of its "id" and "name" columns read as strings. With no matching
     * rows it returns an empty list rather than null; for example, getAddressData(0) yields the
     * top-level provinces.
     */
    public ArrayList<HashMap<String, String>> getAddressData(int upid){
        ArrayList<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();
        Cursor c = db.query("common_district", null, "upid="+upid, null, null, null, "id ASC", "50");
        while (c.moveToNext()) {
            HashMap<String, String> item = new HashMap<String, String>();
            String id = c.getString(c.getColumnIndex("id"));
            String name = c.getString(c.getColumnIndex("name"));
            item.put("id", id);
            item.put("name", name);
            res.add(item);
        }
        return res;
    }
    
    /**
     * Opens address.db through AssetsDatabaseManager, initialised with the application context,
     * then loads the provinces. It must run before any other getAddressData call because db is
     * null until then.
     */
    public void load_address() {
        AssetsDatabaseManager.initManager(getApplication());
        AssetsDatabaseManager mg = AssetsDatabaseManager.getManager();
        db = mg.getDatabase("address.db");
        province = getAddressData(0);
    }
    
    /**
     * Ends the Umeng analytics page session before the activity pauses.
     */
    @Override 
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();

    }

    /**
     * Restarts the Umeng analytics page session when the activity resumes.
     */
    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }
}
