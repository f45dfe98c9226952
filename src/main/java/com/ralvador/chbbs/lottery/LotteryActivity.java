/*
 * Runs a prize-wheel lottery screen: it loads the user's profile, then the current activity's
 * prize list, then the user's remaining draw count, each request sent from the previous response's
 * branch in onHttpSuccess, which dispatches on the request flag. A draw sends the do_lottery
 * request and, after one second without an answer, spins the wheel in full turns while it waits.
 * The answer is stored in the pointer view's tag, so setErrorTag and the waiting spin's listeners
 * can act on it, whichever comes first. The result spin stops on the won slot, or on a no-prize
 * slot on error, and its end listener shows a LotteryDialog and refreshes the draw count.
 * startDegree carries the wheel's cumulative rotation across all animations, and a Timer toggles
 * the light ring between draws.
 */
package com.ralvador.chbbs.lottery;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.pointsclub.AddressItemInfo;
import com.ralvador.chbbs.pointsclub.UserInfo;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import reco.frame.tv.view.TvButton;

/**
 * Implements HttpRequestInterface so every request below answers through onHttpSuccess or
 * onHttpFailed with the flag string given when it was sent; those flags are the only link between
 * a request and its handling branch.
 */
public class LotteryActivity extends Activity implements HttpRequestInterface {
    /**
     * Length of one full wheel turn in ms; also the delay before the waiting spin starts, and the
     * unit that realRotate multiplies by the lap count.
     */
    private static final long ONE_WHEEL_TIME = 1000;
    /**
     * Handler message id posted by the lights Timer on every tick.
     */
    private static final int LIGHTS_MSG = 101;
    private boolean lightsOn = true;
    /**
     * Pointer tag for a failed draw; any tag at or below this value, LOTTERY_ERROR_CHANCE_OVER
     * included, sends the wheel to lotteryError.
     */
    private static final int LOTTERY_ERROR = -10000;
    /**
     * Tag written by lotteryError so an error is handled once: it is positive but excluded from
     * the prize-index checks, and it is never copied to mRoundMenuView, which keeps the original
     * error code for the end dialog.
     */
    private static final int LOTTERY_ERROR_ALREADY = 10000;
    /**
     * Set when the server answers with error_code 5; onAnimationEnd reads it from mRoundMenuView's
     * tag to choose the lottery_num_to_much message.
     */
    private static final int LOTTERY_ERROR_CHANCE_OVER = -10001;
    /**
     * Message id that starts tryRotate one ONE_WHEEL_TIME after a click; setErrorTag removes it
     * when the result arrives first.
     */
    private static final int TRY_ROTATE_DELAY = 102;
    private ImageView mIvLights = null;
    private ImageView mIvPointer = null;
    private LinearLayout mLotteryLayout = null;
    private FrameLayout mWaitProgressLayout = null;
    private RoundMenuView mRoundMenuView = null;
    private FrameLayout mWheel = null;
    private LotteryDialog mLotteryDialog = null;
    private TextView mFreeTimesAndCoin;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Whole turns added to a winning spin, one entry picked at random per draw; (int)
     * (Math.random() * 4) yields 0 to 3, so every pick is a valid index.
     */
    private int[] laps = new int[]{8, 6, 7, 6};
    /**
     * Cumulative rotation of mWheel in degrees; each animation starts here and adds its increase,
     * so consecutive spins continue from where the wheel stopped. Only its value modulo 360
     * affects where the next spin lands.
     */
    private int startDegree = 0;
    /**
     * Set once a non-empty prize list is loaded; gates the try_lucky button and chooses the
     * back-press path.
     */
    private boolean isLotteryDetailGet = false;
    private LotteryDetailInfo mLotteryDetailInfo = null;
    private LotteryRecordInfo mLotteryRecordInfo = null;
    private UserInfo mUserInfo;
    /**
     * -1 means the count is not known: getLotteryTimes resets it before each request, and clicks
     * are refused with a toast until the lottery_times answer arrives.
     */
    private int lotteryTimes = -1;
    /**
     * True from a click until flashLights runs after the result animation; blocks a second draw
     * while the wheel is turning.
     */
    private boolean isLotterying = false;
    private TvButton mTvButton = null;
    /**
     * Delivery details filled from the address response and handed to the dialog for prizes of
     * type S.
     */
    String mAddrString = null;
    String mName = null;
    String mPhone = null;

    /**
     * Result of the current do_lottery request; if it is non-null when the result spin ends, the
     * server returned data and the dialog follows its prize type.
     */
    private class LotteryRecordInfo {
        public String pType;
        public String pName;
        public String pImg;
        public String phone;
        public String isGet;
        public String createTime;
        public String recodeId;
    }

