/*
 * Shows the user's delivery addresses in a grid and lets the user pick, add, edit or delete one.
 * The list comes from the "addr" bundle of the starting intent or, when that gives nothing, from a
 * server request whose reply is handled in onHttpSuccess. Focus and selection move an edit hint
 * beside the current row and mark that row through the adapter. D-pad left or a long press opens
 * AddressActivity on that row, and a click returns the chosen address. Results from
 * AddressActivity update the list and set isModified, which decides whether leaving hands the list
 * back to the caller.
 */
package com.ralvador.chbbs.pointsclub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;

import java.util.ArrayList;

import reco.frame.tv.view.TvButton;

public class AddressListActivity extends Activity implements
		HttpRequestInterface {

	private GridView mListView = null;
	private AddressItemAdapter mAdapter;
	/**
	 * The activity's own list; the adapter keeps a separate copy, so a delete must remove the
	 * entry from both.
	 */
	private ArrayList<AddressItemInfo> mAddrList = new ArrayList<AddressItemInfo>();

	private ComodityDetailInfo mGoodInfo = null;

	private TvButton mAddBtn = null;

	private LinearLayout mEditTxtArea = null;

	/**
	 * Row currently under focus or selection, or -1 when none; D-pad left opens the editor for
	 * this row.
	 */
	private int mSelectedPos = -1;

	/**
	 * Set by each successful delete, add or edit result; only when it is true does leaving set a
	 * result for the caller.
	 */
	private boolean isModified = false;

	/**
	 * "-10000" means no current address. onCreate overwrites it with the curId extra, which is
	 * null when the extra is absent, so both cases are checked before use.
	 */
	private String oldId = "-10000";
	private WaitProgressDialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_address_list);

		Bundle bundle = getIntent().getBundleExtra("addr");
		if (bundle != null) {
			mAddrList.clear();
			ArrayList<AddressItemInfo> lists = bundle
					.getParcelableArrayList("addrList");
			mAddrList.addAll(lists);
		}
		oldId = getIntent().getStringExtra("curId");
		initTopbar();

		initUI();

		// Fetches only when the intent supplied no addresses. If the reply comes after onCreate
		// returns, the check below still sees an empty list and shows the hint, and onHttpSuccess
		// later swaps the hint for the grid.
		if (mAddrList == null || mAddrList.size() <= 0) {
			getAddressList();
		}

		// On this branch mAdapter stays null until onHttpSuccess creates it.
		if (mAddrList == null || mAddrList.size() == 0) {
			mListView.setVisibility(View.GONE);
			findViewById(R.id.tv_hint).setVisibility(View.VISIBLE);
		} else {
			mAdapter = new AddressItemAdapter(this, mAddrList);
			mListView.setAdapter(mAdapter);
		}
	}

	private void initTopbar() {
		TextView tvMain = (TextView) findViewById(R.id.tv_main);
		tvMain.setText(R.string.addresses);
		tvMain.setTextColor(getResources().getColor(R.color.gray_33));
		findViewById(R.id.tv_second).setVisibility(View.GONE);
	}

	private void getAddressList() {
		if (waitDialog == null) {
			waitDialog = new WaitProgressDialog(this);
		}
		// The single dialog is reused across fetches and shown only if it is not already visible;
		// both HTTP callbacks dismiss it.
		if (waitDialog != null && !waitDialog.isShowing()) {
			waitDialog.show();
		}
		// The session token and open id from XConstants go in as query parameters.
		String url = "https://uapi.service.example/v2/user/getDeliveryAddrList?token="
				+ XConstants.getCHUToken()
				+ "&openId="
				+ XConstants.getCHUOpenId()
				+ "&livemode=1";
		// The "mall_get_address" tag comes back as the type argument, and onHttpSuccess uses it to
		// route the reply.
		HttpRequestCtrl.httpRequest(this, url, this, "mall_get_address");
	}

	private void initUI() {
		mListView = (GridView) findViewById(R.id.list_addr);
		mAddBtn = (TvButton) findViewById(R.id.add_addr);
		mAddBtn.setBoarder(XConstants.getBtnBorder(this));
		mEditTxtArea = (LinearLayout) findViewById(R.id.edit_area);

		// D-pad left is consumed on both key down and key up, so the grid does not move focus;
		// only key down opens the editor, so one press opens it once.
		mListView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consume = false;
				if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						startEditAddress(mSelectedPos);
					}

					consume = true;
				}
				return consume;
			}
		});
		// Long click to edit the address
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				startEditAddress(position);
				return true;
			}
		});

		// Places mEditTxtArea level with the middle of the selected row: topMargin is the row's
		// window y plus half its height minus half the value_30 size. Example: a row at y 300 that
		// is 192 high, with a 30px hint, gives 300 + 96 - 15 = 381.
		mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				if (view != null) {
					int[] location = new int[2];
					view.getLocationInWindow(location);

					int height = view.getHeight();
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mEditTxtArea
							.getLayoutParams();

					lp.topMargin = location[1] + height
							/ 2
							- getResources().getDimensionPixelSize(
									R.dimen.value_30) / 2;
					lp.leftMargin = 10;

					mEditTxtArea.setLayoutParams(lp);
					mEditTxtArea.setVisibility(View.VISIBLE);
				} else if (parent != null && position == 0) {
					int height = getResources().getDimensionPixelSize(
							R.dimen.value_192);
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mEditTxtArea
							.getLayoutParams();

					lp.topMargin = getResources().getDimensionPixelSize(
							R.dimen.value_159)
							+ height
							/ 2
							- getResources().getDimensionPixelSize(
									R.dimen.value_30) / 2;
					lp.leftMargin = 10;

					mEditTxtArea.setLayoutParams(lp);
					mEditTxtArea.setVisibility(View.VISIBLE);
				}

				// The adapter shows the confirm area on this row and hides it on the others.
				mSelectedPos = position;
				mAdapter.setItemSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mEditTxtArea.setVisibility(View.GONE);

				mAdapter.setItemSelected(-1);
				mSelectedPos = -1;
			}

		});

		// Pick an address and return it to the caller
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				// Shows the confirm mark at once, then returns the picked address under "result"
				// and the whole current list under "resultlist" with RESULT_OK before closing.
				view.findViewById(R.id.comfirm_use).setVisibility(View.VISIBLE);

				Intent resultIntent = new Intent();
				resultIntent.putExtra("result",
						(AddressItemInfo) mAdapter.getItem(position));

				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("addrList", mAddrList);
				resultIntent.putExtra("resultlist", bundle);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});

		mListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// When focus comes back, the grid's own selection is restored into
					// mSelectedPos and the adapter. getChildAt takes an index among the visible
					// rows, so the first visible position is subtracted: selection 7 with row 4
					// first visible gives child 3.
					mSelectedPos = mListView.getSelectedItemPosition();
					mAdapter.setItemSelected(mSelectedPos);

					View view = mListView.getChildAt(mSelectedPos
							- mListView.getFirstVisiblePosition());

					if (view != null) {
						int[] location = new int[2];
						view.getLocationInWindow(location);

						int height = view.getHeight();

						// A height of 0 means the row is not measured yet, so the fixed value_192
						// height is used for centring.
						if (height == 0) {
							height = getResources().getDimensionPixelSize(
									R.dimen.value_192);
						}

						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mEditTxtArea
								.getLayoutParams();

						lp.topMargin = location[1]
								+ height
								/ 2
								- getResources().getDimensionPixelSize(
										R.dimen.value_30) / 2;
						lp.leftMargin = 10;

						mEditTxtArea.setLayoutParams(lp);
						mEditTxtArea.setVisibility(View.VISIBLE);
					}
				} else {
					mEditTxtArea.setVisibility(View.GONE);
					mAdapter.setItemSelected(-1);
					mSelectedPos = -1;
				}
			}
		});
	}

	public void onButton(View v) {
		switch (v.getId()) {
		case R.id.layout_topbar_left:
			notifyAddressListChanged();
			finish();
			break;
		case R.id.add_addr: {
			// At most 10 addresses, counted in the local list; at the limit a toast is shown
			// instead of opening the editor.
			if (mAddrList.size() >= 10) {
				Toast.makeText(this, R.string.addr_to_much, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			Intent in = new Intent(this, AddressActivity.class);
			in.putExtra("data", mGoodInfo);
			// Uses the same request code as editing; onActivityResult tells add, edit and delete
			// apart by the "ret" extra.
			startActivityForResult(in, XConstants.ACTIVITY_RESULT_ADDR_EDIT);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		try {
			if (obj != null) {
				if ("mall_get_address".equalsIgnoreCase(type)) {
					// The list is cleared only when the reply has entries, so an empty "data"
					// array leaves the current addresses in place.
					JSONArray jsonObjs = obj.getJSONArray("data");
					if (jsonObjs.size() > 0) {
						mAddrList.clear();
					}
					
					for (int i = 0; i < jsonObjs.size(); i++) {
						JSONObject jsonObj;
						// Entries that are null or not JSON objects are skipped and do not stop
						// the loop.
						try {
							jsonObj = (JSONObject) jsonObjs.get(i);
							if (jsonObj == null)
								continue;
						} catch (Exception e) {
							continue;
						}
						AddressItemInfo addr = new AddressItemInfo();
						// Maps the server's keys onto fields; linkmanTel goes to phone, which the
						// adapter shows, while tel is stored separately.
						addr.setName(jsonObj.getString("linkmanName"));
						addr.setPhone(jsonObj.getString("linkmanTel"));
						addr.setId(jsonObj.getString("id"));
						addr.setRegionCodes(jsonObj.getString("regionCodes"));
						addr.setIsDefault(jsonObj.getIntValue("isDefault"));
						addr.setPostCode(jsonObj.getString("lPostcode"));
						addr.setAlias(jsonObj.getString("alias"));
						addr.setEmail(jsonObj.getString("email"));
						addr.setProvice(jsonObj.getString("lProvince"));
						addr.setCity(jsonObj.getString("lCity"));
						addr.setDistrict(jsonObj.getString("lArea"));
						addr.setStreet(jsonObj.getString("street"));
						addr.setAddrDetail(jsonObj.getString("addrDetail"));
						addr.setMark(jsonObj.getIntValue("mark"));
						addr.setTel("" + jsonObj.getString("tel"));
						mAddrList.add(addr);
					}

					if (mAddrList == null || mAddrList.size() == 0) {
						mListView.setVisibility(View.GONE);
						findViewById(R.id.tv_hint).setVisibility(View.VISIBLE);
						return;
					}
					mListView.setVisibility(View.VISIBLE);
					findViewById(R.id.tv_hint).setVisibility(View.GONE);
					// The first successful fetch creates the adapter. Later fetches replace its
					// copy: clear does not notify, addData copies mAddrList into the adapter's own
					// list, and the explicit notify refreshes the grid.
					if (mAdapter == null) {
						mAdapter = new AddressItemAdapter(this, mAddrList);
						mListView.setAdapter(mAdapter);
					} else {
						mAdapter.clear();
						mAdapter.addData(mAddrList);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}

	private void startEditAddress(int position) {
		// The range check covers mSelectedPos being -1 when nothing is selected. The row's
		// position goes into the bundle and comes back as "pos" with a delete result.
		if (position >= 0 && position < mAdapter.getCount()) {
			Intent in = new Intent(this, AddressActivity.class);
			Bundle bundle = new Bundle();

			bundle.putParcelable("addr",
					(AddressItemInfo) mAdapter.getItem(position));
			bundle.putInt("pos", position);

			in.putExtra("addrInfo", bundle);
			startActivityForResult(in, XConstants.ACTIVITY_RESULT_ADDR_EDIT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed editor results change nothing.
		if (resultCode != RESULT_OK)
			return;

		int delPos;
		switch (requestCode) {
		case XConstants.ACTIVITY_RESULT_ADDR_EDIT: {
			String result = data.getStringExtra("ret");
			// A delete is applied locally at the returned position with no refetch; an add or edit
			// refetches the whole list from the server.
			if (result != null && result.equals("del_ok")) {
				delPos = data.getIntExtra("pos", -1);
				if (delPos != -1) {
					// Checked separately because mAddrList and the adapter hold different lists;
					// deleteItem checks its own bounds.
					if (delPos >= 0 && delPos < mAddrList.size()) {
						mAddrList.remove(delPos);
					}
					mAdapter.deleteItem(delPos, true);
					isModified = true;
				}
			} else if (result != null && result.equals("add_ok")) {
				getAddressList();
				isModified = true;
			} else if (result != null && result.equals("edit_ok")) {
				getAddressList();
				isModified = true;
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Runs before finish so that any result set is delivered to the caller.
		notifyAddressListChanged();
		finish();
	}

	/**
	 * Sets a result only after a change. It looks up the caller's current address by id among the
	 * refreshed entries, so the caller gets the updated copy. If that address was deleted,
	 * "result" is left out and only the list is returned.
	 */
	private void notifyAddressListChanged() {
		if (isModified) {
			Intent resultIntent = new Intent();
			if (oldId != null && !oldId.equals("-10000")) {
				int position = -1;
				for (int i = 0; i < mAdapter.getCount(); i++) {
					if (oldId.equals(((AddressItemInfo) mAdapter.getItem(i))
							.getId())) {
						position = i;
						break;
					}
				}
				if (position != -1) {
					resultIntent.putExtra("result",
							(AddressItemInfo) mAdapter.getItem(position));
				}
			}

			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("addrList", mAddrList);
			resultIntent.putExtra("resultlist", bundle);
			setResult(RESULT_OK, resultIntent);
		}
	}

	@Override
	protected void onPause() {
		// Analytics pause and resume are paired with the activity lifecycle so session time is
		// recorded.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
