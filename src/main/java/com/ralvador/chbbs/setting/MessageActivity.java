/*
 * Shows the user's messages in a paged, focus-driven list for remote or D-pad use, fetching 12
 * entries per page from the server and loading more when the selection or scroll reaches the last
 * row. Every server call goes through HttpRequestCtrl with this activity as callback, and
 * onHttpSuccess dispatches on the type tag given to that call. Read and delete requests append the
 * row's list position to their tag, so the response can find the row to update. The adapter and
 * the listeners share mSelectItemPos, which marks the row drawn expanded with the delete hint.
 */
package com.ralvador.chbbs.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;

import java.util.ArrayList;
import java.util.List;

import reco.frame.tv.view.TvButton;

public class MessageActivity extends Activity implements HttpRequestInterface{
    private static final int COL_COUNT = 1;
    /**
     * Page size sent as the size parameter of each list request.
     */
    private static final int QUEST_MAX_COUNT = 12;
    private static final int LIST_REQUEST_FOCUS = 0x65;
    /**
     * Next page to request, counting from 1; it advances once per article_list response.
     */
    private int       mQuestPage           = 1; 
    /**
     * Page most recently sent, or -1 when none is pending, so the guard in loadData can drop
     * repeats.
     */
    private int       mLastPage            = -1;
    private int       mPageNum             = 100;
    private int       mLastQuestPos        = 0;
    /**
     * Sent as catid with every list, read, read-all and delete request this screen makes.
     */
    private int       mId                  = 24;
    private int       mPage                = 1;
    /**
     * Position of the row drawn expanded, or -1 for none; set only through
     * MessageAdapter.setItemSelect.
     */
    private int       mSelectItemPos = -1;
    private GridView mListView;
    private MessageAdapter mAdapter;
    private List<MessageObject> dbMessageList = null;
    private WaitProgressDialog waitDialog;
    private TvButton mMarkBtn;
    
