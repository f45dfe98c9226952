/*
 * Shows the user's mall orders in a paged list, asking the server for ten orders at a time. initUI
 * asks for the first page, and a scroll listener asks for the next one whenever scrolling stops
 * with the last row in view. getOrderList decides from the shared paging fields whether another
 * request is due and sends it. onHttpSuccess parses the reply, advances the page and appends rows,
 * while onHttpFailed only reopens the current page. Both replies dismiss the wait dialog and
 * switch between the list and the empty-list text.
 */
package com.ralvador.chbbs.pointsclub;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.sample.TvCommonActivity;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.ralvador.chbbs.service.PointClubHttpRequestCtrl;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 商城 订单
 */
public class OrderListActivity extends TvCommonActivity implements HttpRequestInterface
{
	//每次申请条数
	private static final int QUEST_MAX_COUNT = 10;
	//当前查询页
	private int mQuestPage = 1;
	//最后一次查询页
	private int mLastPage = -1;
	//当前获得数据条数
	private int mPageNum = 100;
	//最后一次位置
	private int mLastQuestPos = 0;

	//listView
	private ListView mList = null;
	// 适配器
	private OrderItemAdapter mAdapter = null;

	// 空列表提示
	private TextView mEmptyView = null;
	//用户信息
	private UserInfo mUserInfo = null;

	/**
	 * Created once and shown only for the first page.
	 */
	private WaitProgressDialog waitDialog;

	/**
	 * Estimated order total from the latest reply; getOrderList stops once the adapter holds this
	 * many rows.
	 */
	private int mTotalSize = 0;
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// 窗口设置
		setContentView( R.layout.ac_order_list );

		Bundle bd = getIntent().getExtras();
		if( bd != null )
		{
			// The user data is read from the extras under the key udata and stays null when no
			// extras were passed.
			mUserInfo = (UserInfo)bd.getSerializable( "udata" );
		}

