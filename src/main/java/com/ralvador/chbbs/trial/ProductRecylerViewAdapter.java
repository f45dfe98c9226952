/*
 * Turns a list of TrialProductInfo into RecyclerView rows, each with a title, a cover image and a
 * corner flag picked by the item's type. Rows are inflated from a default layout or from a
 * positive layout id given by the caller, and are resized on every bind. Each bound row gets its
 * position as a tag, the shared focus listener and then the optional bind callback, in that order.
 * Holders capture the click listener when they are created, so setOnItemClickListener must come
 * before the list is first laid out. setData and clear change the list without notifying the
 * RecyclerView.
 */
package com.ralvador.chbbs.trial;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.RecyclerViewItemClickListener;

import java.util.ArrayList;

import reco.frame.tv.view.TvImageView;

public class ProductRecylerViewAdapter extends RecyclerView.Adapter<ProductRecylerViewAdapter.ViewHolder> {

    /**
     * Constructors and setData copy the given items into this list, so later changes to the
     * caller's list are not seen; a null list throws from addAll.
     */
    private ArrayList<TrialProductInfo> mDataList = new ArrayList<>();
    private Context mContext = null;
    private RecyclerViewItemClickListener mItemClickListener;
    /**
     * The first inflated row view, kept only so setFirstFocus can request focus on it.
     */
    private View firstView = null;
    /**
     * Layout resource for rows; 0, as left by the two-argument constructor, or any non-positive
     * value selects the default layout.
     */
    private int id;

    private View.OnFocusChangeListener mOnFocusChangeListener;
    private OnBindListener onBindListener;

    /**
     * Leaves id at 0 and the focus listener null, so rows use the default layout and get no focus
     * listener.
     */
    public ProductRecylerViewAdapter(Context context, ArrayList<TrialProductInfo> dataset) {
        mContext = context;
        mDataList.clear();
        mDataList.addAll(dataset);
    }

    public ProductRecylerViewAdapter(Context context, ArrayList<TrialProductInfo> dataset, int id, View.OnFocusChangeListener listener, int page) {
        mContext = context;
        mDataList.clear();
        mDataList.addAll(dataset);
        this.id = id;
        mOnFocusChangeListener = listener;
    }

    public void setOnBindListener(OnBindListener onBindListener){
        this.onBindListener = onBindListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // A positive id overrides the default row layout.
        int resId = R.layout.li_trial_product_recycler;
        if (id > 0) {
            resId = id;
        }
        View view = LayoutInflater.from(mContext).inflate(resId, viewGroup, false);
        // The holder keeps the listener held at this moment, so a listener set later reaches only
        // holders created afterwards.
        ViewHolder holder = new ViewHolder(view, mItemClickListener);
        // getItemViewType is not overridden, so viewType is 0 here. Only the first holder's view,
        // the first item's, is stored for setFirstFocus.
        if (viewType == 0 && firstView == null) {
            firstView = view;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Width and right margin come from dimension resources on every bind, overriding whatever
        // the inflated layout declared.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)viewHolder.itemView.getLayoutParams();
        params.width = mContext.getResources().getDimensionPixelSize(R.dimen.value_552);
        params.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.value_39);
        viewHolder.itemView.setLayoutParams(params);

        viewHolder.mTitle.setText(mDataList.get(position).getTitle());
        viewHolder.mCover.configImageUrl(mDataList.get(position).getImageUrl());

        // With a null type the flag image is left untouched, so a reused holder keeps the flag it
        // last showed.
        if (mDataList.get(position).getType() != null) {
            switch (mDataList.get(position).getType()) {
                case COMING:
                    viewHolder.mType.setImageResource(R.drawable.corner_flag_coming);
                    break;
                case APPLYING:
                    viewHolder.mType.setImageResource(R.drawable.corner_flag_applying);
                    break;
                case FINISHED:
                    viewHolder.mType.setImageResource(R.drawable.corner_flag_finished);
                    break;
                // Any other type value shows the applying flag.
                default:
                    viewHolder.mType.setImageResource(R.drawable.corner_flag_applying);
                    break;
            }
        }
        viewHolder.mMore.setVisibility(View.GONE);
        // The tag lets a focus listener tell which position the focused view shows.
        viewHolder.itemView.setTag(position);
        viewHolder.itemView.setOnFocusChangeListener(mOnFocusChangeListener);
        if (onBindListener != null){
            onBindListener.onBind(viewHolder.itemView, position);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Does not notify; the caller must call a notify method for the change to appear.
     */
    public void setData(ArrayList<TrialProductInfo> data) {
        mDataList.clear();
        mDataList.addAll(data);
    }

    public void setOnItemClickListener(RecyclerViewItemClickListener listener) {
        mItemClickListener = listener;
    }

    public TrialProductInfo getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < mDataList.size() ? mDataList.get(position) : null;
    }

    public void clear() {
        mDataList.clear();
    }

    /**
     * New items go before the current last item, not after it. Example: with 5 items and 3 new
     * ones, they are inserted at index 4 and the old last item moves to index 7; an empty list
     * takes them at index 0. A null page throws, and nothing is notified unless refresh is true.
     */
    public void addItems(ArrayList<TrialProductInfo> pageInfos, boolean refresh) {
        int mDataListSize = mDataList.size();
        if (mDataListSize > 0) {
            mDataListSize = mDataListSize - 1;
        } else {
            mDataListSize = 0;
        }
        mDataList.addAll(mDataListSize, pageInfos);
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public void setFirstFocus() {
        // Does nothing before the first holder exists; the stored view may show a different item
        // once it has been recycled.
        if (firstView != null) {
            firstView.requestFocus();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView mTitle;
        public TvImageView mCover;
        public ImageView mType;
        public ImageView mMore;

        private RecyclerViewItemClickListener mListener;

        public ViewHolder(View itemView, RecyclerViewItemClickListener listener) {
            super(itemView);

            // A custom layout must contain all four ids, or the matching field is null and the
            // next bind throws.
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mCover = (TvImageView) itemView.findViewById(R.id.cover);
            mType = (ImageView) itemView.findViewById(R.id.corner_flag);
            mMore = (ImageView) itemView.findViewById(R.id.more);

            mListener = listener;
            itemView.setOnClickListener(this);
        }

        /**
         * Replaces the listener for this holder only; the adapter's setter does not reach existing
         * holders.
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
     * Called at the end of each bind, after the tag and focus listener are set, so it can replace
     * either.
     */
    public interface OnBindListener{

        void onBind(View itemView, int position);
    }
}
