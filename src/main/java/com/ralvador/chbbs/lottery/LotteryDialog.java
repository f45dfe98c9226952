/*
 * Shows a lottery draw result and, for a real prize, lets the user check and send a delivery name,
 * phone and address. The constructor's type picks the layout: 0 is the real-prize form, 1 the
 * virtual-prize notice, and any other value the sigh layout, whose text types 3 and 4 replace. A
 * real-prize caller then calls setPrizeName, setRecordId and setUserInfo; submit validates the
 * shown values and posts them, and the HTTP callbacks swap in a result message. One click
 * listener, keyed on view id, serves every button in every layout.
 */
package com.ralvador.chbbs.lottery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.pointsclub.UserInfo;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.x.config.XConstants;

import java.net.URLEncoder;

import reco.frame.tv.http.AjaxParams;

public class LotteryDialog extends Dialog implements HttpRequestInterface{
    private Context mCon = null;
    /**
     * Only 0 to 4 are taken from a constructor; any other value keeps the default 2, so new
     * LotteryDialog(con, 7) shows the sigh layout. The value stays the same after submitError or
     * submitSuccess swap the content.
     */
    private int type = 2;  // 客户端可用，方便判断是哪个提示框
    private Button mTryAgain = null;
    private Button mSubmit = null;
    private Button mModifyAddr = null;
    private Button mIKnow = null;
    /**
     * Sent as recode_id by submitLotteryAddress; if setRecordId is never called, the four-letter
     * text null is sent.
     */
    private String recordId = "null";
    /**
     * Set only by setUserInfo with a non-null argument; while it is null, submit shows
     * user_info_null and closes the dialog.
     */
    private UserInfo mUserInfo = null;
    /**
     * Created on the first submit and reused for later ones; onHttpSuccess and onHttpFailed
     * dismiss it.
     */
    private WaitProgressDialog mWaitDialog = null;
    /**
     * mAddress, mName and mPhone hold the values last passed to setUserInfo, which prefers them
     * over the fields of the UserInfo.
     */
    private String mAddress = null;
    private String mName = null;
    private String mPhone = null;
    /**
     * try_again and iknow both close the dialog, so the relabelled try_again button left by
     * submitError or submitSuccess closes it too. The other cases move the real-prize form between
     * view and edit mode or submit it.
     */
    private Button.OnClickListener btnOnClickListener = new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.try_again:
                case R.id.iknow:
                    LotteryDialog.this.dismiss();
                    break;
                case R.id.modify_addr:
                    modifyAddress();
                    break;
                case R.id.giveup_modify:
                    giveupModifyAddress();
                    break;
                case R.id.confirm_modify:
                    confirmModifyAddress();
                    break;
                case R.id.submit:
                    submitLotteryAddress();
                default:
                    break;
            }
        }
    };

    /**
     * Passes -1 as the message id, which initUI takes to mean no custom message, so a type 3
     * dialog shows lottery_error.
     */
    public LotteryDialog(Context con, int type) {
        super(con);
        mCon = con;
        if (type >= 0 && type <= 4) {
            this.type = type;
        }
        initUI(con, -1);
    }

    /**
     * resString is a string resource id; initUI shows it only for type 3, and other types ignore
     * it.
     */
    public LotteryDialog(Context con, int type, int resString) {
        super(con);
        mCon = con;
        if (type >= 0 && type <= 4) {
            this.type = type;
        }
        initUI(con, resString);
    }

    // 修改中奖地址
    private void modifyAddress() {
        // Switches the real-prize form to edit mode: each shown value is copied into its EditText,
        // the TextViews are hidden, and submit and modify give way to confirm and give up.
        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        TextView nameTxt = (TextView) findViewById(R.id.name);
        EditText phoneEdit = (EditText) findViewById(R.id.phone_edit);
        TextView phoneTxt = (TextView) findViewById(R.id.phone);
        EditText addrEdit = (EditText) findViewById(R.id.addr_edit);
        TextView addrTxt = (TextView) findViewById(R.id.addr);
        Button submitBtn = (Button) findViewById(R.id.submit);
        Button modifyBtn = (Button) findViewById(R.id.modify_addr);
        Button confirmModifyBtn = (Button) findViewById(R.id.confirm_modify);
        Button giveupModifyBtn = (Button) findViewById(R.id.giveup_modify);

        // Only a layout holding all ten views changes; in any other layout a click here does
        // nothing.
        if (nameEdit != null &&
            nameTxt != null &&
            phoneEdit != null &&
            phoneTxt != null &&
            addrEdit != null &&
            addrTxt != null &&
            submitBtn != null &&
            modifyBtn != null &&
            confirmModifyBtn != null &&
            giveupModifyBtn != null) {
            nameTxt.setVisibility(View.GONE);
            nameEdit.setText(nameTxt.getText()==null?"":nameTxt.getText());
            nameEdit.setVisibility(View.VISIBLE);

            phoneTxt.setVisibility(View.GONE);
            phoneEdit.setText(phoneTxt.getText()==null?"":phoneTxt.getText());
            phoneEdit.setVisibility(View.VISIBLE);

            addrTxt.setVisibility(View.GONE);
            addrEdit.setText(addrTxt.getText()==null?"":addrTxt.getText());
            addrEdit.setVisibility(View.VISIBLE);

            submitBtn.setVisibility(View.GONE);
            modifyBtn.setVisibility(View.GONE);
            confirmModifyBtn.setVisibility(View.VISIBLE);
            giveupModifyBtn.setVisibility(View.VISIBLE);

            // Puts the cursor after the last character of the address and focuses it, so editing
            // starts at the end of the existing text.
            if (addrEdit.getText() != null) {
                addrEdit.setSelection(addrEdit.getText().length());
            }
            addrEdit.requestFocus();
        }
    } // End of modifyAddress

    // 放弃中奖地址修改
    private void giveupModifyAddress() {
        // Returns to view mode without copying anything back, so the TextViews keep their earlier
        // values and the typed changes are dropped; the next modifyAddress overwrites the
        // EditTexts again.
        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        TextView nameTxt = (TextView) findViewById(R.id.name);
        EditText phoneEdit = (EditText) findViewById(R.id.phone_edit);
        TextView phoneTxt = (TextView) findViewById(R.id.phone);
        EditText addrEdit = (EditText) findViewById(R.id.addr_edit);
        TextView addrTxt = (TextView) findViewById(R.id.addr);
        Button submitBtn = (Button) findViewById(R.id.submit);
        Button modifyBtn = (Button) findViewById(R.id.modify_addr);
        Button confirmModifyBtn = (Button) findViewById(R.id.confirm_modify);
        Button giveupModifyBtn = (Button) findViewById(R.id.giveup_modify);

        nameTxt.setVisibility(View.VISIBLE);
        nameEdit.setVisibility(View.GONE);
        phoneTxt.setVisibility(View.VISIBLE);
        phoneEdit.setVisibility(View.GONE);
        addrTxt.setVisibility(View.VISIBLE);
        addrEdit.setVisibility(View.GONE);
        confirmModifyBtn.setVisibility(View.GONE);
        giveupModifyBtn.setVisibility(View.GONE);
        submitBtn.setVisibility(View.VISIBLE);
        modifyBtn.setVisibility(View.VISIBLE);
        modifyBtn.requestFocus();
    } // End of giveupModifyAddress

    // 确认修改中奖地址
    private void confirmModifyAddress() {
        // Edits reach the TextViews, which are what submitLotteryAddress reads and sends, only
        // through this method.
        EditText nameEdit = (EditText) findViewById(R.id.name_edit);
        TextView nameTxt = (TextView) findViewById(R.id.name);
        EditText phoneEdit = (EditText) findViewById(R.id.phone_edit);
        TextView phoneTxt = (TextView) findViewById(R.id.phone);
        EditText addrEdit = (EditText) findViewById(R.id.addr_edit);
        TextView addrTxt = (TextView) findViewById(R.id.addr);
        Button submitBtn = (Button) findViewById(R.id.submit);
        Button modifyBtn = (Button) findViewById(R.id.modify_addr);
        Button confirmModifyBtn = (Button) findViewById(R.id.confirm_modify);
        Button giveupModifyBtn = (Button) findViewById(R.id.giveup_modify);

        if (nameEdit != null &&
            nameTxt != null &&
            phoneEdit != null &&
            phoneTxt != null &&
            addrEdit != null &&
            addrTxt != null &&
            submitBtn != null &&
            modifyBtn != null &&
            confirmModifyBtn != null &&
            giveupModifyBtn != null) {
            // Checks run in the order name, phone, phone format through XConstants.isMobileNO,
            // then address; the first failure shows its toast and leaves the form in edit mode, so
            // with an empty name and a bad phone only the name message appears.
            if (nameEdit.getText() == null || nameEdit.getText().toString() == null || nameEdit.getText().toString().isEmpty()) {
                // 收货人不能为空
                Toast.makeText(mCon, R.string.name_cannot_be_null, Toast.LENGTH_SHORT).show();
            } else if (phoneEdit.getText() == null || phoneEdit.getText().toString() == null || phoneEdit.getText().toString().isEmpty()) {
                // 手机号不能为空
                Toast.makeText(mCon, R.string.phone_cannot_be_null, Toast.LENGTH_SHORT).show();
            } else if (!XConstants.isMobileNO(phoneEdit.getText().toString())) {
                // 手机号格式不对
                Toast.makeText(mCon, R.string.phone_not_right, Toast.LENGTH_SHORT).show();
            } else if (addrEdit.getText() == null || addrEdit.getText().toString() == null || addrEdit.getText().toString().isEmpty()) {
                // 地址不能为空
                Toast.makeText(mCon, R.string.addr_cannot_be_null, Toast.LENGTH_SHORT).show();
            } else {
            
                // All checks passed: each EditText value replaces its TextView, and the view-mode
                // buttons come back with focus on modify.
                nameTxt.setText(nameEdit.getText()==null?"":nameEdit.getText());
                nameTxt.setVisibility(View.VISIBLE);
                nameEdit.setVisibility(View.GONE);

                phoneTxt.setText(phoneEdit.getText()==null?"":phoneEdit.getText());
                phoneTxt.setVisibility(View.VISIBLE);
                phoneEdit.setVisibility(View.GONE);

                addrTxt.setText(addrEdit.getText()==null?"":addrEdit.getText());
                addrTxt.setVisibility(View.VISIBLE);
                addrEdit.setVisibility(View.GONE);

                confirmModifyBtn.setVisibility(View.GONE);
                giveupModifyBtn.setVisibility(View.GONE);
                submitBtn.setVisibility(View.VISIBLE);
                modifyBtn.setVisibility(View.VISIBLE);
                modifyBtn.requestFocus();
            }
        }
    } // End of confirmModifyAddress

    // 初始化界面
    private void initUI(Context con, int resString) {
        mCon = con;

        // requestWindowFeature必须在setContentView前执行
        requestWindow();
        // A touch outside leaves the dialog open; its buttons and the back key still close it.
        setCanceledOnTouchOutside(false);

        // 根据type的不同取不同的布局
        switch (type) {
            // Types 3 and 4 reach default and share the sigh layout with type 2; only their
            // message and button text differ, as set below.
            case 0:
                setContentView(R.layout.lottery_dialog_bingo_real);
                break;
            case 1:
                setContentView(R.layout.lottery_dialog_bingo_virtual);
                break;
            case 2:
                setContentView(R.layout.lottery_dialog_sigh);
                break;
            default:
                setContentView(R.layout.lottery_dialog_sigh);
                break;
        }

        // 控件初始化
        mTryAgain = (Button) findViewById(R.id.try_again);
        mSubmit = (Button) findViewById(R.id.submit);
        mModifyAddr = (Button) findViewById(R.id.modify_addr);
        mIKnow = (Button) findViewById(R.id.iknow);

        Button confirmModifyBtn = (Button) findViewById(R.id.confirm_modify);
        Button giveupModifyBtn = (Button) findViewById(R.id.giveup_modify);

        // 谢谢惠顾等按钮显示
        if (mTryAgain != null) {
            // 重置提示内容
            TextView tView = (TextView) findViewById(R.id.award_detail);
            // The message is replaced only for types 3 and 4, and only when the layout has an
            // award_detail view; type 2 keeps the layout's own text. For type 3, resString is
            // shown when it is not -1, otherwise lottery_error.
            if (tView != null) {
                if (type == 3) {
                    if (resString != -1) {
                        tView.setText(resString);
                    } else {
                        tView.setText(R.string.lottery_error);
                    }
                    mTryAgain.setText(R.string.iknow);      // 重置提示文字
                } else if (type == 4) {
                    tView.setText(R.string.network_not_connect);      // 重置提示文字
                    mTryAgain.setText(R.string.iknow);      // 重置提示文字
                }
            }
            mTryAgain.setOnClickListener(btnOnClickListener);
        }

        // 绑定按键监听事件
        if (mSubmit != null) {
            // A layout holds only some of these buttons, so each binding is skipped when
            // findViewById returns null for that id.
            mSubmit.setOnClickListener(btnOnClickListener);
        }
        if (mModifyAddr != null) {
            mModifyAddr.setOnClickListener(btnOnClickListener);
        }
        if (mIKnow != null) {
            mIKnow.setOnClickListener(btnOnClickListener);
        }
        if (confirmModifyBtn != null) {
            confirmModifyBtn.setOnClickListener(btnOnClickListener);
        }
        if (giveupModifyBtn != null) {
            giveupModifyBtn.setOnClickListener(btnOnClickListener);
        }
    } // End of initUI

    /*
     * 调整对话框的属性
     * 去掉窗口标题并设置背景
     */
    private void requestWindow() {
        // 去掉窗口标题栏
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // 设置背景色
        getWindow().setBackgroundDrawableResource(R.color.alpha_bg);
    } // End of requestWindow

    /**
     * Writes the prize name into the type 0 or type 1 detail view; every other type is ignored. It
     * works on the layout set by the constructor, so call it before a submit result replaces the
     * content.
     */
    public void setPrizeName(String name) {
        switch (type) {
            case 0:
                {TextView tView = (TextView) findViewById(R.id.award_real_detail);
                    tView.setText(name);}
                break;
            case 1:
                {TextView tView = (TextView) findViewById(R.id.award_virtual_detail);
                    tView.setText(name);}
                break;
        }
    }

    /**
     * The value is sent as recode_id, so it has to be set before the user presses submit.
     */
    public void setRecordId(String record) {
        recordId = record;
    }

    // 处理系统返回键被按下的事件
    @Override
    public void onBackPressed() {
        // For a real prize (type 0), back asks the user to confirm giving the prize up instead of
        // closing at once; every other type closes as usual.
        switch (type) {
            case 0:
                checkGiveup();  // 做出是否放弃中奖的提示
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    /*
     * 做出是否放弃中奖的提示
     */
    public void checkGiveup() {
        // Confirm dismisses this dialog and with it the prize; cancel closes only the alert and
        // leaves this dialog open.
        new AlertDialog.Builder(mCon)
        .setTitle(mCon.getString(R.string.confirm_2_giveup))
        .setIcon(android.R.drawable.ic_dialog_info)
        .setPositiveButton(mCon.getString(R.string.confirm), new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 // 放弃中奖
                 dismiss();
             }
         })
        .setNegativeButton(mCon.getString(R.string.cancel), new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int whichButton) {
                 return;
             }
         })
        .show();
    } // End of checkGiveup

    // 设置用户信息
    public void setUserInfo(UserInfo userInfo, String addr, String name, String phone) {
        // Fills the real-prize form, and a null userInfo returns at once and changes nothing.
        // Address: the passed addr, else the five UserInfo address parts joined with no separator
        // when none is null or the text null in any case, else XConstants.getDefaultAddr(); so an
        // empty addr with district NULL gives the default address. Name: the passed name, else the
        // real name, else the user name, each skipped when null, empty or the text null. Phone:
        // the passed phone, else the account phone, with no null-text check.
        String address = null;      // 地址信息

        if (userInfo == null) {
            return;
        }

        mUserInfo = userInfo;

        // 更新name addr phone信息
        mAddress = addr;
        mName = name;
        mPhone = phone;

        address = mAddress;
        // 如果地址为空，使用默认地址
        if (address == null || address.isEmpty()) {
            if (userInfo != null) {
                // 使用userInfo中的
                if (userInfo.getProvince() != null && !userInfo.getProvince().equalsIgnoreCase("null")
                    && userInfo.getCity() != null && !userInfo.getCity().equalsIgnoreCase("null")
                    && userInfo.getDistrict() != null && !userInfo.getDistrict().equalsIgnoreCase("null")
                    && userInfo.getCommunity() != null && !userInfo.getCommunity().equalsIgnoreCase("null")
                    && userInfo.getDetailAddr() != null && !userInfo.getDetailAddr().equalsIgnoreCase("null")) {
                    address = userInfo.getProvince() + userInfo.getCity() + userInfo.getDistrict() + userInfo.getCommunity() + userInfo.getDetailAddr();
                }
            }
            if (address == null || address.isEmpty()) {
                // 使用程序中的默认地址
                address = XConstants.getDefaultAddr();
            }
        }
        TextView tvName = (TextView) findViewById(R.id.name);
        TextView tvPhone = (TextView) findViewById(R.id.phone);
        TextView tvAddr = (TextView) findViewById(R.id.addr);
        // These views exist only in the real-prize layout; in any other layout the values are
        // stored but nothing is shown.
        if (tvName != null && tvPhone != null && tvAddr != null) {
            String nameStr = mName;
            if (nameStr == null || nameStr.isEmpty() || nameStr.equalsIgnoreCase("null")) {
                // 使用userInfo中的数据
                nameStr = userInfo.getRealName();
                if (nameStr == null || nameStr.isEmpty() || nameStr.equalsIgnoreCase("null")) {
                    // 使用用户名
                    nameStr = userInfo.getUserName();
                }
            }
            tvName.setText(nameStr);

            String phoneStr = mPhone;
            if (phoneStr == null || phoneStr.isEmpty()) {
                phoneStr = userInfo.getPhone();
            }
            tvPhone.setText(phoneStr);

            if (address != null) {
                tvAddr.setText(address);
            }
        }
    } // End of setUserInfo

    // 确认提交中奖地址
    private void submitLotteryAddress() {
        // Without setUserInfo there is no account phone to send, so the dialog closes with a long
        // toast.
        if (mUserInfo == null) {
            Toast.makeText(mCon, R.string.user_info_null, Toast.LENGTH_LONG).show();
            dismiss();
        } else {
            // Reads the TextViews, not the EditTexts, so values still in edit mode are not sent;
            // the checks are the same as in confirmModifyAddress.
            TextView tvName = (TextView) findViewById(R.id.name);
            TextView tvPhone = (TextView) findViewById(R.id.phone);
            TextView tvAddr = (TextView) findViewById(R.id.addr);

            if (tvName != null && tvPhone != null && tvAddr != null) {
                if (tvName.getText() == null || tvName.getText().toString() == null || tvName.getText().toString().isEmpty()) {
                    // 收货人不能为空
                    Toast.makeText(mCon, R.string.name_cannot_be_null, Toast.LENGTH_SHORT).show();
                } else if (tvPhone.getText() == null || tvPhone.getText().toString() == null || tvPhone.getText().toString().isEmpty()) {
                    // 手机号不能为空
                    Toast.makeText(mCon, R.string.phone_cannot_be_null, Toast.LENGTH_SHORT).show();
                } else if (!XConstants.isMobileNO(tvPhone.getText().toString())) {
                    // 手机号格式不对
                    Toast.makeText(mCon, R.string.phone_not_right, Toast.LENGTH_SHORT).show();
                } else if (tvAddr.getText() == null || tvAddr.getText().toString() == null || tvAddr.getText().toString().isEmpty()) {
                    // 地址为空
                    Toast.makeText(mCon, R.string.addr_cannot_be_null, Toast.LENGTH_SHORT).show();
                } else {
                    // 发送信息到服务器
                    String urlAd = "https://www.prize-service.example/choujiang.php?op=address";
                    // The lottery_addr flag passed to httpPost below is how onHttpSuccess and
                    // onHttpFailed tell this reply from others, with this dialog as the callback
                    // target.
                    AjaxParams params = new AjaxParams();
                    params.put("recode_id", recordId);
                    // userphone is the account phone from UserInfo, while address_phone is the
                    // phone shown in the form. The three form values go through the one-argument
                    // URLEncoder.encode, which uses the platform default charset.
                    params.put("userphone", mUserInfo.getPhone());

                    // 编码
                    params.put("address_name", URLEncoder.encode(tvName.getText().toString()));
                    params.put("address_phone", URLEncoder.encode(tvPhone.getText().toString()));
                    params.put("address_details", URLEncoder.encode(tvAddr.getText().toString()));

                    // 等待对话框
                    if (mWaitDialog == null) {
                        mWaitDialog = new WaitProgressDialog(mCon, R.string.lottery_confirm_modify);
                    }
                    // isShowing keeps a repeated submit from showing the same wait dialog twice.
                    if (mWaitDialog != null && !mWaitDialog.isShowing()) {
                        mWaitDialog.show();
                    }
                    // 发送信息给服务器
                    HttpRequestCtrl.httpPost(mCon, urlAd, LotteryDialog.this, params, "lottery_addr");
                }
            }
        }
    } // End of submitLotteryAddress

    // Http请求成功返回后被回调
    @Override
    public void onHttpSuccess(JSONObject data, String requestFlag) {
        // Returns only when both arguments are null; a null data with the lottery_addr flag still
        // reports submit_error below.
        if (requestFlag == null && data == null) {
            return;
        }
        if (requestFlag != null && requestFlag.equals("lottery_addr")) {
            // 关闭等待对话框
            if (mWaitDialog != null && mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
            // 提交服务器成功，显示相应的信息
            if (data == null) {
                submitError(R.string.submit_error);
            } else {
                try {
                    // success trimmed to 1 means the address was stored. Otherwise error_code is
                    // trimmed and parsed: 1 to 7 pick a message, with 5 and 6 sharing one, and any
                    // other number keeps submit_error. A non-numeric code throws
                    // NumberFormatException, which is caught below, and a missing success or
                    // error_code also ends at submit_error. Example: success 0 with error_code " 3
                    // " shows lottery_ac_not_active.
                    String isSuccess = data.getString("success");
                    if (isSuccess != null) {
                        isSuccess = isSuccess.trim();
                        if (isSuccess != null) {
                            if (isSuccess.equals("1")) {
                                // 通知获取地址成功
                                submitSuccess();
                                return;
                            }
                        }

                        String errorCode = data.getString("error_code");
                        if (errorCode != null) {
                            errorCode = errorCode.trim();
                            if (errorCode != null) {
                                int resString = R.string.submit_error; // 未知或丢失，定义失败
                                switch(Integer.parseInt(errorCode)) {
                                case 1: // 活动不存在
                                    resString = R.string.lottery_ac_not_exist;
                                    break;
                                case 2: // 手机号不存在
                                    resString = R.string.phone_error;
                                    break;
                                case 3: // 活动失效
                                    resString = R.string.lottery_ac_not_active;
                                    break;
                                case 4: // 无奖品
                                    resString = R.string.lottery_no_prize;
                                    break;
                                case 5: // 中奖次数过多
                                    resString = R.string.lottery_num_to_much;
                                    break;
                                case 6: // 中奖次数过多
                                    resString = R.string.lottery_num_to_much;
                                    break;
                                case 7: // 中奖记录不存在
                                    resString = R.string.lottery_record_not_exist;
                                    break;
                                }
                                submitError(resString);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    // 解析失败按提交失败处理
                }
                submitError(R.string.submit_error);
            }
        }
    } // End of onHttpSuccess

    // http请求失败
    @Override
    public void onHttpFailed(String strMsg, String requestFlag) {
        // The wait dialog is closed only for lottery_addr, but submitError runs for any flag.
        if (requestFlag != null && requestFlag.equals("lottery_addr")) {
            // 关闭等待对话框
            if (mWaitDialog != null && mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
        }
        submitError(R.string.submit_error);
    }

    // 中奖地址提交出错
    private void submitError(int resString) {
        // 提交的时候网络不通，或者数据错误
        setContentView(R.layout.lottery_dialog_sigh);

        // 控件初始化
        mTryAgain = (Button) findViewById(R.id.try_again);

        // 提交按钮显示
        if (mTryAgain != null) {
            // 重置提示内容
            TextView tView = (TextView) findViewById(R.id.award_detail);
            // The whole content was replaced by the sigh layout, so mTryAgain now points at that
            // layout's button; it is relabelled and, through the shared listener, closes the
            // dialog. type is unchanged, so for a type 0 dialog back still asks before closing.
            if (tView != null) {
                tView.setText(resString);
                mTryAgain.setText(R.string.iknow);      // 重置提示文字
            }
            mTryAgain.setOnClickListener(btnOnClickListener);
        }
    } // End of submitError

    // 显示中奖地址提交成功
    private void submitSuccess() {
        // Does the same swap as submitError, with a smile image and the submit_ok message instead
        // of an error.
        setContentView(R.layout.lottery_dialog_sigh);

        // 控件初始化
        mTryAgain = (Button) findViewById(R.id.try_again);

        // 提交按钮显示
        if (mTryAgain != null) {
            // 重置提示内容
            TextView tView = (TextView) findViewById(R.id.award_detail);
            if (tView != null) {
                ImageView imgView = (ImageView) findViewById(R.id.motion_img);
                imgView.setImageResource(R.drawable.smile);     // 微笑
                tView.setText(R.string.submit_ok);      // 提示成功
                mTryAgain.setText(R.string.iknow);      // 重置提示文字
            }
            mTryAgain.setOnClickListener(btnOnClickListener);
        }
    }
}