    /**
     * Start angle of each prize slot, i * 360 / awardCount; realRotate reads the entry at the won
     * prize's index.
     */
    private ArrayList<Integer> angles = new ArrayList<Integer>();
    /**
     * Number of prize slots; zero until the prize list loads, which makes clicks do nothing.
     */
    private int awardCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_lottery);
        initTopbar();
        initUI();
        // Starts the load chain: profile, then now_activity, then lottery_times, each sent from
        // the previous response's handler.
        getUserInfo();
    }

    private void getAddressList() {
        // Answered under mall_get_address, which only fills mAddrString, mName and mPhone; the
        // draw does not wait for it.
        String strUrl = "https://uapi.account.example/v2/user/getDeliveryAddrList?token=" + XConstants.getCHUToken() + "&openId=" + XConstants.getCHUOpenId() + "&livemode=1";
        HttpRequestCtrl.httpRequestNoRetry(LotteryActivity.this, strUrl, LotteryActivity.this, "mall_get_address");
    }

    /**
     * Sent only after a profile answer has been parsed, so mUserInfo is set before the prize list
     * and the later getLotteryTimes call.
     */
    private void loadLotteryDetail() {
        String strUrl = "http://www.lottery.example/choujiang.php?op=now_activity";
        HttpRequestCtrl.httpRequestNoRetry(this, strUrl, this, "now_activity");
    }

    private void getLotteryTimes() {
        // The activity id and the user's phone both go into the URL, so this needs the activity
        // and profile answers first; it runs from the now_activity handler and again after each
        // finished draw.
        if (mLotteryDetailInfo == null || mUserInfo == null) {
            Toast.makeText(this, R.string.info_not_get, Toast.LENGTH_LONG).show();
            return;
        }
        // Clearing both before the request makes clicks wait for the fresh count and drops the
        // previous draw's record, which the end listener has already used.
        lotteryTimes = -1;
        mLotteryRecordInfo = null;
        String strUrl = "http://www.lottery.example/choujiang.php?op=get_activity_times&activity_id=" + mLotteryDetailInfo.getId() + "&userphone=" + mUserInfo.getPhone();
        HttpRequestCtrl.httpRequestNoRetry(this, strUrl, this, "lottery_times");
    }


    private void initTopbar() {
        TextView tvMain = (TextView) findViewById(R.id.tv_main);
        tvMain.setText(getString(R.string.lottery));

        View v = findViewById(R.id.tv_second);
        v.setVisibility(View.GONE);
    }

    public void getUserInfo() {
        // A stored password other than null or the text null picks the newer profile endpoint with
        // retries; otherwise the older endpoint is used without retries. Their answers are parsed
        // by separate branches because the field names differ.
        String password = Config.getUserPassword(getApplicationContext());

        if (password != null && !password.equals("null")) {
            String strUrl = XConstants.X_NEW_USERINFO_GET;
            HttpRequestCtrl.httpRequest(this, strUrl, this, "user_info_new");
        } else {
            String strUrl = Config.ServerApi + "user_info";
            HttpRequestCtrl.httpRequestNoRetry(this, strUrl, this, "user_info");
        }
    }

    private void initUI() {
        mAddrString = null;
        mName = null;
        mPhone = null;

        mWaitProgressLayout = (FrameLayout) findViewById(R.id.wait_progress_layout);
        mLotteryLayout = (LinearLayout) findViewById(R.id.lottery_layout);

        mFreeTimesAndCoin = (TextView) this.findViewById(R.id.free_times_and_coin);
        mFreeTimesAndCoin.setText("");

        mIvLights = (ImageView) findViewById(R.id.lights);
        mIvPointer = (ImageView) findViewById(R.id.pointer);

        mRoundMenuView = (RoundMenuView) findViewById(R.id.myRoundMenu);
        mWheel = (FrameLayout) findViewById(R.id.wheel);

        // angles is filled when the prize list arrives, so each creation starts with it empty.
        angles.clear();

        // Tapping the pointer starts a draw through the same listener the try_lucky button uses.
        mIvPointer.setOnClickListener(lotteryClickListener);
        mTvButton = (TvButton) findViewById(R.id.try_lucky);
        mTvButton.setBoarder(XConstants.NORMAL_BORDER);
    }

    public void onButton(View v) {
        switch (v.getId()) {
            case R.id.try_lucky:
                // Offline: replaces any shown dialog with mode 4, the same dialog the draw
                // listener shows when offline.
                if (!XConstants.isNetworkAvailable(LotteryActivity.this)) {
                    if (mLotteryDialog != null && mLotteryDialog.isShowing()) {
                        mLotteryDialog.dismiss();
                    }
                    mLotteryDialog = new LotteryDialog(LotteryActivity.this, 4);
                    mLotteryDialog.show();
                } else if (isLotteryDetailGet) {
                    lotteryClickListener.onClick(v);
                }
                break;
            case R.id.layout_topbar_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onHttpSuccess(JSONObject obj, String requestFlag) {
        // A null flag cannot be matched to any request, so the answer is ignored.
        if (requestFlag == null) {
            return;
        }

        // A null body counts as failure for the flags the screen depends on: a failed draw, or the
        // empty state for profile and activity loads; other flags just return.
        if (obj == null) {
            if (requestFlag.equals("do_lottery")) {
                setErrorTag(LOTTERY_ERROR);
            } else if (requestFlag.startsWith("user_info")
                    || requestFlag.equals("now_activity")) {
                checkEmpty();
            }
            return;
        }

        JSONObject dataObj = null;
        try {
            if (requestFlag.equals("lottery_times")) {
                if (obj == null) {
                    return;
                }


                // success is compared as trimmed text, so " 1" also counts; any other value leaves
                // lotteryTimes at -1, so clicks keep being refused.
                String success = obj.getString("success");

                if (success != null) {
                    success = success.trim();
                }

                if (success == null || !success.equals("1")) {
                    return;
                }

                dataObj = obj.getJSONObject("data");

                if (dataObj == null) {
                    return;
                }

                // The count is shown through the free_times_and_coin format, followed by the coin
                // balance and the coin label.
                lotteryTimes = dataObj.getIntValue("times");

                if (mUserInfo != null) {
                    mFreeTimesAndCoin.setText(getString(R.string.free_times_and_coin, lotteryTimes) + mUserInfo.getHB()
                            + getString(R.string.ch_coin));
                } else {
                    mFreeTimesAndCoin.setText("");
                }
            } else if (requestFlag.equals("do_lottery")) {
                if (obj == null) {
                    setErrorTag(LOTTERY_ERROR);
                    return;
                }

                String success = obj.getString("success");

                if (success != null) {
                    success = success.trim();
                }

                if (success == null || !success.equals("1")) {
                    // error_code 5 is reported as running out of chances, any other failure as a
                    // general error; either way setErrorTag sends the wheel to the no-prize slot.
                    String error_code = obj.getString("error_code");

                    if (error_code != null && error_code.equals("5")) {
                        setErrorTag(LOTTERY_ERROR_CHANCE_OVER);
                        return;
                    }

                    setErrorTag(LOTTERY_ERROR);

                    return;
                }

                dataObj = obj.getJSONObject("data");

                if (dataObj == null) {
                    setErrorTag(LOTTERY_ERROR);
                    return;
                }

                // 本地当前次抽奖记录
                mLotteryRecordInfo = new LotteryRecordInfo();
                dataObj = obj.getJSONObject("data");
                mLotteryRecordInfo.pType = dataObj.getString("prize_type");
                mLotteryRecordInfo.pName = dataObj.getString("prize_name");

                // Coin prizes get the coin label appended exactly as the now_activity parser does,
                // so the name equals the one stored in the prize list for the match below.
                if (mLotteryRecordInfo.pType.equals("H")) {
                    if (!mLotteryRecordInfo.pName.contains(getString(R.string.ch_coin))) {
                        mLotteryRecordInfo.pName = mLotteryRecordInfo.pName + getString(R.string.ch_coin);
                    }
                }

                mLotteryRecordInfo.pImg = dataObj.getString("prize_img");
                mLotteryRecordInfo.phone = dataObj.getString("userphone");
                mLotteryRecordInfo.isGet = dataObj.getString("is_get");
                mLotteryRecordInfo.createTime = dataObj.getString("create_time");
                mLotteryRecordInfo.recodeId = dataObj.getString("recode_id");

                // 在奖品列表中查找抽中奖品的位置
                ArrayList<LotteryDetailInfo.PrizeItemInfo> pList = mLotteryDetailInfo.getPrizeList();
                // The won prize is found by name, type and image together, and the first match
                // gives the wheel index. With no match the draw is handled as an error, but
                // mLotteryRecordInfo stays set, so the end dialog still follows the record's prize
                // type.
                if (pList != null) {
                    for (int i = 0; i < pList.size(); i++) {
                        if (pList.get(i).getName()
                                .equals(mLotteryRecordInfo.pName)
                                && pList.get(i).getType()
                                .equals(mLotteryRecordInfo.pType)
                                && pList.get(i).getImage()
                                .equals(mLotteryRecordInfo.pImg)) {
                            // A non-negative index is the target slot: setErrorTag spins there now
                            // if the waiting spin has not begun, otherwise the waiting spin's
                            // listener picks it up.
                            setErrorTag(i);
                            return;
                        }
                    }
                }
                setErrorTag(LOTTERY_ERROR);
                return;
            } else if (requestFlag.equals("now_activity")) {
                if (obj == null) {
                    checkEmpty();
                    return;
                }

                String success = obj.getString("success");

                if (success != null) {
                    success = success.trim();
                }

                if (success == null || !success.equals("1")) {
                    checkEmpty();
                    return;
                }

                dataObj = obj.getJSONObject("data");

                if (dataObj == null) {
                    checkEmpty();
                    return;
                }

                // A fresh detail object is built on every now_activity answer, including those
                // that follow a coin prize refreshing the profile.
                mLotteryDetailInfo = new LotteryDetailInfo();

                mLotteryDetailInfo.setName(dataObj.getString("name"));
                mLotteryDetailInfo.setId(dataObj.getString("activity_id"));

                mLotteryDetailInfo.setDefaultText1(dataObj.getString("text1"));
                mLotteryDetailInfo.setDefaultText2(dataObj.getString("text2"));
                mLotteryDetailInfo.setDefaultText3(dataObj.getString("text3"));
                mLotteryDetailInfo.setDefaultText4(dataObj.getString("text4"));
                mLotteryDetailInfo.setDefaultText5(dataObj.getString("text5"));

                mLotteryDetailInfo.setDefaultImage1(dataObj.getString("img1"));
                mLotteryDetailInfo.setDefaultImage2(dataObj.getString("img2"));
                mLotteryDetailInfo.setDefaultImage3(dataObj.getString("img3"));
                mLotteryDetailInfo.setDefaultImage4(dataObj.getString("img4"));
                mLotteryDetailInfo.setDefaultImage5(dataObj.getString("img5"));

                JSONArray prizeArray = dataObj.getJSONArray("prize_list");
                JSONObject prizeObj = null;
                LotteryDetailInfo.PrizeItemInfo itemInfo;
                ArrayList<LotteryDetailInfo.PrizeItemInfo> pList = null;

                if (prizeArray != null) {
                    pList = new ArrayList<LotteryDetailInfo.PrizeItemInfo>();

                    for (int i = 0; i < prizeArray.size(); i++) {
                        // A failed cast here, or a missing prize_type in the equals call below,
                        // throws to the outer catch, which shows the empty state if no list is
                        // loaded yet.
                        prizeObj = (JSONObject) prizeArray.get(i);

                        if (prizeObj == null) {
                            continue;
                        }

                        itemInfo = mLotteryDetailInfo.new PrizeItemInfo();

                        itemInfo.setId(prizeObj.getString("prize_id"));
                        itemInfo.setName(prizeObj.getString("prize_name"));

                        String pType = prizeObj.getString("prize_type");

                        if (pType.equals("H")) {
                            if (!itemInfo.getName().contains(getString(R.string.ch_coin))) {
                                itemInfo.setName(itemInfo.getName() + getString(R.string.ch_coin));
                            }
                        }

                        itemInfo.setType(prizeObj.getString("prize_type"));

                        itemInfo.setImage(prizeObj.getString("prize_img"));

                        itemInfo.setImageOnWheel(prizeObj.getString("prize_img_dzp"));

                        // Type X entries are inserted at the front, so they fill the lowest
                        // indices in reverse arrival order; lotteryError looks for them there.
                        // Example: arrival A, X1, B, X2 gives X2, X1, A, B.
                        if ("X".equals(itemInfo.getType())) {
                            pList.add(0, itemInfo);
                        } else {
                            pList.add(itemInfo);
                        }
                    }
                }

                if (pList != null && pList.size() > 0) {
                    mLotteryDetailInfo.setPrizeList(pList);
                    isLotteryDetailGet = true;

                    awardCount = pList.size();

                    // Slot start angles by integer division: 8 prizes give 0, 45, 90 ... 315; 7
                    // give 0, 51, 102 ... 308. Entries are appended without clearing, and
                    // realRotate reads by index from the front of the list.
                    for (int i = 0; i < awardCount; i++) {
                        angles.add(i * 360 / awardCount);
                    }

                    mRoundMenuView.setChildMenuSize(awardCount, mLotteryDetailInfo);
                } else {
                    checkEmpty();
                    return;
                }

                // The wheel is shown only once prizes exist; the draw count request follows
                // because it needs the activity id set above.
                mLotteryLayout.setVisibility(View.VISIBLE);
                mWaitProgressLayout.setVisibility(View.GONE);

                getLotteryTimes();
            } else if (requestFlag.equals("user_info_new")) {
                // status 0 is success; any other status, or a non-numeric hb that makes parseInt
                // throw, ends in checkEmpty.
                int status = obj.getIntValue("status");
                JSONObject jsonObjs = null;
                if (status != 0) {
                    checkEmpty();
                    return;
                } else {
                    jsonObjs = obj.getJSONObject("data");
                }

                String hb = jsonObjs.getString("hb");

                mUserInfo = new UserInfo();
                mUserInfo.setHB(Integer.parseInt(hb));

                mUserInfo.setUserId(Config.getUserId(getApplicationContext()));
                mUserInfo.setUserName(jsonObjs.getString("username"));
                mUserInfo.setRealName(jsonObjs.getString("realname"));
                mUserInfo.setPhone(jsonObjs.getString("userphone"));
                mUserInfo.setProvince(jsonObjs.getString("province"));
                mUserInfo.setCity(jsonObjs.getString("city"));
                mUserInfo.setDistrict(jsonObjs.getString("dist"));
                mUserInfo.setCommunity(jsonObjs.getString("community"));
                mUserInfo.setDetailAddr(jsonObjs.getString("suite"));

                String head = jsonObjs.getString("middleAvatar");

                if (head != null && !head.isEmpty()) {
                    mUserInfo.setHeadLogo(jsonObjs.getString("middleAvatar"));
                }

                // The count is shown only if known; on the first load it is still -1, so the text
                // stays empty until lottery_times answers.
                if (lotteryTimes != -1) {
                    mFreeTimesAndCoin.setText(getString(R.string.free_times_and_coin, lotteryTimes) + mUserInfo.getHB() + getString(R.string.ch_coin));
                } else {
                    mFreeTimesAndCoin.setText("");
                }

                loadLotteryDetail();
            } else if (requestFlag.equals("user_info")) {
                int status = obj.getIntValue("status");
                JSONObject jsonObjs = null;

                if (status != 0) {
                    checkEmpty();
                    return;
                } else {
                    jsonObjs = obj.getJSONObject("data");
                }

                String hb = jsonObjs.getString("hb");

                mUserInfo = new UserInfo();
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

                // The older profile path shows 0 in place of an unknown count.
                mFreeTimesAndCoin.setText(getString(R.string.free_times_and_coin, lotteryTimes < 0 ? 0 : lotteryTimes) + mUserInfo.getHB() + getString(R.string.ch_coin));

                loadLotteryDetail();
            } else if ("mall_get_address".equalsIgnoreCase(requestFlag)) {

                JSONArray jsonObjs = null;
                // A missing data array makes size() throw, which the outer catch only prints,
                // leaving the address fields as they were.
                jsonObjs = obj.getJSONArray("data");

                ArrayList<AddressItemInfo> mAddrList = new ArrayList<AddressItemInfo>();
                mAddrList.clear();

                int size = jsonObjs.size();
                JSONObject jsonObj = null;
                for (int i = 0; i < size; i++) {
                    // An entry that fails the cast or is null is skipped, and the rest of the list
                    // is still read.
                    try {
                        jsonObj = (JSONObject) jsonObjs.get(i);
                        if (jsonObj == null) {
                            continue;
                        }
                    } catch (Exception e) {
                        continue;
                    }
                    AddressItemInfo addr = new AddressItemInfo();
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

                AddressItemInfo choosenAddr = null;

                int defaultIndex = -1;
                // Scanning from the end picks the last entry with isDefault 1; with none marked,
                // the last entry is used.
                for (int i = mAddrList.size() - 1; i >= 0; i--) {
                    if (mAddrList.get(i).getIsDefault() == 1) {
                        defaultIndex = i;
                        break;
                    }
                }

                if (defaultIndex >= 0 && defaultIndex < mAddrList.size()) {
                    choosenAddr = mAddrList.get(defaultIndex);
                } else {
                    defaultIndex = mAddrList.size() - 1;
                    if (defaultIndex >= 0) {
                        choosenAddr = mAddrList.get(defaultIndex);
                    }
                }

                if (choosenAddr != null) {
                    mAddrString = choosenAddr.getAddress();
                    mName = choosenAddr.getName();
                    mPhone = choosenAddr.getPhone();
                } else {
                    // No saved address: fall back to the default address text and the profile's
                    // real name, or the username when the real name is empty or the text null;
                    // without a profile, name and phone keep their earlier values.
                    mAddrString = XConstants.getDefaultAddr();
                    if (mUserInfo != null) {
                        mName = mUserInfo.getRealName();

                        if (mName == null || mName.isEmpty() || mName.equalsIgnoreCase("null")) {
                            mName = mUserInfo.getUserName();
                        }
                        mPhone = mUserInfo.getPhone();
                    }
                }

            }
        } catch (Exception e) {
            // A parse failure is mapped like a network failure for the flags that drive the
            // screen; lottery_times and address errors are only printed.
            e.printStackTrace();

            if (requestFlag != null && requestFlag.equals("now_activity")) {
                checkEmpty();
            } else if (requestFlag != null && requestFlag.equals("do_lottery")) {
                setErrorTag(LOTTERY_ERROR);
            } else if (requestFlag != null && requestFlag.startsWith("user_info")) {
                checkEmpty();
            }
        }
    }

    /**
     * Acts only while no prize list is loaded, so a later failed profile or activity reload leaves
     * a working wheel; otherwise it shows the empty text and hides the lottery and progress
     * layouts.
     */
    private void checkEmpty() {
        if (mLotteryDetailInfo == null || mLotteryDetailInfo.getPrizeList() == null || mLotteryDetailInfo.getPrizeList().size() <= 0) {
            TextView tView = (TextView) findViewById(R.id.empty);

            if (tView != null) {
                tView.setVisibility(View.VISIBLE);
            }

            mLotteryLayout.setVisibility(View.INVISIBLE);

            if (mWaitProgressLayout != null) {
                mWaitProgressLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onHttpFailed(String strMsg, String requestFlag) {
        if (requestFlag == null) {
            return;
        }

        // Same mapping as a null body in onHttpSuccess: a failed draw goes to the no-prize slot,
        // failed loads show the empty state, and lottery_times or address failures are ignored.
        if (requestFlag != null && requestFlag.equals("do_lottery")) {
            setErrorTag(LOTTERY_ERROR);
        } else if (requestFlag != null && requestFlag.equals("now_activity")) {
            checkEmpty();
        } else if (requestFlag != null && requestFlag.equals("user_info") || requestFlag.equals("user_info_new")) {
            checkEmpty();
        }
    }

    private View.OnClickListener lotteryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!XConstants.isNetworkAvailable(LotteryActivity.this)) {
                if (mLotteryDialog != null && mLotteryDialog.isShowing()) {
                    mLotteryDialog.dismiss();
                }
                mLotteryDialog = new LotteryDialog(LotteryActivity.this, 4);
                mLotteryDialog.show();
            } else {
                // Ignored before prizes load or while a draw is running.
                if (awardCount <= 0 || isLotterying) {
                    return;
                }

                if (lotteryTimes < 0) {
                    Toast.makeText(LotteryActivity.this, R.string.lottery_times_not_get, Toast.LENGTH_SHORT).show();
                    return;
                } else if (lotteryTimes == 0) {
                    Toast.makeText(LotteryActivity.this, R.string.lottery_times_none, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Freezes the light ring for the whole draw; flashLights restarts it when the
                // result animation ends.
                stopTimer();

                isLotterying = true;

                // -1 in both tags marks the result as pending: it is neither a prize index nor at
                // or below LOTTERY_ERROR, so the spin listeners keep waiting.
                mIvPointer.setTag(Integer.valueOf(-1));
                mRoundMenuView.setTag(Integer.valueOf(-1));

                // Sends do_lottery; its answer reaches setErrorTag, which spins straight to the
                // result if the waiting spin has not begun, or leaves the tag for the waiting
                // spin's listener.
                lotteryTry();

                // Reset for each draw, so a result that arrives within the first ONE_WHEEL_TIME is
                // spun to directly by setErrorTag.
                isTryRotateStart = false;
                Message message = Message.obtain();
                message.what = TRY_ROTATE_DELAY;
                // After one second without a result the handler starts tryRotate; setErrorTag
                // removes this message when the result comes first.
                mHandler.sendMessageDelayed(message, ONE_WHEEL_TIME);

                //此处更新地址
                getAddressList();

            }
        }
    };

    /**
     * Created on the activity's thread, so light ticks posted from the Timer thread and the
     * delayed spin message are both handled on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message inputMessage) {
            switch (inputMessage.what) {
                case LIGHTS_MSG:
                    // Alternates between the two light images on each tick; lightsOn records which
                    // one is shown.
                    if (lightsOn) {
                        mIvLights.setImageResource(R.drawable.lights2);
                        lightsOn = false;
                    } else {
                        mIvLights.setImageResource(R.drawable.lights);
                        lightsOn = true;
                    }
                    break;
                case TRY_ROTATE_DELAY:
                    tryRotate();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Also the point where a draw counts as over: isLotterying is cleared here, at the end of
     * every result animation and on resume. stopTimer runs first so only one Timer ticks at a
     * time.
     */
    private void flashLights() {
        stopTimer();

        isLotterying = false;

        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(LIGHTS_MSG);
            }
        };
        // First tick at once, then every 600 ms; the Timer thread only posts LIGHTS_MSG and leaves
        // the view change to mHandler.
        mTimer.schedule(mTimerTask, 0, 600);
    }

    @Override
    protected void onPause() {
        //友盟页面采样
        MobclickAgent.onPause(this);
        super.onPause();
        // No light ticks while paused; onResume restarts them.
        stopTimer();
    }

    @Override
    protected void onResume() {
        //友盟页面采样
        MobclickAgent.onResume(this);
        super.onResume();
        flashLights();
    }

    /**
     * Removing queued LIGHTS_MSG drops a tick posted before the cancel, so the image does not
     * change after stopping.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        mHandler.removeMessages(LIGHTS_MSG);
    }

    @Override
    public void onBackPressed() {
        // Once the prize list is loaded, back follows the normal path; before that, the wait view
        // is hidden and the activity finishes directly.
        if (isLotteryDetailGet || mWaitProgressLayout == null) {
            super.onBackPressed();
        } else {
            mWaitProgressLayout.setVisibility(View.GONE);

            finish();
        }
    }

    private void lotteryTry() {
        if (mLotteryDetailInfo == null || mUserInfo == null) {
            Toast.makeText(this, R.string.info_not_get, Toast.LENGTH_LONG).show();
            return;
        }

        // Clearing the record first means the end listener sees one only if this draw's answer
        // carried data.
        mLotteryRecordInfo = null;

        String strUrl = "http://www.lottery.example/choujiang.php?op=do_lottery&activity_id=" + mLotteryDetailInfo.getId() + "&userphone=" + mUserInfo.getPhone();
        HttpRequestCtrl.httpRequestNoRetry(this, strUrl, this, "do_lottery");
    }

    /**
     * The pointer tag holds the draw's state (-1 pending, a prize index, or an error code) read by
     * the waiting spin's listeners; mRoundMenuView's tag keeps the first error code because
     * LOTTERY_ERROR_ALREADY is not copied there.
     */
    private void setErrorTag(int tagValue) {
        mIvPointer.setTag(tagValue);
        if (tagValue != LOTTERY_ERROR_ALREADY) {
            mRoundMenuView.setTag(tagValue);
        }

        // Once a result is known, the delayed waiting spin is no longer needed.
        mHandler.removeMessages(TRY_ROTATE_DELAY);

        // If the waiting spin has not started, act now: a prize index spins to it, an error code
        // goes to lotteryError, and LOTTERY_ERROR_ALREADY does nothing, which stops lotteryError's
        // own call here from recursing.
        if (!isTryRotateStart) {
            int index = (Integer) mIvPointer.getTag();

            if (index >= 0 && index != LOTTERY_ERROR_ALREADY) {
                realRotate(mLotteryDetailInfo.getPrizeList(), index);
            } else if (index <= LOTTERY_ERROR) {
                lotteryError();
            }
        }
    }

    /**
     * Marks the error as handled first, so the waiting spin's listeners stop calling back here,
     * then spins to the last X slot.
     */
    private void lotteryError() {
        setErrorTag(LOTTERY_ERROR_ALREADY);

        // Without a prize list there is no slot to stop at: the wheel animation is cleared and the
        // lights restart, with no dialog.
        if (mLotteryDetailInfo == null || mLotteryDetailInfo.getPrizeList() == null) {
            mWheel.clearAnimation();
            flashLights();
            return;
        }

        // with no 'no prize' entry the wheel stops at the first prize; the failure dialog follows
        int noPrizeIndex = 0;

        ArrayList<LotteryDetailInfo.PrizeItemInfo> pList = mLotteryDetailInfo.getPrizeList();

        // No break, so the last X entry wins; since X entries sit at the front, it is the last of
        // them.
        for (int i = 0; i < pList.size(); i++) {
            if (pList.get(i) != null && "X".equals(pList.get(i).getType())) {
                noPrizeIndex = i;
            }
        }

        errorRotate(pList, noPrizeIndex);
    }

    /**
     * Targets slot index by the turn that brings it under the pointer, plus whole laps. With step
     * = 360 / awardCount (integer division), base = ((360 - startDegree % 360) / step - index) *
     * step. Example: 6 prizes, step 60, startDegree 0, index 2: (6 - 2) * 60 = 240; with lap 7 the
     * increase is 240 + 2520 = 2760, and startDegree becomes 2760.
     */
    private void realRotate(ArrayList<LotteryDetailInfo.PrizeItemInfo> pList, int index) {
        final int lap = laps[(int) (Math.random() * 4)];
        final int angle = angles.get(index);

        // A negative base is absorbed by the laps: from startDegree 2760 (2760 % 360 = 240) to
        // index 4 it is (2 - 4) * 60 = -120, and at least 6 laps keep the total positive.
        int increaseDegree = ((360 - (startDegree % 360)) / (360 / awardCount) - index) * (360 / awardCount);

        increaseDegree = increaseDegree + lap * 360;

        RotateAnimation rotateAnimation = new RotateAnimation(startDegree,
                startDegree + increaseDegree, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        startDegree += increaseDegree;
        // angle is below 360 for every slot, so angle / 360 is 0 in integer math and the duration
        // is lap * ONE_WHEEL_TIME, 6 to 8 seconds.
        long time = (angle / 360 + lap) * ONE_WHEEL_TIME;
        rotateAnimation.setDuration(time);
        // fillAfter holds the wheel at the end angle, which startDegree already records for the
        // next spin.
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimation.setAnimationListener(rotateEndListener);
        mWheel.startAnimation(rotateAnimation);
    }

    /**
     * Same base formula as realRotate, but folded into 0 to 359 with no laps and linear speed, a
     * short move to the no-prize slot. Example: 6 prizes, startDegree 2760, index 0: (2 - 0) * 60
     * = 120, lasting 120 / 360 * 1000 = 333 ms. From startDegree 0 to index 0 the base is 360,
     * folded to 0, so the wheel stays put.
     */
    private void errorRotate(ArrayList<LotteryDetailInfo.PrizeItemInfo> pList, int index) {
        final int angle = angles.get(index);

        int increaseDegree = ((360 - (startDegree % 360)) / (360 / awardCount) - index) * (360 / awardCount);
        // A negative base such as -120 becomes 240, the same stopping position reached turning
        // forward.
        if (increaseDegree < 0) {
            increaseDegree = 360 - Math.abs(increaseDegree);
        } else if (increaseDegree >= 360) {
            increaseDegree = increaseDegree % 360;
        }

        if (increaseDegree < 0) {
            increaseDegree = 0;
            Log.v("ZY", "someting error happen ,set increaseDegree 0");
        }

        String item = pList.get(index).getName();

        RotateAnimation rotateAnimation = new RotateAnimation(startDegree,
                startDegree + increaseDegree, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        startDegree += increaseDegree;
        long time = (long) ((increaseDegree / 360f) * ONE_WHEEL_TIME);
        rotateAnimation.setDuration(time);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setAnimationListener(rotateEndListener);
        mWheel.startAnimation(rotateAnimation);
    }

    /**
     * Runs when a result spin from realRotate or errorRotate ends.
     */
    private Animation.AnimationListener rotateEndListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // A record means do_lottery returned data: H coin prizes refresh the profile so the
            // new balance shows, S prizes get the dialog with the record id and the delivery
            // details from the address request, and all other types get the plain result dialog.
            if (mLotteryRecordInfo != null) {
                //恭喜 弹框
                if ("H".equals(mLotteryRecordInfo.pType)) {
                    if (mLotteryDialog != null && mLotteryDialog.isShowing()) {
                        mLotteryDialog.dismiss();
                    }

                    mLotteryDialog = new LotteryDialog(LotteryActivity.this, 1);
                    mLotteryDialog.setPrizeName(mLotteryRecordInfo.pName);
                    mLotteryDialog.show();

                    // Re-running getUserInfo also reloads the activity and the draw count through
                    // the load chain.
                    getUserInfo();
                } else if ("S".equals(mLotteryRecordInfo.pType)) {
                    if (mLotteryDialog != null && mLotteryDialog.isShowing()) {
                        mLotteryDialog.dismiss();
                    }

                    mLotteryDialog = new LotteryDialog(LotteryActivity.this, 0);
                    mLotteryDialog.setPrizeName(mLotteryRecordInfo.pName);

                    mLotteryDialog.setRecordId(mLotteryRecordInfo.recodeId);
                    mLotteryDialog.setUserInfo(mUserInfo, mAddrString, mName, mPhone);//填地址
                    mLotteryDialog.show();
                } else {
                    if (mLotteryDialog != null && mLotteryDialog.isShowing()) {
                        mLotteryDialog.dismiss();
                    }
                    mLotteryDialog = new LotteryDialog(LotteryActivity.this, 2);
                    mLotteryDialog.show();
                }
                //将因抽奖减少的抽奖次数更新一下吧
                getLotteryTimes();
            } else {

                if (mLotteryDialog != null && mLotteryDialog.isShowing()) {
                    mLotteryDialog.dismiss();
                }

                // No record: the original error code kept in mRoundMenuView's tag tells running
                // out of chances apart from other failures.
                if (mRoundMenuView.getTag() != null && mRoundMenuView.getTag() instanceof Integer && ((int) mRoundMenuView.getTag()) == LOTTERY_ERROR_CHANCE_OVER) {
                    mLotteryDialog = new LotteryDialog(LotteryActivity.this, 3, R.string.lottery_num_to_much);
                    mLotteryDialog.show();
                } else {
                    //抽奖失败页面
                    mLotteryDialog = new LotteryDialog(LotteryActivity.this, 3);
                    mLotteryDialog.show();
                }
            }

            // Ends the draw in every branch by clearing isLotterying and restarting the lights.
            flashLights();
        }
    };

    /**
     * Whether the waiting spin has begun for the current draw; setErrorTag acts directly only
     * while it is false.
     */
    private boolean isTryRotateStart = false;

    /**
     * Waiting spin: one linear turn per ONE_WHEEL_TIME, run 9 times (the first plus 8 repeats). A
     * listener starting the result spin replaces it as soon as the pointer tag holds a result.
     */
    private void tryRotate() {
        isTryRotateStart = true;

        int increaseDegree = 1 * 360;
        long time = 1 * ONE_WHEEL_TIME;
        RotateAnimation rotateAnimation = new RotateAnimation(startDegree,
                startDegree + increaseDegree, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(time);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setAnimationListener(tryRotateListener);
        rotateAnimation.setRepeatCount(8);

        mWheel.startAnimation(rotateAnimation);
    }

    private Animation.AnimationListener tryRotateListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animotion) {
            // A result stored between tryRotate and the first frame is acted on here, because
            // setErrorTag only stored it once isTryRotateStart was set.
            if (mIvPointer.getTag() != null && mIvPointer.getTag() instanceof Integer) {
                int index = (Integer) mIvPointer.getTag();

                if (index >= 0 && index != LOTTERY_ERROR_ALREADY) {
                    realRotate(mLotteryDetailInfo.getPrizeList(), index);
                } else if (index <= LOTTERY_ERROR) {
                    lotteryError();
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animotion) {
            // Each finished turn adds 360 so startDegree keeps matching the wheel; startDegree %
            // 360, and so the landing slot, stays unchanged.
            startDegree += 360;

            // Checked after every turn, so a result stored during the waiting spin is picked up
            // within about one ONE_WHEEL_TIME.
            if (mIvPointer.getTag() != null && mIvPointer.getTag() instanceof Integer) {
                int index = (Integer) mIvPointer.getTag();

                if (index >= 0 && index != LOTTERY_ERROR_ALREADY) {
                    realRotate(mLotteryDetailInfo.getPrizeList(), index);
                } else if (index <= LOTTERY_ERROR) {
                    lotteryError();
                }
            }
        }

        @Override
        public void onAnimationEnd(Animation animotion) {
            // all spins done without a result: a negative tag ends the lottery as failed
            if (mIvPointer.getTag() != null && mIvPointer.getTag() instanceof Integer) {
                int index = (Integer) mIvPointer.getTag();
                // LOTTERY_ERROR_ALREADY is positive and skipped here, so an error that
                // lotteryError already handled is not handled again.
                if (index < 0) {
                    lotteryError();
                }
            }
        }
    };
}
