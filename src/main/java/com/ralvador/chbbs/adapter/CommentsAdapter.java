/*
 * Backs a ListView of comment rows in one of two modes chosen by constructor: a list of AppInfo
 * replies, or a list of TrialCommentInfo comments. A non-null appList selects the AppInfo mode in
 * getCount, getItem and getView; otherwise the trial comment list is used. getView reuses rows
 * through the ViewHolder tag, resets the row's WebView and then fills author, time, avatar and
 * HTML content from the selected entry. In AppInfo mode replies can be hidden from everyone but
 * their author; in trial mode the agree count is shown and can be raised in place through
 * agreePlus.
 */
package com.ralvador.chbbs.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.trial.TrialCommentInfo;
import com.x.config.XConstants;
import com.x.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class CommentsAdapter extends BaseAdapter {
    private Context mContext = null;
    private float density = 1;

    public enum TextSize {
        SMALLEST(50), SMALLER(75), NORMAL(100), LARGER(150), LARGEST(200);
        TextSize(int size){
            value = size;
        }
        int value;
    }

    /**
     * Caches the views of one inflated comment_item row so getView calls findViewById once per row
     * instead of on each reuse.
     */
    public static class ViewHolder{
        TextView tv_name;
        CircularImage iv_icon;
        TextView tv_dateline;
        WebView wb;
        TextView tv_up_count;
        TextView tv_hide_reply;
        public LinearLayout ll_up_op_alert;
    }

    private List<TrialCommentInfo> trialCommentList = new ArrayList<TrialCommentInfo>();
    /**
     * Holds the caller's list by reference, not a copy, so addItem and clear here also change that
     * list, and changes made by the caller show up on the next getView.
     */
    private List<AppInfo> appList;
    /**
     * Avatar size in pixels from the value_129 dimension; set only by the AppInfo constructor when
     * a context is given.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * When true, replies written by other users are replaced by the hide_reply notice.
     */
    private boolean mHideReply = false;

    /**
     * Trial-comment mode: appList stays null, and the context must be an Activity because the
     * screen density is read through its window manager.
     */
    public CommentsAdapter(Context context, ArrayList<TrialCommentInfo> comment_list, int kind) {
        super();
        this.mContext =context;
        trialCommentList.clear();
        trialCommentList.addAll(comment_list);
        this.kind = kind;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
    }

    private int kind;

    public void setKind(int kind){
        this.kind = kind;
    }

    /**
     * AppInfo mode; the density is read only when the context is an Activity.
     */
    public CommentsAdapter(Context context,List<AppInfo> appInfos,boolean hideReply) {
        super();
        mContext = context;
        appList = appInfos;
        kind = 0;
        mHideReply = hideReply;
        if(mContext != null && mContext instanceof Activity){
            //获取屏幕分辨率
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
            density = dm.density;
        }
        if(context != null){
            itemWidth = context.getResources().getDimensionPixelSize(R.dimen.value_129);
            itemHeight = context.getResources().getDimensionPixelSize(R.dimen.value_129);
        }
    }

    @Override
    public int getCount() {
        if(appList != null){
            return appList.size();
        }
        // trialCommentList is never null, so trial mode or an empty adapter returns its size, 0
        // when empty.
        return trialCommentList.size();
    }

    @Override
    public Object getItem(int i) {
        if(appList != null){
            if(i >= 0 && i < appList.size()){
                return appList.get(i);
            }
        }else{
            if(i >= 0 && i < trialCommentList.size()){
                return trialCommentList.get(i);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View contentView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if(contentView == null){
            LayoutInflater inflater = LayoutInflater.from(mContext);
            contentView = inflater.inflate(R.layout.comment_item, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.tv_name = (TextView)contentView.findViewById(R.id.author_name);
            viewHolder.tv_hide_reply = (TextView)contentView.findViewById(R.id.hide_reply);
            viewHolder.iv_icon = (CircularImage)contentView.findViewById(R.id.author_photo);
            viewHolder.tv_dateline = (TextView)contentView.findViewById(R.id.publish_time);
            viewHolder.wb = (WebView)contentView.findViewById(R.id.content);
            viewHolder.tv_up_count = (TextView)contentView.findViewById(R.id.up_times);
            viewHolder.ll_up_op_alert = (LinearLayout)contentView.findViewById(R.id.alert_up_op);
            contentView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)contentView.getTag();
        }
        // A recycled row still holds the previous entry's page, so the WebView is stopped and
        // loaded with an empty document first; a row whose content ends up hidden then keeps no
        // earlier page, and a shown row starts from blank.
        viewHolder.wb.setBackgroundColor(0x00000000);
        viewHolder.wb.setFocusable(false);
        viewHolder.wb.setScrollContainer(false);
        viewHolder.wb.clearAnimation();
        viewHolder.wb.clearHistory();
        viewHolder.wb.stopLoading();
        viewHolder.wb.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        if(appList != null){
            AppInfo app = appList.get(pos);
            // 把帖子作者，帖子时间，帖子头像，帖子内容显示在相应控件中
            viewHolder.tv_name.setText(new StringBuilder().append(app.name).toString());
            viewHolder.tv_dateline.setText(new StringBuilder().append(app.dateline).toString());
            //显示图片
            viewHolder.iv_icon.configImageWH(itemWidth, itemHeight);
            viewHolder.iv_icon.configImageUrl(app.imageUrl, R.drawable.icon_storm);
            viewHolder.tv_up_count.setText(new StringBuilder().append(app.replies).toString());
            // The replies count is written but the view stays hidden in this mode.
            viewHolder.tv_up_count.setVisibility(View.GONE);

            String comment_text = XConstants.configWholeWebThings(app.getTitle());
            //隐藏回复内容的 没加载WebView
            boolean showContent = true;
            // Content is shown only when the reply's author id is non-empty and equals the stored
            // user id; with a null context, an empty author id or a different user, the notice is
            // shown and the WebView is not loaded.
            if(mHideReply){
                showContent = false;
                if(mContext != null){
                    String replyAuthor = app.getAuthorId();
                    String userId = Config.getUserId(mContext);
                    if(replyAuthor != null && !replyAuthor.isEmpty()){
                        if(replyAuthor.equals(userId)){//自己的回复才能看见
                            showContent = true;
                        }
                    }
                }
            }
            if(showContent){
                viewHolder.tv_hide_reply.setVisibility(View.GONE);
                viewHolder.wb.setVisibility(View.VISIBLE);
                viewHolder.wb.loadDataWithBaseURL(null, comment_text, "text/html", "utf-8", null);
            }else{
                viewHolder.tv_hide_reply.setVisibility(View.VISIBLE);
                viewHolder.wb.setVisibility(View.GONE);
            }
        }else{
            viewHolder.tv_hide_reply.setVisibility(View.GONE);
            TrialCommentInfo commentInfo = trialCommentList.get(pos);
            viewHolder.tv_name.setText(new StringBuilder().append(commentInfo.getUserName()).toString());
            viewHolder.tv_dateline.setText(new StringBuilder().append(commentInfo.getDateLine()).toString());
            //显示图片
            viewHolder.iv_icon.configImageWH(itemWidth, itemHeight);
            viewHolder.iv_icon.configImageUrl(commentInfo.getHeadLogo(), R.drawable.icon_storm);
            // The agreed string is formatted with the comment's agree count as its argument.
            viewHolder.tv_up_count.setText(
                    mContext.getString(R.string.agreed, commentInfo.getAgree()));

            String comment_text = XConstants.configWholeWebThings(commentInfo.getContent());
            viewHolder.wb.loadDataWithBaseURL(null, comment_text, "text/html", "utf-8", null);
        }
        return contentView;
    }

    /**
     * Ignored in trial mode, where appList is null; neither addItem notifies the adapter.
     */
    public void addItem(AppInfo appInfo){
        if(appList != null){
            appList.add(appInfo);
        }
    }

    public void addItem(TrialCommentInfo trialCommentInfo){
        trialCommentList.add(trialCommentInfo);
    }

    public void clear(){
        if(appList != null){
            appList.clear();
        }
        trialCommentList.clear();
    }

    /**
     * Always adds to the trial list, even in AppInfo mode where getView never reads it.
     */
    public void addData(ArrayList<TrialCommentInfo> pageInfos, boolean refresh){
        trialCommentList.addAll(pageInfos);
        if(refresh){
            notifyDataSetChanged();
        }
    }

    /**
     * Linear search by comment id; only the first match gets its count raised by one before the
     * list is redrawn, and an unknown id changes nothing. For example an agree count of 4 becomes
     * 5, and the row's agreed text is rebuilt on the next getView.
     */
    public void agreePlus(int commentId){
        for (int i = 0;i < trialCommentList.size();i++){
            if(trialCommentList.get(i).getId() == commentId){
                int agree = trialCommentList.get(i).getAgree()+1;
                trialCommentList.get(i).setAgree(agree);
                notifyDataSetChanged();
                break;
            }
        }
    }
}
