/*
 * Shows the classes menu screen, with a focus border drawn over its list, and opens
 * ClassesListActivity for the chosen category. Each of the four category buttons carries a numeric
 * string tag. onButton maps that tag to a thread id, a category id and a subtitle, and passes them
 * with the fixed type and kind in a Bundle. Analytics session calls wrap pause and resume.
 */
package com.ralvador.chbbs.classes;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.sample.TvCommonActivity;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;

import org.evilbinary.tv.widget.BorderView;

public class ClassesActivity extends TvCommonActivity {
	/**
	 * Loaded in onCreate and indexed by the type id, 0 to 3, so the array needs at least four
	 * entries.
	 */
	private String[] sub_titles=null;
	
	private int kind=Config.KIND_KNOWLEDGE;
	private int fid=1585;
	private int type=3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ac_classes);
		
		sub_titles=getResources().getStringArray(R.array.classes_string_array);
		
		initTopbar();
		
		BorderView border = new BorderView<>(this);
		border.setBackgroundResource(R.drawable.index_focus);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The border margin comes from XConstants and is cast to whole pixels for the focus
		// effect.
		float margin=XConstants.getBorderMargin(this);
		border.getEffect().setMargin((int)margin);
		
		ViewGroup list = (ViewGroup) findViewById(R.id.list);
		// The border must attach after setContentView, because it needs the list view to exist.
		border.attachTo(list);	 
	}
	
	@Override
	public void onButton(View view){
		switch (view.getId()) {
		case R.id.maintain:
		case R.id.guide:
		case R.id.trouble:
		case R.id.term:{
			// The button tag must be a string that parses as an integer, or parseInt throws. For
			// example, tag "2" gives tid 1615, catid 22 and sub_titles[2].
			String typestr=(String)view.getTag();
			int typeid=Integer.parseInt(typestr);
			
			int tid=fid;
			int catid=0;
			
			if(typeid==1){
				tid=1600;
				catid=21;
			}else if(typeid==2){
				tid=1615;
				catid=22;
			}else if(typeid==3){
				tid=1630;
				catid=23;
			}else{
				// Any other id, such as 7, is reset to 0 so it can index sub_titles safely, and it
				// maps to tid 1585 and catid 20.
				typeid=0;
				tid=1585;
				catid=20;
			}
			Intent toNextIntent=new Intent();
			toNextIntent.setClass(this, ClassesListActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("title", getString(R.string.classes));
			bundle.putString("subtitle", sub_titles[typeid]);
			bundle.putInt("type", type);
			bundle.putInt("tid", tid);
			bundle.putInt("kind", kind);
			bundle.putInt("catid", catid);
			toNextIntent.putExtras(bundle);
			startActivityForResult(toNextIntent, 0);
		}
		break;
		case R.id.layout_topbar_left: {
			finish();
		}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sets the main title and hides the second title, since this screen has no subtitle.
	 */
	private void initTopbar(){
		TextView tvMain=(TextView) findViewById(R.id.tv_main);
		tvMain.setText(getString(R.string.classes));
		
		findViewById(R.id.tv_second).setVisibility(View.GONE);
	}
	
	@Override
	protected void onPause() {
		// The analytics agent is told about the pause before the superclass runs. onResume below
		// reports the resume in the same order.
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
