/*
 * Feeds a RecyclerView from one of two lists: AppInfo entries, whose dateline and title fill the
 * two text views, or ClassesItemInfo entries, whose title and summary fill them. Whichever
 * constructor, setData or addItems call filled a list decides the source, and a non-empty AppInfo
 * list wins over the other in binding and counting. onCreateViewHolder inflates either the default
 * row or a caller-given layout, and each ViewHolder forwards clicks to the listener the adapter
 * held when the holder was created. After binding, the row carries its position as a tag, gets the
 * shared focus listener, and is passed to an optional OnBindListener.
 */
package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.classes.ClassesItemInfo;
import com.ralvador.chbbs.common.RecyclerViewItemClickListener;
import com.ralvador.chbbs.entity.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class ClassesItemAdapter extends RecyclerView.Adapter<ClassesItemAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Layout resource to inflate for rows; zero or a negative value keeps the default classes_item
     * layout. Any layout given here must contain tv_title and tv_content.
     */
    private int id;
    private View.OnFocusChangeListener mOnFocusChangeListener;
    private RecyclerViewItemClickListener mItemClickListener;
    private OnBindListener onBindListener;

    private ArrayList<AppInfo> mDataList=new ArrayList<>();
    private ArrayList<ClassesItemInfo> mClassInfoList=new ArrayList<>();

    /**
     * Copies the entries into the adapter's own list, so the caller's list can change afterwards
     * without affecting the rows; id stays 0, so the default layout is used.
     */
    public ClassesItemAdapter(Context context, ArrayList<AppInfo> dataset, int p) {
        super();
        mContext = context;
        mDataList.clear();
        mDataList.addAll(dataset);
    }

    public ClassesItemAdapter(Context context, ArrayList<AppInfo>  dataset, int id, View.OnFocusChangeListener onFocusChangeListener, int p) {
        super();
        mContext = context;
        mDataList.clear();
        mDataList.addAll(dataset);
        this.id=id;
        this.mOnFocusChangeListener=onFocusChangeListener;
    }

    public ClassesItemAdapter(Context context, List<ClassesItemInfo> dataset, int p) {
        super();
        mContext = context;
        mClassInfoList.clear();
        mClassInfoList.addAll(dataset);
    }

    public ClassesItemAdapter(Context context, List<ClassesItemInfo> dataset, int id, View.OnFocusChangeListener onFocusChangeListener, int p) {
        super();
        mContext = context;
        mClassInfoList.clear();
        mClassInfoList.addAll(dataset);
        this.id=id;
        this.mOnFocusChangeListener=onFocusChangeListener;
    }

    public void setOnBindListener(OnBindListener onBindListener){
        this.onBindListener=onBindListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int resId=R.layout.classes_item;
        if(id>0){
            resId=id;
        }
        View view = LayoutInflater.from(mContext).inflate(resId, viewGroup,false);
        // The click listener is read here, so setOnItemClickListener must be called before rows
        // are created; holders made earlier keep the listener they were given.
        ViewHolder holder = new ViewHolder(view,mItemClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
        // AppInfo data takes precedence: the class-info list is only shown when the AppInfo list
        // is empty.
        if(mDataList!=null&&mDataList.size()>0){
            viewHolder.mTitle.setText(mDataList.get(i).dateline);
            viewHolder.mContent.setText(mDataList.get(i).title);
        }else{
            viewHolder.mTitle.setText(mClassInfoList.get(i).getTitle());
            viewHolder.mContent.setText(mClassInfoList.get(i).getSummary());
        }
        // The position is stored as an Integer tag so a shared focus listener, which receives only
        // the view, can read which row it belongs to.
        viewHolder.itemView.setTag(i);
        viewHolder.itemView.setOnFocusChangeListener(mOnFocusChangeListener);
        // Runs after the default binding, so the listener can overwrite the texts or style of the
        // row.
        if(onBindListener!=null){
            onBindListener.onBind(viewHolder.itemView,i);
        }
    }

    @Override
    public int getItemCount() {
        if(mDataList!=null&&mDataList.size()>0){
            return mDataList.size();
        }
        if(mClassInfoList!=null&&mClassInfoList.size()>0){
            return mClassInfoList.size();
        }
        return 0;
    }

    /**
     * Replaces the contents without notifying the RecyclerView; the rows change on screen only
     * after a notify call.
     */
    public void setData(ArrayList<AppInfo> data) {
        mDataList.clear();
        mDataList.addAll(data);
    }

    public void setData(List<ClassesItemInfo> data) {
        mClassInfoList.clear();
        mClassInfoList.addAll(data);
    }

    public void setOnItemClickListener(RecyclerViewItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * ViewHolder实例中对应了所有项的控件
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        public TextView mTitle;
        public TextView mContent;
        private RecyclerViewItemClickListener mListener;

        public ViewHolder(View itemView,RecyclerViewItemClickListener listener) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.tv_title);
            mContent = (TextView) itemView.findViewById(R.id.tv_content);
            mListener=listener;
            itemView.setOnClickListener(this);
        }

        public void setOnItemClickListener(RecyclerViewItemClickListener listener) {
            this.mListener = listener;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClick(v,getPosition());
            }
        }

    }

    /**
     * Bounds are checked against each list in turn, not against the list being shown: with 2
     * AppInfo entries and 5 class entries, position 3 falls past the first list and returns the
     * fourth class entry.
     */
    public Object getItem(int position){
        //先获取帖子或回复信息
        if(position>=0&&position<mDataList.size())
            return mDataList.get(position);
        if(position>=0&&position<mClassInfoList.size())
            return mClassInfoList.get(position);
        return null;
    }

    /**
     * Empties both lists without notifying the view.
     */
    public void clear(){
        mDataList.clear();
        mClassInfoList.clear();
    }

    /**
     * Appends after the current entries; with refresh false the caller must notify the adapter
     * itself before the new rows appear.
     */
    public void addItems(ArrayList<AppInfo> pageInfos,boolean refresh){
        mDataList.addAll(pageInfos);
        if(refresh){
            notifyDataSetChanged();
        }
    }

    public void addItems(List<ClassesItemInfo> pageInfos,boolean refresh){
        mClassInfoList.addAll(pageInfos);
        if(refresh){
            notifyDataSetChanged();
        }
    }

    public interface OnBindListener{
        void onBind(View view,int position);
    }
}
