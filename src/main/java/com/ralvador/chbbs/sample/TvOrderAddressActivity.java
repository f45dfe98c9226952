/*
 * Runs an address form on a TV screen. It has a cascading province, city, district and community
 * picker fed by the server's district API, a submit that posts a new address, and two slots for
 * saved addresses, each with a delete button. onCreate sends three GET requests through getdata,
 * and each response is routed by its "api" field into the shared lists or the form fields. Picking
 * an entry in a dialog stores its id and requests the next level down, so a lower dialog only
 * opens once the level above has been chosen. Adding or deleting an address ends with a fresh
 * mall_get_address request, which rebuilds the list and redraws the slots through updateAddress.
 */
package com.ralvador.chbbs.sample;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.Config;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.http.AjaxParams;
import reco.frame.tv.view.TvButton;
import reco.frame.tv.view.TvImageView;
import reco.frame.tv.view.TvRelativeLayout;

public class TvOrderAddressActivity extends TvCommonActivity implements View.OnClickListener {
	
	private String TAG = "TvOrderAddress";
	private TvHttp tvHttp;
	private EditText cellPhoneEditText = null;
	private EditText passWordEditText = null;
	/**
	 * Ids of the chosen province, city and district, where 0 means nothing has been chosen yet.
	 * The city, district and community dialogs stay closed while their parent id is 0. These ids
	 * are set only by dialog selections, not by the user_info prefill.
	 */
	private int province_id=0;
	private int city_id=0;
	private int district_id=0;
	/**
	 * Each picker level holds maps with "id" and "name". getdata clears and refills a list when a
	 * "district" response arrives with the matching url_type.
	 */
	ArrayList<HashMap<String, String>> province=new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> city=new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> district=new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> community=new ArrayList<HashMap<String, String>>();
	/**
	 * Saved addresses as maps with "id", "realname", "tel" and a display string under "address";
	 * only the first two entries reach the screen.
	 */
	ArrayList<HashMap<String, String>> address=new ArrayList<HashMap<String, String>>();
    private String token;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tvorder_address);
		// The stored user id and name are checked against null and also against the literal text
		// "null" before they are used for the avatar URL and the name label.
		String uid=Config.getUserId(getApplicationContext());
		if(uid!=null && !uid.equals("null")){
			TvImageView header_headlogo = (TvImageView) findViewById(R.id.header_headlogo);
			if(header_headlogo!=null){
				header_headlogo.configImageUrl(Config.RootUrl+"uc_server/avatar.php?uid="+uid+"&size=big");
			}
		}
		String username=Config.getUserName(getApplicationContext());
		if(username!=null && !username.equals("null")){
			TextView header_username = (TextView) findViewById(R.id.header_username);
			if(header_username!=null){
				header_username.setText(username);
			}
		}
		((TvRelativeLayout)findViewById(R.id.tb_province)).setOnClickListener(this);
		((TvRelativeLayout)findViewById(R.id.tb_city)).setOnClickListener(this);
		((TvRelativeLayout)findViewById(R.id.tb_district)).setOnClickListener(this);
		((TvRelativeLayout)findViewById(R.id.tb_community)).setOnClickListener(this);
		((TvButton)findViewById(R.id.submit)).setOnClickListener(this);

		((TvButton)findViewById(R.id.myaddress_del_1)).setOnClickListener(this);
		((TvButton)findViewById(R.id.myaddress_del_2)).setOnClickListener(this);
		// The three requests are independent and their responses may arrive in any order. Each one
		// is handled by the "api" field in its reply, not by call order. upid=0 asks for the top
		// level, which fills province. The other two pass an empty url_type because their handlers
		// never read it.
		String url=Config.ServerApi+"district&upid=0";
		getdata(url,"province");
		url=Config.ServerApi+"mall_get_address&uid="+Config.getUserId(getApplicationContext());
		getdata(url,"");
		url=Config.ServerApi+"user_info&uid="+Config.getUserId(getApplicationContext());
		getdata(url,"");
	}

	@Override
	public void onClick(View v) {
		 // All clickable views share this listener and are told apart by view id.
		 switch (v.getId()){
			case R.id.submit: {
				// Each required label is compared with its placeholder text. On a match, a centred
				// toast is shown and break leaves the switch, so no request is sent.
				String province=((TextView)findViewById(R.id.province)).getText().toString();
				if(province==null || province.equals("省份")){
					Toast toast = Toast.makeText(this, "省份不能为空", Toast.LENGTH_SHORT);
				 	toast.setGravity(Gravity.CENTER, 0, 0);
				 	toast.show();
				 	break;
				}
				String city=((TextView)findViewById(R.id.city)).getText().toString();
				if(city==null || city.equals("城市")){
					Toast toast = Toast.makeText(this, "城市不能为空", Toast.LENGTH_SHORT);
				 	toast.setGravity(Gravity.CENTER, 0, 0);
				 	toast.show();
				 	break;
				}
				String district=((TextView)findViewById(R.id.district)).getText().toString();
				if(district==null || district.equals("区县")){
					Toast toast = Toast.makeText(this, "区县不能为空", Toast.LENGTH_SHORT);
				 	toast.setGravity(Gravity.CENTER, 0, 0);
				 	toast.show();
				 	break;
				}
				// The community is optional: a label still showing its placeholder is sent as an
				// empty string instead of being rejected.
				String community=((TextView)findViewById(R.id.community)).getText().toString();
				if(community==null || community.equals("乡镇")){
					community="";
				}
				String useraddress=((EditText)findViewById(R.id.useraddress)).getText().toString();
				if(useraddress==null || useraddress.equals("")){
					Toast toast = Toast.makeText(this, "详情地址不能为空", Toast.LENGTH_SHORT);
				 	toast.setGravity(Gravity.CENTER, 0, 0);
				 	toast.show();
				 	break;
				}
				String userphone=((EditText)findViewById(R.id.userphone)).getText().toString();
				if(userphone==null || userphone.equals("")){
					Toast toast = Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT);
				 	toast.setGravity(Gravity.CENTER, 0, 0);
				 	toast.show();
				 	break;
				}
				String username=((EditText)findViewById(R.id.username)).getText().toString();
				if(username==null || username.equals("")){
					Toast toast = Toast.makeText(this, "联系人不能为空", Toast.LENGTH_SHORT);
				 	toast.setGravity(Gravity.CENTER, 0, 0);
				 	toast.show();
				 	break;
				}
				// Every form value is URL-encoded before it goes into the POST parameters; the uid
				// travels in the query string.
				String url=Config.ServerApi+"mall_add_address&uid="+Config.getUserId(getApplicationContext());
				AjaxParams params=new AjaxParams();
				params.put("resideprovince", URLEncoder.encode(province));
				params.put("residecity", URLEncoder.encode(city));
				params.put("residedist", URLEncoder.encode(district));
				params.put("residecommunity", URLEncoder.encode(community));
				params.put("txt_address", URLEncoder.encode(useraddress));
				params.put("txt_realname", URLEncoder.encode(username));
				params.put("txt_tel", URLEncoder.encode(userphone));

				// post_params shows the server's message and then reloads the saved address list.
				post_params(url,params);
				break;
			}
			case R.id.tb_province:
				// Dialog items are built in the same order as the province list, so the tapped
				// index also picks the matching map. Tapping the third name, for example, reads
				// province.get(2).get("id").
				String[] array = new String[province.size()];
							  for(int i=0;i<province.size();i++) 
							  { 
									 array[i] = province.get(i).get("name");			
								} 
				final String[] items=array;
			 	 new AlertDialog.Builder(this)
					  .setTitle("选择省份")
					  .setItems(items, new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int item) {
								String code = items[item];
								((TextView)findViewById(R.id.province)).setText(code);	
								// A new province triggers a request for its cities with upid set
								// to that id. The city list is replaced only when the response
								// arrives, so opening the city dialog earlier shows the previous
								// contents.
								province_id=Integer.parseInt(province.get(item).get("id"));

								String url=Config.ServerApi+"district&upid="+province_id;
								getdata(url,"city");
					      }
				      })
				      .setNegativeButton("取消", null).show();
				break; 
			case R.id.tb_city:
				// The dialog is skipped entirely until a province has been picked in this screen.
				if(province_id!=0){
					String[] array_c = new String[city.size()];
								  for(int i=0;i<city.size();i++) 
								  { 
										 array_c[i] = city.get(i).get("name");			
									} 
					final String[] items_c=array_c; 
				 	 new AlertDialog.Builder(this)
						  .setTitle("选择城市")
						  .setItems(items_c, new DialogInterface.OnClickListener() {
						      public void onClick(DialogInterface dialog, int item) {
									String code = items_c[item];
									((TextView)findViewById(R.id.city)).setText(code);	
									// Same pattern one level down: the chosen city's id becomes
									// the upid for the district request.
									city_id=Integer.parseInt(city.get(item).get("id"));

									String url=Config.ServerApi+"district&upid="+city_id;
									getdata(url,"district");
						      }
					      })
					      .setNegativeButton("取消", null).show();
				}
				break; 
			case R.id.tb_district:
				// The dialog opens only after a city has been picked.
				if(city_id!=0){
					String[] array_d = new String[district.size()];
								  for(int i=0;i<district.size();i++)
								  { 
										 array_d[i] = district.get(i).get("name");			
									} 
					final String[] items_d=array_d; 
				 	 new AlertDialog.Builder(this)
						  .setTitle("选择区县")
						  .setItems(items_d, new DialogInterface.OnClickListener() {
						      public void onClick(DialogInterface dialog, int item) {
									String code = items_d[item];
									((TextView)findViewById(R.id.district)).setText(code);	
									// The district id is used as upid to load the community list.
									district_id=Integer.parseInt(district.get(item).get("id"));

									String url=Config.ServerApi+"district&upid="+district_id;
									getdata(url,"community");
						      }
					      })
					      .setNegativeButton("取消", null).show();
				}
				break; 
			case R.id.tb_community:
				// The dialog opens only after a district has been picked.
				if(district_id!=0){
					String[] array_co = new String[community.size()];
								  for(int i=0;i<community.size();i++) 
								  { 
										 array_co[i] = community.get(i).get("name");			
									} 
					final String[] items_co=array_co; 
				 	 new AlertDialog.Builder(this)
						  .setTitle("选择乡镇")
						  .setItems(items_co, new DialogInterface.OnClickListener() {
						      // A community choice only changes the label. Submit sends text, so
						      // no community id is stored.
						      public void onClick(DialogInterface dialog, int item) {
									String code = items_co[item];
									((TextView)findViewById(R.id.community)).setText(code);	
						      }
					      })
					      .setNegativeButton("取消", null).show();
				}
				break; 
			case R.id.myaddress_del_1:
				// Delete button 1 targets address.get(0). If the list is empty, the id sent stays
				// "0".
				String addrid="0";
				if(address.size()>0){
					addrid=address.get(0).get("id");
				}
				// The reply is handled by getdata's mall_del_address branch, which reloads the
				// list when status is 0.
				String url=Config.ServerApi+"mall_del_address&addrid="+addrid+"&uid="+Config.getUserId(getApplicationContext());
				getdata(url,"");
				break; 
			case R.id.myaddress_del_2:
				// Delete button 2 targets address.get(1), with the same "0" default when there is
				// no second entry.
				String addrid1="0";
				if(address.size()>1){
					addrid1=address.get(1).get("id");
				}
				String url1=Config.ServerApi+"mall_del_address&addrid="+addrid1+"&uid="+Config.getUserId(getApplicationContext());
				getdata(url1,"");
				break; 
			default:
				break;
			}
	}	
    public void login_activity(View view){
    	
    }
    /**
     * Closes this activity and returns to the previous screen.
     */
    public void return_index(View view){
    	this.finish();
    }
    public void add_address(View view){
    	
    }
	/**
	 * Shows one slot per saved address, up to two. With 0 entries both slots are hidden, with 1
	 * only the first is shown, and with 2 or more both are filled. With 3 entries, for example,
	 * slots show entries 0 and 1 and the third is not displayed.
	 */
	public void updateAddress() {
		if(address.size()==0){
			((TvButton) findViewById(R.id.myaddress_del_1)).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.myaddress_1)).setVisibility(View.INVISIBLE);
			((TvButton) findViewById(R.id.myaddress_del_2)).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.myaddress_2)).setVisibility(View.INVISIBLE);

		}else if(address.size()==1){
			((TvButton) findViewById(R.id.myaddress_del_1)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.myaddress_1)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.myaddress_1)).setText(address.get(0).get("address"));
			((TvButton) findViewById(R.id.myaddress_del_2)).setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.myaddress_2)).setVisibility(View.INVISIBLE);
		}else if(address.size()>=2){
			((TvButton) findViewById(R.id.myaddress_del_1)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.myaddress_1)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.myaddress_1)).setText(address.get(0).get("address"));
			((TvButton) findViewById(R.id.myaddress_del_2)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.myaddress_2)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.myaddress_2)).setText(address.get(1).get("address"));
		}
	}

    @Override
    protected void onResume() {
        // The Umeng analytics calls in onResume and onPause are paired so session time is measured
        // while the screen is visible.
        MobclickAgent.onResume(this);      //统计时长
        super.onResume();
    }
    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Each call creates a new TvHttp and stores it in the field, replacing the previous one.
     * url_type only matters for "district" replies, where it picks which picker list to fill.
     * Replies whose "api" value matches no branch are ignored.
     */
    public void getdata(String url,String url_type) {

            tvHttp = new TvHttp(getApplicationContext());
            tvHttp.get(url, new AjaxCallBack<Object>() {
                @Override
                public void onSuccess(Object t) {
                    try {
                        JSONObject jsonObject = new JSONObject(t.toString());
                        // A reply without an "api" string throws JSONException, which is caught
                        // below, so nothing on screen changes.
                        String api=jsonObject.getString("api");
                        if(api.equals("mall_del_address")){
                        	String msg=jsonObject.getString("data");
                        	Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();	

                        	// Whatever the status, the server's "data" text has already been
                        	// shown. Only status 0 triggers a reload of the address list.
                        	int status=jsonObject.getInt("status");
                        	if(status==0){
                        		String url=Config.ServerApi+"mall_get_address&uid="+Config.getUserId(getApplicationContext());
                        		getdata(url,"");	
                        	}
                        }else if(api.equals("district")){
                        	JSONArray jsonObjs = jsonObject.getJSONArray("data");
                        	//省市县
                        	if(url_type.equals("province")){
                        		// The target list is cleared before refilling so entries from a
                        		// previously chosen parent do not remain.
                        		province.clear();
                        	}else if(url_type.equals("city")){
                        		city.clear();
                        	}else if(url_type.equals("district")){
                        		district.clear();
                        	}else if(url_type.equals("community")){
                        		community.clear();
                        	}
                        	for(int i = 0; i < jsonObjs.length(); i++) {     
                                 JSONObject jsonObj;     
                                 try { 
                                	 jsonObj = (JSONObject) jsonObjs.opt(i);
                                     // An element that is not a JSON object stops the loop,
                                     // keeping only the entries read before it.
                                     if (jsonObj == null){
                                		 
                                        break; 
                                     }
                                      
                                    }catch (Exception e) {    
                                            System.out.println("Jsons parse error !");    
                                            e.printStackTrace();    
                                            break; 
                                     } 
                                    HashMap<String, String> map =new HashMap<String,String>();
                                    String id = jsonObj.getString("id");
                                    String name = jsonObj.getString("name");
                                    map.put("id", id);
									map.put("name", name);
                            		// The same url_type test sends each parsed map to the list
                            		// that was just cleared.
                            		if(url_type.equals("province")){
                                		province.add(map); 
                            		}else if(url_type.equals("city")){
                                		city.add(map); 
                            		}else if(url_type.equals("district")){
                                		district.add(map); 
                            		}else if(url_type.equals("community")){
                                		community.add(map); 
                            		}

                           }

                        }else if(api.equals("mall_get_address")){

                        	JSONArray jsonObjs = jsonObject.getJSONArray("data");
                        	// The address list is rebuilt from scratch on every mall_get_address
                        	// reply.
                        	address.clear();
                        	for(int i = 0; i < jsonObjs.length(); i++) {     
                                 JSONObject jsonObj;     
                                 try { 
                                	 jsonObj = (JSONObject) jsonObjs.opt(i);
                                     if (jsonObj == null){
                                		 
                                        break; 
                                     }
                                      
                                    }catch (Exception e) {    
                                            System.out.println("Jsons parse error !");    
                                            e.printStackTrace();    
                                            break; 
                                     } 
                                    HashMap<String, String> map =new HashMap<String,String>();
                                    String realname = jsonObj.getString("realname");
                                    String tel = jsonObj.getString("tel");
                                    map.put("id",jsonObj.getString("id"));
                                    map.put("realname", realname);
									// The display text joins address, name and phone. For example,
									// address "Room 5", realname "X" and tel "123" give "Room
									// 5(X:123)".
									map.put("address", jsonObj.getString("address")+"("+realname+":"+tel+")");
									map.put("tel",tel);
									address.add(map); 

                           }
                        	// Redraws the two slots right after the list has been rebuilt.
                        	updateAddress();
                        }else if(api.equals("mall_add_address")){

                        	
                        	// This branch handles an add-address reply that arrives through
                        	// getdata: it shows the message and then reloads the list.
                        	String msg=jsonObject.getString("data");
                        	Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        	toast.setGravity(Gravity.CENTER, 0, 0);
                        	toast.show();
                        	
                        	String url=Config.ServerApi+"mall_get_address&uid="+Config.getUserId(getApplicationContext());
                    		getdata(url,"");	
                        }else if(api.equals("user_info")){

                        	// The user_info reply prefills the form only when status is 0.
                        	int status=jsonObject.getInt("status");

                        	if(status==0){
                               	JSONObject jsonObjs = jsonObject.getJSONObject("data");

                                ((EditText)findViewById(R.id.username)).setText(jsonObjs.getString("username"));
                                ((EditText)findViewById(R.id.userphone)).setText(jsonObjs.getString("userphone"));
                                // Empty strings are skipped, so a label keeps its placeholder and
                                // still counts as unset when the form is submitted.
                                String str=jsonObjs.getString("resideprovince");
                                if(!str.equals("")){
                                    ((TextView)findViewById(R.id.province)).setText(str);	
                                }
								str=jsonObjs.getString("residecity");
								if(!str.equals("")){
									((TextView)findViewById(R.id.city)).setText(str);	
								}
								str=jsonObjs.getString("residedist");
								if(!str.equals("")){
									((TextView)findViewById(R.id.district)).setText(str);	
								}
								str=jsonObjs.getString("residecommunity");
								if(!str.equals("")){
									((TextView)findViewById(R.id.community)).setText(str);	
								}
								str=jsonObjs.getString("residesuite");
								if(!str.equals("")){
									((EditText)findViewById(R.id.useraddress)).setText(str);	
								}
                        	}
                    
                        	

                       }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The base callback runs after the reply has been handled, including when
                    // parsing failed.
                    super.onSuccess(t);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    // Every failed GET shows the same long toast, whichever request it was.
                    Toast.makeText(getApplicationContext(),"请求失败!!!",
                            Toast.LENGTH_LONG).show();
                    super.onFailure(t, errorNo, strMsg);
                }
            });
    }
    /**
     * POSTs the form. On success it shows the reply's "data" text and reloads the address list
     * without checking the reply's status or "api" field. Unlike getdata, there is no failure
     * handler here.
     */
    private void post_params(String url,AjaxParams params){
    	TvHttp http = new TvHttp(this);
        http.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                try {

                	
                	JSONObject jsonObject = new JSONObject(t.toString());
                	String msg=jsonObject.getString("data");
                	Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                	toast.setGravity(Gravity.CENTER, 0, 0);
                	toast.show();

                	String url=Config.ServerApi+"mall_get_address&uid="+Config.getUserId(getApplicationContext());
            		getdata(url,"");	
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onSuccess(t);
            }
		});
    }
}
