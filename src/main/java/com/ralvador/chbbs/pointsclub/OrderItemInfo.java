/*
 * Holds one order as strings taken from a server reply and turns its status codes and pay time
 * into display text. Each status description method parses its code as an int and uses it as an
 * index into its own string array resource. It returns an empty string when no context is given or
 * the index falls outside the array. The pay time is read as seconds since the epoch and formatted
 * on two lines.
 */
package com.ralvador.chbbs.pointsclub;

import android.content.Context;
import android.content.res.Resources;

import com.ralvador.chbbs.R;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class OrderItemInfo implements Serializable
{
	private String id; // 订单ID
	private String name; // 商品名
	private String count;
	private String orderSN;
	private String payTime;
	private String payStatus;
	private String shippingStatus;
	private String orderStatus;

	public String getCount()
	{
		return count;
	}

	public void setCount( String count )
	{
		this.count = count;
	}

	public String getId()
	{
		return id;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getOrderSN()
	{
		return orderSN;
	}

	public void setOrderSN( String sn )
	{
		orderSN = sn;
	}

	public String getPayTime()
	{
		return payTime;
	}

	public void setPayTime( String time )
	{
		payTime = time;
	}

	public String getPayStatus()
	{
		return payStatus;
	}

	public void setPayStatus( String status )
	{
		payStatus = status;
	}

	public String getShippingStatus()
	{
		return shippingStatus;
	}

	public void setShippingStatus( String status )
	{
		shippingStatus = status;
	}
	
	public String getOrderStatus()
	{
		return orderStatus;
	}

	public void setOrderStatus( String status )
	{
		orderStatus = status;
	}

	public String getOrderStatusDesc( Context con )
	{
		String res = "";
		if( con == null )
		{
			return res;
		}
		// A null or non-numeric code makes parseInt throw NumberFormatException, which is not
		// caught here. A code of "2" picks the third entry of the array.
		int status = Integer.parseInt( orderStatus );
		Resources resources = con.getResources();
		String[] OrderStatusArray = resources.getStringArray( R.array.order_status_desc );
		// With a four-entry array, codes 0 to 3 map to text, while -1 or 4 give the empty string.
		if( status < 0 || status >= OrderStatusArray.length )
		{
			return res;
		}
		res = OrderStatusArray[status];
		return res;
	}

	public String getShippingStatusDesc( Context con )
	{
		String res = "";
		if( con == null )
		{
			return res;
		}
		int status = Integer.parseInt(shippingStatus);
		Resources resources = con.getResources();
		String[] ShippingStatusArray = resources.getStringArray( R.array.shipping_status_desc );
		if( status < 0 || status >= ShippingStatusArray.length )
		{
			return res;
		}
		res = ShippingStatusArray[status];
		return res;
	}

	public String getPayStatusDesc( Context con )
	{
		String res = "";
		if( con == null )
		{
			return res;
		}
		int status = Integer.parseInt(payStatus);
		Resources resources = con.getResources();
		String[] PayStatusArray = resources.getStringArray( R.array.pay_status_desc );
		if( status < 0 || status >= PayStatusArray.length )
		{
			return res;
		}
		res = PayStatusArray[status];
		return res;
	}

	public String getPayTimeDesc( )
	{
		String res = "";
		SimpleDateFormat sdf;
		try
		{
			// The server value is in seconds and Timestamp wants milliseconds, so "60" becomes
			// 60000.
			long ltime = Long.parseLong(payTime) * 1000;
			Timestamp ts = new Timestamp( ltime );
			// The pattern puts a line break between date and time, so a row shows them on two
			// lines, in the device's default time zone.
			sdf = new SimpleDateFormat( "yyyy/MM/dd \n HH:mm:ss" );
			res = sdf.format( ts );
		}
		catch( Exception e )
		{

		}
		// Any failure above, such as a null or non-numeric pay time, leaves the empty string.
		return res;
	}
}
