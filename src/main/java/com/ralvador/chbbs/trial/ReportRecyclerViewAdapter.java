/*
 * Turns a list of TrialReportInfo into RecyclerView rows showing a title, cover, head logo, name
 * and time line. The three-argument constructor builds its own focus listener, which turns a row
 * gaining focus into onItemSelect with the position stored in that row's tag during binding. It
 * also keeps the RecyclerView, which is passed to the cover loader. The five-argument constructor
 * instead takes a layout id and an outside focus listener, and with it the select listener is
 * never called. addItems appends at the end and can notify just the inserted range.
 */
package com.ralvador.chbbs.trial;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.RecyclerViewItemClickListener;
import com.x.view.CircularImage;

import java.util.ArrayList;

import reco.frame.tv.view.TvImageView;

public class ReportRecyclerViewAdapter extends RecyclerView.Adapter<ReportRecyclerViewAdapter.ViewHolder> {

    private ArrayList<TrialReportInfo> mDataList = new ArrayList<>();
    private Context mContext = null;
    private RecyclerViewItemClickListener mItemClickListener;
    private RecyclerViewItemSelectListener mItemSelectListener;
    /**
     * Set only by the three-argument constructor and handed to the cover loader on every bind; it
     * stays null with the other constructor.
     */
    private RecyclerView mRecyclerView;
    private View firstView = null;
    private int id;

    private View.OnFocusChangeListener mOnFocusChangeListener;
    private OnBindListener onBindListener;

    /**
     * A positive id replaces the default row layout, and the given listener is attached to every
     * bound row.
     */
    public ReportRecyclerViewAdapter(Context context, ArrayList<TrialReportInfo> dataset, int id, View.OnFocusChangeListener listener, int page) {
        mContext = context;
        mDataList.clear();
        mDataList.addAll(dataset);
        this.id = id;
        mOnFocusChangeListener = listener;
    }

    /**
     * Leaves id at 0, so the default row layout is used.
     */
    public ReportRecyclerViewAdapter(Context context, ArrayList<TrialReportInfo> dataset, RecyclerView recyclerView) {
        mContext = context;
        mDataList.clear();
        mDataList.addAll(dataset);
        mRecyclerView = recyclerView;
        mOnFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Reacts only to gaining focus and only when the tag holds an Integer.
                // mItemSelectListener is read at focus time, so setOnItemSelectListener may be
                // called after construction.
                if (mItemSelectListener != null && hasFocus && v.getTag() != null && (v.getTag() instanceof Integer)) {
                    mItemSelectListener.onItemSelect(v, (Integer) v.getTag());
                }
            }
        };
    }


    public void setOnBindListener(OnBindListener onBindListener) {
        this.onBindListener = onBindListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int resId = R.layout.li_trial_report_recycle;
        if (id > 0) {
            resId = id;
        }
        // getItemViewType is not overridden, so viewType is 0. firstView keeps the first created
        // view, the first item's, for setFirstFocus.
        View view = LayoutInflater.from(mContext).inflate(resId, viewGroup, false);
        // The holder captures the click listener held now; set it before the first rows are
        // created.
        ViewHolder holder = new ViewHolder(view, mItemClickListener);
        if (viewType == 0 && firstView == null) {
            firstView = view;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        // Width and right margin are reset from dimension resources on every bind.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
        params.width = mContext.getResources().getDimensionPixelSize(R.dimen.value_552);
        params.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.value_39);
        viewHolder.itemView.setLayoutParams(params);

        viewHolder.mTitle.setText(mDataList.get(position).getTitle());
        viewHolder.mCover.configImageUrl(mRecyclerView, mDataList.get(position).getImageUrl());
        viewHolder.mHeadLogo.configImageUrl(mDataList.get(position).getHeadLogo());
        viewHolder.mName.setText(mDataList.get(position).getName());
        viewHolder.mTimeLine.setText(mDataList.get(position).getTimeLine());

        // The position tag is what the built-in focus listener reports to onItemSelect.
        viewHolder.itemView.setTag(position);
        // With a null listener, a reused view keeps whatever focus listener it already had.
        if (mOnFocusChangeListener != null) {
            viewHolder.itemView.setOnFocusChangeListener(mOnFocusChangeListener);
        }
        if (onBindListener != null) {
            onBindListener.onBind(viewHolder.itemView, position);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Does not notify the RecyclerView; the caller must.
     */
    public void setData(ArrayList<TrialReportInfo> data) {
        mDataList.clear();
        mDataList.addAll(data);
    }

    public void setOnItemClickListener(RecyclerViewItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Used only by the focus listener that the three-argument constructor creates.
     */
    public void setOnItemSelectListener(RecyclerViewItemSelectListener listener) {
        mItemSelectListener = listener;
    }

    public TrialReportInfo getItem(int position) {
        // Out-of-range positions return null rather than throwing.
        return position >= 0 && position < mDataList.size() ? mDataList.get(position) : null;
    }

    public void clear() {
        mDataList.clear();
    }

    /**
     * Null or empty input does nothing. Otherwise new items go after the current last item.
     */
    public void addItems(ArrayList<TrialReportInfo> pageInfos, boolean refresh) {
        // Example: with 4 items and 2 new ones, they land at indexes 4 and 5, and refresh notifies
        // a range starting at 4 with a count of 2, so only the new rows are bound.
        if (pageInfos != null && pageInfos.size() > 0) {
            int mDataListSize = mDataList.size();
            mDataList.addAll(mDataListSize, pageInfos);
            if (refresh) {
                notifyItemRangeInserted(mDataListSize, pageInfos.size());
            }
        }
    }

    public void setFirstFocus() {
        // The stored view is the first one created and may show another item after recycling.
        if (firstView != null) {
            firstView.requestFocus();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView mTitle;
        public TvImageView mCover;
        public CircularImage mHeadLogo;
        public TextView mName;
        public TextView mTimeLine;

        private RecyclerViewItemClickListener mListener;

        public ViewHolder(View itemView, RecyclerViewItemClickListener listener) {
            super(itemView);

            // A custom layout must contain all five ids, or the next bind throws on the null
            // field.
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mCover = (TvImageView) itemView.findViewById(R.id.cover);
            mHeadLogo = (CircularImage) itemView.findViewById(R.id.head_logo);
            mName = (TextView) itemView.findViewById(R.id.name);
            mTimeLine = (TextView) itemView.findViewById(R.id.time_line);

            mListener = listener;
            itemView.setOnClickListener(this);
        }

        /**
         * Affects only this holder; the adapter's setter does not reach holders that already
         * exist.
         */
        public void setOnItemClickListener(RecyclerViewItemClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClick(v, getPosition());
            }
        }
    }

    /**
     * Invoked last in each bind, after the tag and focus listener are set.
     */
    public interface OnBindListener {

        void onBind(View itemView, int position);
    }
}
