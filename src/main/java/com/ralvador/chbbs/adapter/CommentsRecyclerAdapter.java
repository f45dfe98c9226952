/*
 * Feeds a RecyclerView with AppInfo replies, each row showing author, time, avatar, reply count
 * and the reply's HTML in a WebView. onCreateViewHolder inflates the default or a caller-given
 * layout and remembers the first created view so setFirstFocus can move focus to it later.
 * onBindViewHolder fills the row, tags it with its position, attaches the shared focus listener
 * and hands it to an optional OnBindListener. addItems inserts new pages before the last entry
 * rather than at the end.
 */
package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.RecyclerViewItemClickListener;
import com.ralvador.chbbs.entity.AppInfo;
import com.x.config.XConstants;
import com.x.view.CircularImage;

import java.util.ArrayList;

/**
 * 描述：回复适配器
 */
public class CommentsRecyclerAdapter extends RecyclerView.Adapter<CommentsRecyclerAdapter.ViewHolder> {

    private Context mContext;
    private int id;
    private View.OnFocusChangeListener mOnFocusChangeListener;
    private RecyclerViewItemClickListener mItemClickListener;
    private OnBindListener onBindListener;
    private ArrayList<AppInfo> mDataList=new ArrayList<>();
    
    /**
     * First view created for view type 0; since no other view type is returned, this is the first
     * row ever inflated, kept for the adapter's lifetime even after the RecyclerView reuses it for
     * another position.
     */
    private View firstView=null;

    public CommentsRecyclerAdapter(Context context, ArrayList<AppInfo> dataset) {
        super();
        mContext = context;
        mDataList.clear();
        mDataList.addAll(dataset);
    }

    public CommentsRecyclerAdapter(Context context, ArrayList<AppInfo>  dataset, int id, View.OnFocusChangeListener onFocusChangeListener, int p) {
        super();
        mContext = context;
        mDataList.clear();
        mDataList.addAll(dataset);
        this.id=id;
        this.mOnFocusChangeListener=onFocusChangeListener;
    }

    public void setOnBindListener(OnBindListener onBindListener){
        this.onBindListener=onBindListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int resId=R.layout.comment_item;
        if(id>0){
            resId=id;
        }
        View view = LayoutInflater.from(mContext).inflate(resId, viewGroup,false);
        // The click listener is read at creation, so it must be set before rows are created to
        // reach them.
        ViewHolder holder = new ViewHolder(view,mItemClickListener);
        if(viewType==0&&firstView==null){
            firstView=view;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder,final int i) {
        //先获取帖子或回复信息
        AppInfo app = mDataList.get(i);
        // 把帖子作者，帖子时间，帖子头像，帖子内容显示在相应控件中
        viewHolder.tv_name.setText(new StringBuilder().append(app.name).toString());
        viewHolder.tv_dateline.setText(new StringBuilder().append(app.dateline).toString());
        //显示图片

        viewHolder.iv_icon.configImageUrl(app.imageUrl);
        viewHolder.tv_up_count.setText(new StringBuilder().append(app.replies).toString());
        String comment_text = XConstants.configWholeWebThings(app.getTitle());
        // Each bind reloads the WebView with the processed HTML of the entry's title field,
        // replacing whatever the recycled row showed.
        viewHolder.wb.loadDataWithBaseURL(null, comment_text, "text/html", "utf-8", null);
        viewHolder.wb.setFocusable(false);
        viewHolder.itemView.setTag(i);
        viewHolder.itemView.setOnFocusChangeListener(mOnFocusChangeListener);
        if(onBindListener!=null){
            onBindListener.onBind(viewHolder.itemView,i);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public void setData(ArrayList<AppInfo> data) {
        mDataList.clear();
        mDataList.addAll(data);
    }

    public void setOnItemClickListener(RecyclerViewItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * ViewHolder实例中对应了所有项的控件
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        /**
         * 显示名称
         */
        TextView tv_name;
        /**
         * 显示头像
         */
        CircularImage iv_icon;
        /**
         * 显示日期/操作
         */
        TextView tv_dateline;
        WebView wb;

        TextView tv_up_count;
        public LinearLayout ll_up_op_alert;
        private RecyclerViewItemClickListener mListener;

        public ViewHolder(View itemView,RecyclerViewItemClickListener listener) {
            super(itemView);
            tv_name = (TextView)itemView.findViewById(R.id.author_name);
            iv_icon = (CircularImage)itemView.findViewById(R.id.author_photo);
            tv_dateline = (TextView)itemView.findViewById(R.id.publish_time);
            wb = (WebView)itemView.findViewById(R.id.content);

            // Drops this JavaScript interface from the WebView before any comment HTML is loaded
            // into it.
            wb.removeJavascriptInterface("searchBoxJavaBridge_");
            wb.getSettings();

            // The WebView takes neither focus nor scrolling, so key focus stays with the row and
            // scrolling with the list.
            wb.setFocusable(false);
            wb.setBackgroundColor(0x00000000);
            wb.setFocusable(false);
            wb.setScrollContainer(false);

            tv_up_count = (TextView) itemView.findViewById(R.id.up_times);
            ll_up_op_alert = (LinearLayout)itemView.findViewById(R.id.alert_up_op);

            mListener=listener;
            itemView.setOnClickListener(this);
        }

        public void setOnItemClickListener(RecyclerViewItemClickListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // getPosition gives the holder's current position in the adapter, passed to the
                // listener along with the clicked row view.
                mListener.onItemClick(v,getPosition());
            }
        }
    }

    public AppInfo getItem(int position){
        //先获取帖子或回复信息
        if(position>=0&&position<mDataList.size())
            return mDataList.get(position);
        return null;
    }

    public void clear(){
        mDataList.clear();
    }

    /**
     * New pages go just before the current last entry, keeping that entry at the end: with 5
     * entries insertAt is 4, the new items take positions 4 onward and the old fifth entry moves
     * behind them; with an empty list they start at 0.
     */
    public void addItems(ArrayList<AppInfo> pageInfos,boolean refresh){

        // 新数据插在最后一项之前
        int insertAt=mDataList.size();
        if(insertAt>0){
            insertAt=insertAt-1;
        }else{
            insertAt=0;
        }

        mDataList.addAll(insertAt,pageInfos);
        if(refresh){
            notifyDataSetChanged();
        }
    }

    /**
     * Does nothing until a row has been created.
     */
    public void setFirstFocus(){
        if(firstView!=null){
            firstView.requestFocus();
        }
    }

    /**
     * Appends at the very end, unlike addItems, and does not notify the view.
     */
    public void addItem(AppInfo app){
        if(mDataList!=null){
            mDataList.add(app);
        }
    }

    public interface OnBindListener{
        void onBind(View view,int position);
    }
}