		// 初始化标题栏
		initTopbar();
		// 初始化UI控件
		initUI();
	}

	/**
	 * 顶部栏
	 */
	private void initTopbar()
	{
	}

	/**
	 * 初始化UI控件
	 */
	private void initUI()
	{
		mList = (ListView)findViewById( R.id.order_list );
		mEmptyView = (TextView)findViewById( R.id.empty );
		mList.setOnScrollListener( new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
			{

			}

			@Override
			public void onScrollStateChanged( AbsListView view, int scrollState )
			{
				if( mAdapter != null )
				{
					if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE )
					{
						// With 20 rows loaded, a last visible position of 19 meets 20 - 1 and asks
						// for the next page.
						if( view.getLastVisiblePosition() >= mAdapter.getCount() - 1 )
						{
							getOrderList();
						}
					}
				}
			}
		} );
		mList.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected( AdapterView< ? > parent, View view, int position, long id )
			{
			}

			@Override
			public void onNothingSelected( AdapterView< ? > parent )
			{
			}
		} );
		getOrderList();
	}

	@Override
	public void onButton( View v )
	{
		switch( v.getId() )
		{
			// The top bar's left button closes the screen.
			case R.id.layout_topbar_left:
			{
				OrderListActivity.this.finish();
				break;
			}
		}
	}

	private void getOrderList()
	{
		// Stops while this page is in flight or after paging was marked finished, because both
		// leave mLastPage equal to mQuestPage.
		if( mLastPage == mQuestPage )
		{
			return;
		}
		if( mAdapter != null )
		{
			// Checked only once an adapter exists; before the first reply mTotalSize is still 0
			// and would block the first request.
			if( mAdapter.getCount() >= mTotalSize )
			{
				mLastPage = mQuestPage;
				return;
			}
		}
		// mPageNum starts at 100, so the first call passes. After that it holds the size of the
		// last page, and a short page such as 7 of 10 means there are no more pages.
		if( mPageNum < QUEST_MAX_COUNT )
		{
			mLastPage = mQuestPage;
			return;
		}
		if( mQuestPage == 1 )
		{
			if( waitDialog == null )
			{
				waitDialog = new WaitProgressDialog( this );
			}
			if( waitDialog != null && !waitDialog.isShowing() )
			{
				waitDialog.show();
			}
		}
		// The page number and the limit tell the server which ten orders to return.
		String questURL = Config.ServerApi + "my_order&user_name=" + Config.getUserName( this.getApplicationContext() ) + "&p=" + mQuestPage
				+ "&limit=" + QUEST_MAX_COUNT;
		// Set before sending, so calls during an in-flight request return at the first guard.
		// A failure sets it back, so a later call asks for the same page again.
		mLastPage = mQuestPage;
		PointClubHttpRequestCtrl.httpRequest( OrderListActivity.this, questURL, this, "mall_get_order" );
	}

	@Override
	public void onHttpSuccess( JSONObject jobj, String type )
	{
		if( waitDialog != null && waitDialog.isShowing() )
		{
			waitDialog.dismiss();
		}
		if( jobj == null )
		{
			return;
		}
		try
		{
			if( "mall_get_order".equalsIgnoreCase( type ) )
			{
				JSONObject jmsg2 = jobj.getJSONObject( "msgtwo" );
				if (jmsg2 != null){
					// This is an estimate: max_page 3 gives 30, even if the last page holds fewer
					// orders. Without msgtwo, the previous value is kept, which is 0 on the first reply.
					mTotalSize = jmsg2.getIntValue( "max_page" ) * QUEST_MAX_COUNT;
				}

				ArrayList< OrderItemInfo > infoArray = new ArrayList< OrderItemInfo >(); // 存商品数组
				// Orders are parsed only when a total is known. A first reply without msgtwo
				// yields an empty page, and mPageNum 0 then ends paging.
				if( mTotalSize > 0 )
				{
					JSONArray jarr = jobj.getJSONArray( "msgone" );
					infoArray.clear();
					for( int i = 0; i < jarr.size(); i++ )
					{
						JSONObject orderObj;
						try
						{
							// A null element, or one that is not a JSON object, ends the loop and
							// keeps the orders parsed before it.
							orderObj = (JSONObject)jarr.get( i );
							if( orderObj == null )
							{
								break;
							}
						}
						catch( Exception e )
						{
							System.out.println( "Jsons parse error !" );
							e.printStackTrace();
							break;
						}

						OrderItemInfo info = new OrderItemInfo();

						info.setId( orderObj.getString( "order_id" ) );

						info.setName( orderObj.getString( "goods_name" ) );

						info.setCount( orderObj.getString( "goods_number" ) );

						info.setOrderSN( orderObj.getString( "order_sn" ) );

						info.setPayTime( orderObj.getString( "pay_time" ) );

						info.setOrderStatus( orderObj.getString( "order_status" ) );

						info.setShippingStatus( orderObj.getString( "shipping_status" ) );

						info.setPayStatus( orderObj.getString( "pay_status" ) );

						infoArray.add( info );
					}
				}
				// Advanced after parsing, so a reply that fails to parse leaves the page to be asked
				// for again.
				mQuestPage++;
				mPageNum = infoArray.size();
				if( mAdapter == null )
				{
					// The first page's list becomes the adapter's own list, and later pages are
					// appended to it.
					mAdapter = new OrderItemAdapter( this, infoArray );
					mList.setAdapter( mAdapter );
				}else
				{
					mAdapter.addData( infoArray );
				}
			}
		}
		catch( Exception e )
		{
			// Any failure in the block reopens paging, as onHttpFailed does.
			mLastPage = -1;
		}

		// With no rows after the reply, the list is hidden and the empty text is shown instead.
		if( mAdapter != null && mAdapter.getCount() > 0 )
		{
			if( mList.getVisibility() != View.VISIBLE )
			{
				mList.setVisibility( View.VISIBLE );
			}
			mEmptyView.setVisibility( View.GONE );
		}else
		{
			mList.setVisibility( View.GONE );
			mEmptyView.setVisibility( View.VISIBLE );
		}

	}

	@Override
	protected void onResume()
	{
		// Reports resume and pause to the Umeng analytics agent, paired with the call in onPause.
		MobclickAgent.onResume( this );
		super.onResume();
		hideMenuRightNow();
	}

	@Override
	public void onHttpFailed( String strMsg, String type )
	{
		if( waitDialog != null && waitDialog.isShowing() )
		{
			waitDialog.dismiss();
		}
		// Reopens the current page so that the next scroll to the end sends the same request
		// again.
		mLastPage = -1;
		if( mAdapter != null && mAdapter.getCount() > 0 )
		{
			if( mList.getVisibility() != View.VISIBLE )
			{
				mList.setVisibility( View.VISIBLE );
			}
			mEmptyView.setVisibility( View.GONE );
		}else
		{
			mList.setVisibility( View.GONE );
			mEmptyView.setVisibility( View.VISIBLE );
		}
	}

	@Override
	protected void onPause()
	{
		MobclickAgent.onPause( this );
		super.onPause();
	}
}
