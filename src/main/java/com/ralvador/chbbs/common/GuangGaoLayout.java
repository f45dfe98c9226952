/*
 * Rotates two banner panels from one inflated layout. Every four seconds a Timer task posts
 * message 1 to a Handler, which runs on the thread that built the view. The handler slides the
 * panel on show up and out, slides the other in, then flips item0Showing. Panel positions are set
 * with layout() in whole screen widths and heights taken from the display metrics. Detaching
 * cancels the timer and drops pending messages; attaching again after that builds a new timer.
 */
package com.ralvador.chbbs.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.ralvador.chbbs.R;

import java.util.Timer;
import java.util.TimerTask;

public class GuangGaoLayout extends LinearLayout {
	
	private Context context;
	private LinearLayout item0;
	private LinearLayout item1;
	/**
	 * Full display width and height in pixels, not this view's own size; every offset below is a
	 * multiple of them.
	 */
	private int widthPixels;
	private int heightPixels;
	//设置动画的持续时间
	private static final long animationDuration = 500L;
	//设置轮播图片停留的时间，单位是毫秒
	private static final long time = 4000L;
	/**
	 * Created with the field and scheduled from the constructor, so it is already running before
	 * the first attach.
	 */
	private Timer timer = new Timer();
	/**
	 * True while item0 is the panel on show; only the handler flips it, after starting both
	 * animations.
	 */
	private boolean item0Showing = true;
	/**
	 * Built on the constructing thread, so handleMessage runs there although the timer posts from
	 * its own thread.
	 */
	private MyHandler handler = new MyHandler();
	
	public GuangGaoLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setView();
	}

	public GuangGaoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setView();
	}

	public GuangGaoLayout(Context context) {
		super(context);
		this.context = context;
		setView();
	}

	private void setView() {
		
		View view = LayoutInflater.from(context).inflate(R.layout.guanggao, null);
		item0 = (LinearLayout)view.findViewById(R.id.shouye_layout_guanggao1);
		item1 = (LinearLayout)view.findViewById(R.id.shouye_layout_guanggao2);
		widthPixels = getResources().getDisplayMetrics().widthPixels;
		heightPixels = getResources().getDisplayMetrics().heightPixels;
		
		addView(view);
		// item1 starts off to the right: after 500 ms it is laid out one screen width to the right
		// of the origin.
		shiftRight(item1);
		Auto_play();
		
	}
	
	public class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1)
			{
				if(item0Showing)
				{
					slideOut(item0);
					slideIn(item1);
				}
				else
				{
					slideOut(item1);
					slideIn(item0);
				}
				item0Showing = !item0Showing;
			}
		}
	}
	
	/**
	 * On the first attach timer is not null, so nothing gets scheduled twice; a cancelled Timer
	 * takes no new tasks, hence the fresh one.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A banner attached again after a detach starts its swaps anew.
		if (timer == null) {
			timer = new Timer();
			Auto_play();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		timer.cancel();
		timer = null;
		// Drops swaps the timer already posted but the handler has not yet run, so none runs after
		// detach.
		handler.removeMessages(1);
		super.onDetachedFromWindow();
	}

	private void Auto_play()
	{
		// First swap after 4000 ms, then one every 4000 ms; the task only posts what = 1, so no
		// view is touched on the timer thread.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}, time , time);		
	}
	
	private void slideOut(final LinearLayout view)
	{
		// Moves the view up by one screen height over 500 ms; when done it is laid out one screen
		// height below the origin.
		TranslateAnimation move = new TranslateAnimation(0, 0, 0, -heightPixels);
		move.setDuration(animationDuration);
		move.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				view.layout(0, heightPixels, widthPixels, heightPixels * 2);
			}
		});
		
		view.startAnimation(move);
		
	}
	
	private void slideIn(final LinearLayout view)
	{
		// Same upward move as slideOut; at the end the view is laid out at the origin, one screen
		// wide and high.
		TranslateAnimation move = new TranslateAnimation(0, 0, 0, -heightPixels);
		move.setDuration(animationDuration);
		move.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				view.layout(0, 0, widthPixels, heightPixels);
			}
		});
		
		view.startAnimation(move);
		
	}
	
	private void shiftRight(final LinearLayout view)
	{
		TranslateAnimation move = new TranslateAnimation(0, widthPixels, 0, 0);
		move.setDuration(animationDuration);
		move.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				view.layout(widthPixels, 0, widthPixels * 2, heightPixels);
			}
		});
		
		view.startAnimation(move);
		
	}

}