    private boolean isAllRead = false;
    /**
     * Total message count from the latest list response; it stays 0 until the first page arrives,
     * and loadData treats 0 as unknown.
     */
    private int totalCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_msg);
        initTopbar();
        initUI();
        
        loadDBInfo();
        
        loadData();
    }

    private void loadDBInfo() {
    }

    private void initTopbar() {
        TextView tv = (TextView) this.findViewById(R.id.tv_main);
        tv.setText(R.string.my_message);
        tv.setTextColor(getResources().getColor(R.color.gray_33));
        findViewById(R.id.tv_second).setVisibility(View.GONE);
    }

    private void loadData() {
        
        // Selection and scrolling both call this near the end of the list, and this guard keeps
        // the same page from going out twice. onHttpFailed clears mLastPage after a failed page, so
        // a later call asks for it again.
        if(mLastPage == mQuestPage){
            return;
        }
        // The blocking dialog only appears for the first page, so later pages load while the user
        // keeps scrolling.
        if(mQuestPage == 1){
            if(waitDialog == null){
                waitDialog = new WaitProgressDialog(this);
            }
            if(waitDialog != null && !waitDialog.isShowing()){
                waitDialog.show();
            }
        }
        
        if(mPageNum < QUEST_MAX_COUNT){
            mLastPage = mQuestPage;
        }       
        else if(mAdapter == null || totalCount <=0 || mAdapter.getCount() < totalCount){
            String url = Config.ServerApi + "article_list&size=" + QUEST_MAX_COUNT + "&catid=" + mId + "&page=" + mQuestPage;
            mLastPage = mQuestPage;
            HttpRequestCtrl.httpRequest(this, url, this, "article_list");
        }
    }

    private void initUI(){
        mListView = (GridView) findViewById(R.id.list_msg);
        mMarkBtn = (TvButton)findViewById(R.id.btn_mark_read);
        mMarkBtn.setBoarder(XConstants.getBtnBorder(this));
        mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Moving the selection onto an unread row is enough to mark it read on the server;
                // the row's flag only clears when the response comes back.
                if(mAdapter != null){
                    mAdapter.setItemSelect(position);
                    Object obj = mAdapter.getItem(position);
                    if(obj != null && obj instanceof MessageObject){
                        MessageObject msgObj = (MessageObject)obj;
                        if(msgObj.getMsg_read() == 0){
                            setMessageRead(msgObj.getId(), position);
                        }
                    }
                    // Reaching the last item requests the next page
                    if (position >= mAdapter.getCount() - 1) {
                        loadData();
                    }
                
                }
                
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            
            }
            
        });
        mListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the current selection is highlighted, or row 0 if the selection
                // is out of range. On losing focus -1 is set, so no row stays expanded.
                if(hasFocus){
                    if(mAdapter != null){
                        int selected = mListView.getSelectedItemPosition();
                        if(selected < 0 || selected >= mAdapter.getCount()){
                            selected = 0;
                        }
                        mAdapter.setItemSelect(selected);
                    }
                }else if(mAdapter != null){
                    mAdapter.setItemSelect(-1);
                }
            }
        });
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click marks the row read the same way selection does, for touch input.
                mAdapter.setItemSelect(position);
                Object obj = mAdapter.getItem(position);
                if(obj != null && obj instanceof MessageObject){
                    MessageObject msgObj = (MessageObject)obj;
                    if(msgObj.getMsg_read() == 0){
                        setMessageRead(msgObj.getId(), position);
                    }
                }
            }
           
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the idle state is checked, so one settled scroll that shows the last row
                // triggers one page load rather than one per scroll frame.
                if (mAdapter != null
                        && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (view.getLastVisiblePosition() >= mAdapter.getCount() - 1) {
                        loadData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });
    }
    
    /**
     * Dispatches clicks by view id: the mark button asks the server to mark all messages read, and
     * the top bar's left area closes the screen.
     */
    public void onButton(View v){
        switch(v.getId()){
        case R.id.btn_mark_read:
            setAllRead();
            break;
        case R.id.layout_topbar_left:
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * Keeps its own list of messages, which grows through addItems and shrinks through delete. The
     * positions used in request tags are indexes into this list.
     */
    private class MessageAdapter extends BaseAdapter{
        private Context mContext = null;
        private List<MessageObject> mMsgList = new ArrayList<MessageObject>();
         /**
          * Pressing the delete hint on a row opens the delete confirmation for the position stored
          * in its tag. It returns false so the touch still reaches normal handling.
          */
         private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 if(event.getAction() == MotionEvent.ACTION_DOWN && v != null){
                     Object tag = v.getTag();
                     if(tag != null && tag instanceof Integer){
                         int pos = ((Integer)tag).intValue();
                         checkDelete(pos);
                     }
                 }
                return false;
             }
            
         };
        
        public MessageAdapter(Context con, List<MessageObject> list){
            mContext = con;
            if(list != null && list.size() > 0){
                mMsgList.addAll(list);
            }
        }
        
        /**
         * Marks the entry read only if it is not already read, so a repeated response causes no
         * extra redraw.
         */
        public void updateRead(int pos, int read, boolean refresh){
            if(mMsgList != null && pos >=0 && pos < mMsgList.size() && mMsgList.get(pos).getMsg_read() != 1){
                mMsgList.get(pos).setMsg_read(1);
                if(refresh)
                    notifyDataSetChanged();
            }
        }
        
        public void updateAllRead(){
            if(mMsgList != null && mMsgList.size() > 0){
                for(int i=0;i<mMsgList.size();i++){
                    mMsgList.get(i).setMsg_read(1);
                }
                notifyDataSetChanged();
            }
        }
        
        /**
         * Redraws only when the position changes, because selection and focus events can repeat
         * the same position.
         */
        public void setItemSelect(int position){
            if(mSelectItemPos != position){
                mSelectItemPos = position;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            
            return mMsgList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for any out-of-range position such as -1. The listeners and the delete
            // confirmation rely on this to skip the row.
            if(mMsgList != null && position>=0&&position<mMsgList.size())
            return mMsgList.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The delete hint text is the same for every row, so it is set once when the view is
            // inflated, not on each bind.
            if(convertView == null){
                convertView = View.inflate(mContext, R.layout.li_msg, null);
                ((TextView)convertView.findViewById(R.id.tv_del)).setText(R.string.press_left_del);
            }
            TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            TextView tvDel = (TextView) convertView.findViewById(R.id.tv_del);
            TextView tvContentFull = (TextView)convertView.findViewById(R.id.tv_content_full);
            ImageView ivFlag = (ImageView)convertView.findViewById(R.id.unread_flag);
            if(mMsgList.get(position).getMsg_read() == 1){
                ivFlag.setVisibility(View.GONE);
            }else{
                ivFlag.setVisibility(View.VISIBLE);
            }
            tvContent.setText(mMsgList.get(position).getMsg_content());
            tvContentFull.setText(mMsgList.get(position).getMsg_content());
            tvTime.setText(mMsgList.get(position).getMsg_time());
            
            // The selected row swaps the short content for the full content and shows the delete
            // hint; other rows keep the hint invisible so the row keeps its layout.
            if(position == mSelectItemPos){
                tvDel.setVisibility(View.VISIBLE);
                tvContent.setVisibility(View.GONE);
                tvContentFull.setVisibility(View.VISIBLE);
            }else{
                tvDel.setVisibility(View.INVISIBLE);
                tvContent.setVisibility(View.VISIBLE);
                tvContentFull.setVisibility(View.GONE);
            }
            // Tags are rewritten on every bind because recycled views move between positions, and
            // the touch listener reads the position from the tag.
            tvDel.setTag(Integer.valueOf(position));
            tvDel.setOnTouchListener(mOnTouchListener);
            convertView.setTag(Integer.valueOf(position));
            
            
            return convertView;
        }
        public void addItems(ArrayList<MessageObject> msgList, boolean refresh) {
            if(msgList != null && msgList.size() > 0){
                mMsgList.addAll(msgList);
                if(refresh)
                    notifyDataSetChanged();
            }
            
        }
        
        /**
         * Positions after pos shift down by one once the entry is removed.
         */
        public void delete(int pos, boolean refresh){
            if(mMsgList != null && pos >=0 && pos < mMsgList.size()){
                mMsgList.remove(pos);
                if(refresh)
                    notifyDataSetChanged();
            }
        }
        
    }

    /**
     * The wait dialog is dismissed first for every response type. Any parse error is caught and
     * logged, and checkEmpty still runs afterwards.
     */
    @Override
    public void onHttpSuccess(JSONObject obj, String type) {
        if(waitDialog != null && waitDialog.isShowing()){
            waitDialog.dismiss();
        }
        if(obj == null || type == null)
            return;
        try{
            if(type.equals("article_list")){
                // The page counter advances as soon as a list response arrives, before its body is
                // parsed.
                mQuestPage++;
                JSONObject jsonInfo = obj.getJSONObject("data");
                totalCount = jsonInfo.getIntValue("total");
                JSONArray jsonObjs = jsonInfo.getJSONArray("message");
                ArrayList<MessageObject> msgList = new ArrayList<MessageObject>();
                // Entries that are not JSON objects or are null are skipped, so one bad entry
                // doesn't drop the rest of the page.
                for(int i=0;i<jsonObjs.size();i++){
                    JSONObject jsonObj;
                    try{
                        jsonObj = (JSONObject) jsonObjs.get(i);
                        if(jsonObj == null){
                            continue;
                        }
                    }catch(Exception e){
                        continue;
                    }
                    MessageObject msg = new MessageObject();
                    msg.setMsg_content(jsonObj.getString("title"));
                    msg.setId(jsonObj.getIntValue("aid"));
                    msg.setMsg_time(jsonObj.getString("dateline"));
                    msg.setMsg_read(jsonObj.getIntValue("isread"));
                    msgList.add(msg);
                }
                // The first page creates the adapter and attaches the key listener, so the
                // listener is set only once; later pages are appended to the same adapter.
                if(mAdapter == null){
                    mAdapter = new MessageAdapter(this, msgList);
                    mListView.setAdapter(mAdapter);
                    mListView.setOnKeyListener(new View.OnKeyListener() {
                        
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            boolean rst = false;
                            if(mAdapter != null && event.getAction() == KeyEvent.ACTION_DOWN){
                                // D-pad left on the list opens the delete confirmation for the
                                // selected row and consumes the key.
                                if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT){
                                    int pos = mListView.getSelectedItemPosition();
                                    checkDelete(pos);
                                    rst = true;
                                }
                            }
                            return rst;
                        }
                    });
                }else{
                    mAdapter.addItems(msgList, true);
                }
            }else if(type.equals("article_read_all")){
                if(mAdapter != null){
                    int status = obj.getIntValue("status");
                    if(status == 0){
                        isAllRead = true;
                        mAdapter.updateAllRead();
                        Toast.makeText(this, R.string.mark_all_read, Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(this, R.string.mark_all_read_fail, Toast.LENGTH_SHORT).show();
                    }
                }else{
                    return;
                }
            }else if(type.startsWith("article_read")){
                if(mAdapter != null){
                    int status = obj.getIntValue("status");
                    if(status == 0){
                        // The position is the text after the prefix; for example, tag
                        // "article_read5" gives "5", so row 5 loses its unread flag. A suffix that
                        // does not parse is ignored.
                        String posStr = type.substring("article_read".length());
                        if(posStr != null){
                            try{
                                int pos = Integer.parseInt(posStr);
                                mAdapter.updateRead(pos, 1, true);
                            }catch(Exception e){}
                        }
                    }else{
                        Toast.makeText(this, R.string.mark_read_fail, Toast.LENGTH_SHORT).show();
                    }
                }else{
                    return;
                }
            }else if(type.startsWith("article_del")){
                if(mAdapter == null)
                    return;
                int status = obj.getIntValue("status");
                if(status == 0){
                    // Same tag scheme as read: "article_del3" removes row 3 when the server
                    // reports status 0.
                    String posStr = type.substring("article_del".length());
                    if(posStr != null){
                        try{
                            int pos = Integer.parseInt(posStr);
                            mAdapter.delete(pos, true);
                        }catch(Exception e){}
                    }
                }else{
                    Toast.makeText(this, R.string.message_delete_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }catch(Exception e){
            Log.e("ZY", "onHttpSuccess e : " + e.getMessage());
        }
        checkEmpty();
    }
    /**
     * With no adapter or no rows, the list and the right-hand panel are hidden and the empty hint
     * is shown. Otherwise only the right panel is made visible.
     */
    private void checkEmpty(){
  
        if(mAdapter == null || mAdapter.getCount() <= 0){
            mListView.setVisibility(View.GONE);
            findViewById(R.id.layout_right).setVisibility(View.GONE);
            findViewById(R.id.tv_hint).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.layout_right).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHttpFailed(String strMsg, String type) {
        if(waitDialog != null && waitDialog.isShowing()){
            waitDialog.dismiss();
        }
        // Only a failed list request clears mLastPage, so the loadData guard lets the same page be
        // requested again; failed read or delete requests just leave the rows unchanged.
        if("article_list".equals(type)){
            mLastPage = -1;
        }
        checkEmpty();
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
    
    /**
     * The tag carries the list position taken at the time of the request, which the response
     * handler parses back to remove the row.
     */
    private void deleteMessage(int aid,int pos){
        String url = Config.ServerApi + "article_del&aid=" + aid
                + "&catid=" + mId;
        HttpRequestCtrl.httpRequest(this, url, this, "article_del"+pos);
    }
    
    private void setMessageRead(int aid,int pos){
        String url = Config.ServerApi + "article_read&aid=" + aid
                + "&catid=" + mId;
        HttpRequestCtrl.httpRequest(this, url, this, "article_read"+pos);
    }
    
    private void setAllRead(){
        String url = Config.ServerApi + "article_read_all" + "&catid=" + mId;
        HttpRequestCtrl.httpRequest(this, url, this, "article_read_all");
    }
    /**
     * On confirm, the item at pos is looked up again. If pos is out of range, for example -1 when
     * nothing is selected, getItem returns null and no delete request is sent.
     */
    public void checkDelete(final int pos) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_2_delete))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if(mAdapter != null){
                                    Object msgObj = mAdapter.getItem(pos);
                                    if(msgObj != null && msgObj instanceof MessageObject){
                                        deleteMessage(((MessageObject)msgObj).getId(), pos);
                                    }
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) { }
                        }).show();
    }
    
}
