/*
 * Binds AppInfo rows for the TvBaseAdapter list widget, choosing one of four layouts by kind, one
 * of them for collected posts. Every kind looks up the same title, icon, name and dateline views.
 * Only help rows also look up and fill the two extra views. Besides adding, clearing and replacing
 * the list, the adapter can remove one row by position and hand out the live list.
 */
package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;

import java.util.List;

import reco.frame.tv.view.component.TvBaseAdapter;

public class TvPostListAdapter extends TvBaseAdapter {

	private List<AppInfo> appList;//需要遍历的列表
	private LayoutInflater inflater;//用来倒入布局
	private int kind;

	public void setKind(int kind) {
		this.kind = kind;
	}

	public TvPostListAdapter(Context context,List<AppInfo> apps){
		this.inflater = LayoutInflater.from(context);
		this.appList = apps;
		this.kind = 0;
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
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {//每个条目的视图
		ViewHolder holder = null;
		if(view==null){//无缓存，初始化视图
			if(kind == Config.KIND_HELP)//问答
				view = inflater.inflate(R.layout.item_post_help, null);
			else if(kind == Config.KIND_MESSAGE)//消息
				view = inflater.inflate(R.layout.item_post_message, null);
			else if(kind == Config.KIND_COLLECT)//帖子收藏
				view = inflater.inflate(R.layout.item_post_collect, null);
			else//通用布局
				view = inflater.inflate(R.layout.item_post, null);
			holder = new ViewHolder();
			holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
			// The icon is cached for every kind but never filled here, so it keeps whatever the
			// layout itself shows.
			holder.iv_icon = (ImageView) view.findViewById(R.id.iv_icon);//初始化视图
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_dateline = (TextView) view.findViewById(R.id.tv_dateline);
			if(kind == Config.KIND_HELP){//问答
				holder.tv_other_1 = (TextView) view.findViewById(R.id.tv_desc);
				holder.tv_other_2 = (TextView) view.findViewById(R.id.tv_manyi);
			}
			view.setTag(holder);
		}else{//有缓存
			holder = (ViewHolder) view.getTag();
		}
		AppInfo app = appList.get(position);//数据源
		holder.tv_title.setText(app.getTitle());
		holder.tv_name.setText(app.name);
		holder.tv_dateline.setText(app.dateline);
		// Help rows hide both extra views when replies is 0 and show them for any other count,
		// e.g. replies 3 shows both; no text is written into them here.
		if(kind == Config.KIND_HELP && app.replies == 0){
			holder.tv_other_1.setVisibility(View.GONE);
			holder.tv_other_2.setVisibility(View.GONE);
		}else if(kind == Config.KIND_HELP){
			holder.tv_other_1.setVisibility(View.VISIBLE);
			holder.tv_other_2.setVisibility(View.VISIBLE);
		}
		return view;
	}

	/**
	 将item 的信息封装为holder类
	 */
	static class ViewHolder{
		TextView tv_title;//标题
		ImageView iv_icon;//图标
		Button bt_uninstall;
		Button bt_launcher;
		TextView tv_name,
			tv_dateline,
			tv_other_1,
			tv_other_2;
	}

	public void addItem(AppInfo obj){
		appList.add(obj);
	}

	public void clearItem(int pos){
		// A position outside 0 to size minus 1, such as -1, is ignored instead of throwing.
		if(pos >=0 && pos < appList.size()){
			appList.remove(pos);
		}
	}

	public List<AppInfo> getItem(){
		// Returns the live list held by the adapter, so changes made through it appear after the
		// next notifyDataSetChanged.
		return appList;
	}

	public void clear(){
		appList.clear();
	}

	public void flush(List<AppInfo> appListNew){
		// After this, addItem, clearItem and clear act on appListNew.
		this.appList = appListNew;
	}

}
