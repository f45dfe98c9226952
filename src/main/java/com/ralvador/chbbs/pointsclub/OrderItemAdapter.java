/*
 * Binds a list of order records to list rows and fills seven text fields per row from each record.
 * The adapter keeps the list it is given, not a copy, so addData, addItems and clear change the
 * caller's list too. getCount, getItem and getView all read that same list by position. Status
 * text comes from the record's description methods, which need the adapter's context to look up
 * string arrays.
 */
package com.ralvador.chbbs.pointsclub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvador.chbbs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单适配器
 */
public class OrderItemAdapter extends BaseAdapter
{
	//上下文
	private Context mCon = null;
	//订单列表
	private List<OrderItemInfo> mDataArray = null;
	
	/**
	 * The list must be non-null, because getCount calls size on it with no check.
	 */
	public OrderItemAdapter( Context con, List<OrderItemInfo> data )
	{
		mCon = con;
		mDataArray = data;
	}

	@Override
	public int getCount()
	{
		return mDataArray.size();
	}

	@Override
	public Object getItem( int item )
	{
		return mDataArray.get( item );
	}

	@Override
	public long getItemId( int position )
	{
		// The id is just the position; no record field is used.
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		ItemViewHolder viewHolder;
		// A row is inflated only when the list view hands back no recycled row. Its text views are
		// looked up once and kept in a holder on the view's tag, so a recycled row skips the
		// findViewById calls.
		if( convertView == null )
		{
			convertView = LayoutInflater.from( mCon ).inflate( R.layout.li_order_item, parent, false );
			viewHolder = new ItemViewHolder();
			viewHolder.mSN = (TextView)

			convertView.findViewById( R.id.order_sn );
			viewHolder.mCount = (TextView)

			convertView.findViewById( R.id.count );
			viewHolder.mName = (TextView)

			convertView.findViewById( R.id.name );

			viewHolder.mOrderStatus = (TextView)

			convertView.findViewById( R.id.order_status );

			viewHolder.mShippingStatus = (TextView)

			convertView.findViewById( R.id.shipping_status );

			viewHolder.mPayStatus = (TextView)
			
			convertView.findViewById( R.id.pay_status );

			viewHolder.mPayTime = (TextView)
			
			convertView.findViewById( R.id.pay_time );

			convertView.setTag( viewHolder );
		}
		else
		{
			viewHolder = (ItemViewHolder)convertView.getTag();
		}
		
		viewHolder.mSN.setText( mDataArray.get( position ).getOrderSN() );
		// The count is already a string; appending an empty string turns a null count into the
		// text null.
		viewHolder.mCount.setText( mDataArray.get( position ).getCount() + "" );
		viewHolder.mName.setText( mDataArray.get( position ).getName() );
		viewHolder.mOrderStatus.setText( mDataArray.get( position ).getOrderStatusDesc( mCon ) );
		viewHolder.mShippingStatus.setText( mDataArray.get( position ).getShippingStatusDesc( mCon ) );
		viewHolder.mPayStatus.setText( mDataArray.get( position ).getPayStatusDesc( mCon ) );
		viewHolder.mPayTime.setText( mDataArray.get( position ).getPayTimeDesc( ) );
		
		return convertView;
	}
	
	public void addData( List<OrderItemInfo> data )
	{
		// A null or empty batch returns before notifying, so the list is not redrawn for nothing.
		if( data == null || data.size() == 0 )
		{
			return;
		}
		mDataArray.addAll( data );
		notifyDataSetChanged();
	}
	
	public void clear()
	{
		mDataArray.clear();
		notifyDataSetChanged();
	}
	
	public void addItems( ArrayList<OrderItemInfo> infos, boolean isChange )
	{
		mDataArray.addAll( infos );
		// Without isChange, the new records stay unseen until a later call notifies the view.
		if( isChange )
		{
			notifyDataSetChanged();
		}
	}
	
	class ItemViewHolder
	{
		 public TextView mSN;
		 public TextView mCount;
		 public TextView mName;
		 public TextView mOrderStatus;
		 public TextView mShippingStatus;
		 public TextView mPayStatus;
		 public TextView mPayTime;
	}
}
