/*
 * Binds a list of AppInfo records to list rows, choosing one of four row layouts by the kind code
 * set through setKind. getView inflates a layout only when no recycled view is passed in. It
 * caches the layout's child views in a ViewHolder stored as the view's tag, then fills them from
 * the record at that position. The kind decides both which child views are looked up and which
 * fields are written, so the lookup branch and the fill branch must agree for each kind.
 */
package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;

import java.util.List;

import reco.frame.tv.view.TvImageView;

public class PostListAdapter extends BaseAdapter {

	private List<AppInfo> appList;//需要遍历的列表
	private LayoutInflater inflater;//用来倒入布局
	/**
	 * Set this before rows are created: a recycled row keeps the layout and holder fields chosen
	 * for the kind in force when it was inflated.
	 */
	private int kind = 0;

	public void setKind(int kind) {
		this.kind = kind;
	}

	public PostListAdapter(Context context,List<AppInfo> apps){
		this.inflater = LayoutInflater.from(context);
		this.appList = apps;
		kind = 0;
	}

	@Override
	public int getCount() {//总的条目数
		return appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself, so ids shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {//每个条目的视图
		ViewHolder holder = null;
		// Only a null view leads to inflation; a non-null view is expected to carry the ViewHolder
		// tag set below on an earlier call.
		if(view==null){//无缓存，初始化视图
			if(kind == Config.KIND_HELP)//问答
				view = inflater.inflate(R.layout.item_post_help, null);
			else if(kind == Config.KIND_MESSAGE)//消息
				view = inflater.inflate(R.layout.item_post_message, null);
			else if(kind == Config.KIND_MALL_ORDER)//订单
				view = inflater.inflate(R.layout.item_post_mall_order, null);
			else//通用布局
				view = inflater.inflate(R.layout.item_post, null);
			holder = new ViewHolder();
			holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
			// These four kinds read iv_icon as a plain ImageView, while every other kind casts the
			// same id to TvImageView, so those layouts must hold a TvImageView there.
			if(kind == Config.KIND_KNOWLEDGE || kind == Config.KIND_MESSAGE || kind == Config.KIND_MALL_ORDER || kind == Config.KIND_HELP)//知识库、消息、订单、问答
				holder.iv_icon = (ImageView) view.findViewById(R.id.iv_icon);//初始化视图
			else//其他模块list
				holder.tv_icon = (TvImageView) view.findViewById(R.id.iv_icon);//初始化视图
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_dateline = (TextView) view.findViewById(R.id.tv_dateline);
			holder.wb = (WebView) view.findViewById(R.id.content);
			// Removes any JavaScript interface registered under this name before the WebView loads
			// post HTML.
			holder.wb.removeJavascriptInterface("searchBoxJavaBridge_");
			if(kind == Config.KIND_HELP){//问答
				holder.tv_other_1 = (TextView) view.findViewById(R.id.tv_desc);
				holder.tv_other_2 = (TextView) view.findViewById(R.id.tv_manyi);
			}else if(kind == Config.KIND_MALL_ORDER){//订单
				holder.tv_other_1 = (TextView) view.findViewById(R.id.tv_item1);
				holder.tv_other_2 = (TextView) view.findViewById(R.id.tv_item2);
				holder.tv_other_3 = (TextView) view.findViewById(R.id.tv_item3);
			}else if(kind != Config.KIND_MESSAGE){//通用布局，消息布局无额外控件
				holder.tv_other_1 = (TextView) view.findViewById(R.id.tv_item1);
				holder.tv_other_2 = (TextView) view.findViewById(R.id.tv_item2);
				holder.tv_other_3 = (TextView) view.findViewById(R.id.tv_item3);
				holder.tv_other_4 = (TextView) view.findViewById(R.id.tv_item4);
				holder.tv_other_5 = (TextView) view.findViewById(R.id.tv_item5);
			}
			view.setTag(holder);
		}else{//有缓存
			holder = (ViewHolder) view.getTag();
		}
		AppInfo app = appList.get(position);//数据源

		holder.tv_title.setText(app.getTitle());
		holder.tv_name.setText(app.name);
		holder.tv_dateline.setText(app.dateline);
		// Help rows use replies as a flag: 0 hides both extra views, and 1 shows them with views
		// as a rate, e.g. views 85 gives 采纳率：85%. Any other count changes neither view.
		if(kind == Config.KIND_HELP && app.replies == 0){
			holder.tv_other_1.setVisibility(View.GONE);
			holder.tv_other_2.setVisibility(View.GONE);
		}else if(kind == Config.KIND_HELP && app.replies == 1){
			holder.tv_other_1.setVisibility(View.VISIBLE);
			holder.tv_other_1.setText("采纳率："+app.views+"%");
			holder.tv_other_2.setVisibility(View.VISIBLE);
		}else if(kind == Config.KIND_MALL_ORDER){
			holder.tv_dateline.setText(""+app.views);//数量
			holder.tv_other_1.setText(""+app.type);//单价
			holder.tv_other_2.setText(app.dateline);//时间
			holder.tv_other_3.setText(app.imageUrl);//状态
		}
		if(kind == Config.KIND_KNOWLEDGE || kind == Config.KIND_MESSAGE || kind == Config.KIND_MALL_ORDER || kind == Config.KIND_HELP) {//知识库、消息、订单、问答
			if(kind == Config.KIND_HELP){//问答
				// Help rows hide the plain title and render getTitle() as HTML in the WebView
				// instead.
				holder.tv_title.setVisibility(View.GONE);
				holder.wb.loadDataWithBaseURL(null, app.getTitle(), "text/html", "utf-8", null);
			}else{//其他
				// Knowledge, message and order rows show only the text title, so the WebView is
				// hidden.
				holder.wb.setVisibility(View.GONE);
			}
		}else {
			// General rows also show the title as HTML only. They load the picture from imageUrl
			// and copy type and item1 to item4 into the five extra text views, in that order.
			holder.tv_title.setVisibility(View.GONE);
			holder.tv_icon.configImageUrl(app.imageUrl);//帖子配图
			holder.tv_other_1.setText(app.type);
			holder.tv_other_2.setText(app.item1);
			holder.tv_other_3.setText(app.item2);
			holder.tv_other_4.setText(app.item3);
			holder.tv_other_5.setText(app.item4);
			holder.wb.loadDataWithBaseURL(null, app.getTitle(), "text/html", "utf-8", null);
		}

		return view;
	}

	/**
	 将item 的信息封装为holder类
	 */
	static class ViewHolder{
		TextView tv_title;//标题
		TvImageView tv_icon;//图标
		ImageView iv_icon;//图标
		Button bt_uninstall;
		Button bt_launcher;
		TextView tv_name,
			tv_dateline,
			tv_other_1,//类型
			tv_other_2,
			tv_other_3,
			tv_other_4,
			tv_other_5;
		WebView wb;

	}

	/**
	 * addItem and clear change the list but do not redraw; callers call notifyDataSetChanged
	 * afterwards.
	 */
	public void addItem(AppInfo obj){
		appList.add(obj);
	}

	public void clear(){
		appList.clear();
	}

	public void flush(List<AppInfo> appListNew){
		// Replaces the list reference, so later addItem and clear calls act on appListNew rather
		// than the old list.
		this.appList = appListNew;
	}
}
