/*
 * Grid adapter for AppInfo items. Each cell shows the title, a cover image loaded from imageUrl at
 * a fixed size, the time text, and an applicant count parsed from the name field. Items live in
 * the adapter's own list, which the constructor fills and addData and addItems extend.
 */
package com.ralvador.chbbs.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;

import java.util.ArrayList;
import java.util.List;

import reco.frame.tv.view.TvImageView;

public class HistoryActivityItemAdapter extends BaseAdapter {
    private Context mCon = null;
    private ArrayList<AppInfo> mDataArray = new ArrayList<AppInfo>();

    // 条目图片大小
    private int itemWidth = 0;// 条目图片宽度
    /**
     * Width and height come from the same dimension, so covers are square; both stay 0 if the
     * context is null.
     */
    private int itemHeight = 0;// 条目图片高度

    public HistoryActivityItemAdapter(Context con, List<AppInfo> dataArray) {
        mCon = con;
        mDataArray.clear();
        // dataArray must not be null, since ArrayList.addAll throws on null.
        mDataArray.addAll(dataArray);
        if (con != null) {
            itemWidth = con.getResources().getDimensionPixelSize(
                    R.dimen.value_312);
            itemHeight = con.getResources().getDimensionPixelSize(
                    R.dimen.value_312);
        }
    }

    @Override
    public int getCount() {
        return mDataArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mDataArray.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater itemInflater = LayoutInflater.from(mCon);
            convertView = itemInflater.inflate(R.layout.history_ac_item, parent,
                    false);
            viewHolder = new ItemViewHolder();
            viewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
            viewHolder.mCover = (TvImageView) convertView
                    .findViewById(R.id.coverImg);
            viewHolder.mTimeline = (TextView) convertView
                    .findViewById(R.id.timeline);
            viewHolder.mCount = (TextView) convertView
                    .findViewById(R.id.count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemViewHolder) convertView.getTag();
        }

        viewHolder.mTitle.setText(mDataArray.get(position).title);
        // Size and URL are set on every bind, so a recycled cell gets the current item's image
        // settings, not the previous item's.
        viewHolder.mCover.configImageWH(itemWidth, itemHeight);
        viewHolder.mCover.configImageUrl(mDataArray.get(position).imageUrl);
        viewHolder.mTimeline.setText(mDataArray.get(position).dateline);
        int count = 0;
        // The name field holds the applicant count as text; "12" gives 12, while null or
        // non-numeric text leaves 0.
        try {
            count = Integer.parseInt(mDataArray.get(position).name);
        } catch (Exception e) {

        }
        
        // The count is passed as the format argument of the activity_people_count string.
        viewHolder.mCount.setText(mCon.getString(R.string.activity_people_count, count));
        return convertView;
    }

    class ItemViewHolder {
        public TextView mTitle;
        public TvImageView mCover;
        public TextView mTimeline;
        public TextView mCount;
    }

    // 数据更新
    public void addData(List<AppInfo> list) {
        // Ignores null or empty input; otherwise it appends and redraws.
        if (list == null || list.size() == 0) {
            return;
        }
        mDataArray.addAll(list);
        notifyDataSetChanged();
    }

    // 清空数据项
    public void clear() {
        // Does not notify, so the grid redraws only after a later notifyDataSetChanged.
        mDataArray.clear();
    }

    // 添加数据项
    public void addItems(ArrayList<AppInfo> pageInfos, boolean refresh) {
        // pageInfos must not be null; with refresh false, the redraw waits for a later notify.
        mDataArray.addAll(pageInfos);
        if (refresh) {
            notifyDataSetChanged();
        }
    }

}
