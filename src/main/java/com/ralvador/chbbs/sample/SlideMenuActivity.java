/*
 * Hosts a menu panel that sits to the left of the content inside a LinearLayout and is hidden by a
 * negative left margin equal to its width W. Showing and hiding animate that margin in AsyncTasks
 * that step 50 px every 40 ms. A subclass must call one initSlideMenu first, because every public
 * show or hide method and the key handler do nothing until init sets isInit. With a submenu the
 * panel is twice as wide and has three resting offsets: -W (hidden), -W/2 (first level shown) and
 * 0 (both shown). menuIsShow and subMenuIsShow record which offset it is at. D-pad keys move
 * between these states, and an optional mask view and side bar are toggled along the way.
 */
package com.ralvador.chbbs.sample;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralvador.chbbs.R;
import com.x.views.LeftBar;

import java.util.ArrayList;

import reco.frame.tv.view.SlideMenu;

public class SlideMenuActivity extends Activity {
	private SlideMenu menuLayout;
	private LinearLayout.LayoutParams menuParams;
	private int displayWidth = 0;
	protected boolean menuIsShow = false; // 菜单显示标记
	/**
	 * True only in submenu mode while both levels are out; both hide methods clear it.
	 */
	protected boolean subMenuIsShow = false;
	private float xDown;
	private float xMove;
	private float xUp;
	private float yDown;
	private float yMove;
	private float yUp;
	private VelocityTracker mVelocityTracker;
	public static final int SNAP_VELOCITY = 400;
	float velocityX;
	private View mMaskView;
	private LeftBar mSideBar;
	/**
	 * Focused content item index as reported by the subclass; the default -1 gives -1 % 4 == -1 in
	 * Java, not 0, so LEFT cannot open the menu until a position is set.
	 */
	private int mLastSelectContentItem = -1;
	/**
	 * An index is in the first column when index % mNumColumn == 0, e.g. item 8 with 4 columns;
	 * indices below mNumColumn are in the top row.
	 */
	private int mNumColumn = 4;
	/**
	 * Grids whose focus is cleared when LEFT opens the menu.
	 */
	private ArrayList<GridView> mContentGridArray = new ArrayList<GridView>();
	private LinearLayout mTopRightOrder = null;
	private boolean hasSubMenu = false;
	/**
	 * Restored into the menu on the next showMenu; -1 skips restoring in some branches.
	 */
	private int mMenuSelectIndex = 0;
	private int mSubMenuSelectIndex = 0;
	
	private boolean isInit = false;
	/**
	 * Obtains a tracker lazily and feeds it the event; releaseVelocityTracker must recycle it
	 * afterwards.
	 */
	private void acquireVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}
	/**
	 * Returns true when the event's x and y fall within the view's screen position plus its width
	 * and height, edges included.
	 */
	private boolean inRangeOfView(View view, MotionEvent ev){
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        if(ev.getX() < x || ev.getX() > x + view.getWidth() || ev.getY() < y
                || ev.getY() > y + view.getHeight()) {
            return false;
        } else {
            return true;
        }
    }
	
	
	/**
	 * Main items come from a string-array resource here; -1 leaves the main list unset.
	 */
	public void initSlideMenu(View contentLayout, SlideMenu menuLayout, int mainTitleResId, int mainResId,AdapterView.OnItemClickListener mainOnItemClickListener, int subTitleResId, int subResId, AdapterView.OnItemClickListener subOnItemClickListener) {
		init(contentLayout, menuLayout, mainTitleResId,  mainOnItemClickListener, subTitleResId, subResId, subOnItemClickListener);

		if (mainResId != -1) {
			this.menuLayout.setMenuItems(getResources().getStringArray(
					mainResId), 0);
		}
	}
	/**
	 * A null or empty list leaves the main items unset.
	 */
	public void initSlideMenu(View contentLayout, SlideMenu menuLayout, int mainTitleResId, ArrayList<String> mainArray,AdapterView.OnItemClickListener mainOnItemClickListener, int subTitleResId, int subResId, AdapterView.OnItemClickListener subOnItemClickListener) {
		init(contentLayout, menuLayout, mainTitleResId,  mainOnItemClickListener, subTitleResId, subResId, subOnItemClickListener);

		if (mainArray != null && mainArray.size() != 0) {
			this.menuLayout.setMenuItems(mainArray, 0);
		}
	}
	private void init(View contentLayout, SlideMenu menuLayout, int mainTitleResId, AdapterView.OnItemClickListener mainOnItemClickListener, int subTitleResId, int subResId, AdapterView.OnItemClickListener subOnItemClickListener) {
		this.menuLayout = menuLayout;
		this.menuLayout.setMenuTitle(mainTitleResId);
		if (mainOnItemClickListener != null) {
			this.menuLayout.setOnItemClickListener(mainOnItemClickListener);
		}
		
		// Only a submenu title switches on two-level mode; subResId alone just fills the sub
		// items.
		if (subTitleResId != -1) {
			this.menuLayout.setSubMenuTitle(subTitleResId);
			this.menuLayout.setHasSubMenu(true);
			hasSubMenu = true;
		}
		
		if (subResId != -1) {
			this.menuLayout.setSubMenuItems(getResources().getStringArray(
					subResId), 0);
		}
		
		if (subOnItemClickListener != null) {
			this.menuLayout.setSubOnItemClickListener(subOnItemClickListener);
		}

		// The cast requires the menu's parent to be a LinearLayout.
		menuParams = (LinearLayout.LayoutParams) this.menuLayout
				.getLayoutParams();
		DisplayMetrics dm = new DisplayMetrics();  
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.displayWidth = dm.widthPixels;
		// With a submenu the width doubles and both halves start off-screen, e.g. a base of 300 px
		// gives width 600 and leftMargin -600.
		if (subTitleResId == -1) {
			this.menuParams.width = (int) getResources().getDimension(R.dimen.value_279);
		} else {
			this.menuParams.width = (int) getResources().getDimension(R.dimen.value_279) * 2;
		}
		this.menuParams.leftMargin = -this.menuParams.width;
		this.menuLayout.setLayoutParams(menuParams);

		// Each of the three content types gets the full display width, and each cast needs the
		// content's parent to be a LinearLayout; any other type keeps its width.
		if (contentLayout instanceof LinearLayout) {
			LinearLayout linearContentLayout = (LinearLayout) contentLayout;
			LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) linearContentLayout
					.getLayoutParams();
	
			linearLayoutParams.width = this.displayWidth;
			linearContentLayout.setLayoutParams(linearLayoutParams);
		} else if (contentLayout instanceof FrameLayout) {
			FrameLayout frameContentLayout = (FrameLayout) contentLayout;
			LinearLayout.LayoutParams frameLayoutParams = (LinearLayout.LayoutParams) frameContentLayout
					.getLayoutParams();
	
			frameLayoutParams.width = this.displayWidth;
			frameContentLayout.setLayoutParams(frameLayoutParams);
		}	else if (contentLayout instanceof RelativeLayout) {
			RelativeLayout relativeContentLayout = (RelativeLayout) contentLayout;
			LinearLayout.LayoutParams relativeLayoutParams = (LinearLayout.LayoutParams) relativeContentLayout
					.getLayoutParams();
	
			relativeLayoutParams.width = this.displayWidth;
			relativeContentLayout.setLayoutParams(relativeLayoutParams);
		}
		
		// Without a submenu, losing focus closes the menu; with one, focus changes do nothing.
		this.menuLayout.setOnFocusChange(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (hasSubMenu) {
					
				} else {
					if (!hasFocus) {
						hideMenu();
					}
				}
				
			}
		});
		// Set last, after the menu and params it guards are in place.
		isInit =  true;
	}
	/**
	 * Snaps straight to hidden with no animation and clears both level flags, closing two levels
	 * at once.
	 */
	public void hideMenuRightNow() {
		if (isInit) {
		if (this.menuLayout != null) {
			menuParams.leftMargin = -menuParams.width;
			this.menuLayout.setLayoutParams(menuParams);
		}
		if (mMaskView != null) {
			mMaskView.setVisibility(View.GONE);
		}
		if (mSideBar != null) {
			mSideBar.setVisibility(View.VISIBLE);
		}
		menuIsShow = false;
		subMenuIsShow = false;
		}
	}
	/**
	 * Drag distance since the down event picks the direction: positive slides the menu in,
	 * negative slides it out, zero does nothing.
	 */
	private void isScrollToShowMenu() {

		// 手指在水平和垂直方向上的移动距离
		int linearLayoutMargin = (int) (xMove - xDown);
		int temp = (int) (yMove - yDown);

		// 通过距离的正负值判断是向哪边滑动
		if (linearLayoutMargin > 0) {
			// 向右滑动，显示出菜单
			scrollToShowMenu(linearLayoutMargin);
		} else if (linearLayoutMargin < 0) {
			// 向左滑动，隐藏菜单
			scrollToHideMenu(linearLayoutMargin);
		}
	}
	// 滑动菜单页面显示出来
	
	public void showMenu() {
		// Each call opens one level. In submenu mode the first call slides to -W/2 and shows the
		// mask, a second call slides to 0 and hides the side bar, and later calls do nothing.
		// Without a submenu every call slides fully in.
		if (isInit) {
		if (hasSubMenu) {
			if (!menuIsShow) {
				menuLayout.setSubMenuItemSelected(mSubMenuSelectIndex);
				if (mMenuSelectIndex != -1) {
					menuLayout.setMenuItemSelected(mMenuSelectIndex);
				}
				new showFirstMenuAsyncTask().execute(new Integer[]{50});
				if (mMaskView != null) {
					mMaskView.setVisibility(View.VISIBLE);
				}
				menuIsShow = true;
			} else {
				if (!subMenuIsShow) {
					menuLayout.setMenuItemSelected(mMenuSelectIndex);
					if (mSubMenuSelectIndex != -1) {
						menuLayout.setSubMenuItemSelected(mSubMenuSelectIndex);
					}
					new showSecondMenuAsyncTask().execute(new Integer[]{50});
					if (mSideBar != null) {
						mSideBar.setVisibility(View.GONE);
					}
					subMenuIsShow = true;
				}
			}
		} else {
			menuLayout.setMenuItemSelected(mMenuSelectIndex);
			new showMenuAsyncTask().execute(new Integer[]{50});
			if (mMaskView != null) {
				mMaskView.setVisibility(View.VISIBLE);
			}
			if (mSideBar != null) {
				mSideBar.setVisibility(View.GONE);
			}

			if (!menuIsShow) {
				menuIsShow = true;
			}
			
		}
		}
	}
	/**
	 * Slides straight to 0, exposing both levels in submenu mode, but sets only menuIsShow, so
	 * subMenuIsShow stays false.
	 */
	public void showAllMenu() {
		if (isInit) {
		new showMenuAsyncTask().execute(new Integer[]{50});
		if (mMaskView != null) {
			mMaskView.setVisibility(View.VISIBLE);
		}
		if (mSideBar != null) {
			mSideBar.setVisibility(View.GONE);
		}

		if (!menuIsShow) {
			menuIsShow = true;
		}
		}
	}
	/**
	 * Closes one level per call, as showMenu opens one. It returns false only after init when
	 * nothing was open, and true before init.
	 */
	public boolean hideMenu() {
		boolean result = true;
		if (isInit) {
		if (hasSubMenu) {
			if (subMenuIsShow) {
				if (mSideBar != null) {
					mSideBar.setVisibility(View.VISIBLE);
				}
				new showFirstMenuAsyncTask().execute(new Integer[]{-50});
				subMenuIsShow = false;
			} else if (menuIsShow) {
				if (mMaskView != null) {
					mMaskView.setVisibility(View.GONE);
				}
				new showMenuAsyncTask().execute(new Integer[]{-50});
				menuIsShow = false;
			} else {
				result = false;
			}
		} else {
			if (mMaskView != null) {
				mMaskView.setVisibility(View.GONE);
			}
			if (mSideBar != null) {
				mSideBar.setVisibility(View.VISIBLE);
			}
			if (menuIsShow) {
				new showMenuAsyncTask().execute(new Integer[]{-50});
				menuIsShow = false;
			} else {
				result = false;
			}
		}
		}
		return result;
	}
	/**
	 * Moves the margin toward -W/2 from either side. With W=600, starting at -600 and stepping
	 * +50, it publishes -550 through -300, then -250 is clamped to -300 and the loop stops.
	 */
	class showFirstMenuAsyncTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Captured at construction on the calling thread, so doInBackground starts from the margin
		 * as it was when execute was called.
		 */
		LinearLayout taskLayout = menuLayout;

		LinearLayout.LayoutParams taskLayoutParams = (LinearLayout.LayoutParams) taskLayout
				.getLayoutParams();

		@Override
		protected Integer doInBackground(Integer... leftMargin) {
			int leftMarginTemp = taskLayoutParams.leftMargin;
			while (true) {
				leftMarginTemp = leftMarginTemp + leftMargin[0];
				if (leftMargin[0] > 0) {
					if (leftMarginTemp > -taskLayoutParams.width/2) {
						leftMarginTemp = -taskLayoutParams.width/2;
						break;
					}
				} else if (leftMargin[0] < 0) {
					if (leftMarginTemp < -taskLayoutParams.width/2) {
						leftMarginTemp = -taskLayoutParams.width/2;
						break;
					}
				}
				// The view itself is changed only in onProgressUpdate and onPostExecute, which run
				// on the UI thread.
				publishProgress(leftMarginTemp);
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return leftMarginTemp;
		}

		@Override
		protected void onProgressUpdate(Integer... leftMargin) {
			taskLayoutParams.leftMargin = leftMargin[0];
			taskLayout.setLayoutParams(taskLayoutParams);
		}

		@Override
		protected void onPostExecute(Integer leftMargin) {
			// Applies the clamped end value, which the loop returned without publishing it.
			taskLayoutParams.leftMargin = leftMargin;
			taskLayout.setLayoutParams(taskLayoutParams);
		}
	}
	/**
	 * Uses the same stepping with bounds 0 when opening and -W when closing. From -300 with +50 it
	 * publishes -250 through 0 and ends at 0.
	 */
	class showMenuAsyncTask extends AsyncTask<Integer, Integer, Integer> {
		LinearLayout taskLayout = menuLayout;

		LinearLayout.LayoutParams taskLayoutParams = (LinearLayout.LayoutParams) taskLayout
				.getLayoutParams();

		@Override
		protected Integer doInBackground(Integer... leftMargin) {
			int leftMarginTemp = taskLayoutParams.leftMargin;
			while (true) {
				leftMarginTemp = leftMarginTemp + leftMargin[0];
				if (leftMargin[0] > 0) {
					if (leftMarginTemp > 0) {
						leftMarginTemp = 0;
						break;
					}
				} else if (leftMargin[0] < 0) {
					if (leftMarginTemp < -taskLayoutParams.width) {
						leftMarginTemp = -taskLayoutParams.width;
						break;
					}
				}
				publishProgress(leftMarginTemp);
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return leftMarginTemp;
		}

		@Override
		protected void onProgressUpdate(Integer... leftMargin) {
			taskLayoutParams.leftMargin = leftMargin[0];
			taskLayout.setLayoutParams(taskLayoutParams);
		}

		@Override
		protected void onPostExecute(Integer leftMargin) {
			taskLayoutParams.leftMargin = leftMargin;
			taskLayout.setLayoutParams(taskLayoutParams);
		}
	}
	/**
	 * Has the same bounds as showMenuAsyncTask; showMenu uses it for the second-level step from
	 * -W/2 to 0.
	 */
	class showSecondMenuAsyncTask extends AsyncTask<Integer, Integer, Integer> {
		LinearLayout taskLayout = menuLayout;

		LinearLayout.LayoutParams taskLayoutParams = (LinearLayout.LayoutParams) taskLayout
				.getLayoutParams();

		@Override
		protected Integer doInBackground(Integer... leftMargin) {
			int leftMarginTemp = taskLayoutParams.leftMargin;
			while (true) {
				leftMarginTemp = leftMarginTemp + leftMargin[0];
				if (leftMargin[0] > 0) {
					if (leftMarginTemp > 0) {
						leftMarginTemp = 0;
						break;
					}
				} else if (leftMargin[0] < 0) {
					if (leftMarginTemp < -taskLayoutParams.width) {
						leftMarginTemp = -taskLayoutParams.width;
						break;
					}
				}
				publishProgress(leftMarginTemp);
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return leftMarginTemp;
		}

		@Override
		protected void onProgressUpdate(Integer... leftMargin) {
			taskLayoutParams.leftMargin = leftMargin[0];
			taskLayout.setLayoutParams(taskLayoutParams);
		}

		@Override
		protected void onPostExecute(Integer leftMargin) {
			taskLayoutParams.leftMargin = leftMargin;
			taskLayout.setLayoutParams(taskLayoutParams);
		}
	}

	// 将slideMenuLayout隐藏起来
	private void scrollToHideMenu(int distance) {
		// 值必须是负的，因为是向左滑动
		if (menuIsShow) {
			// Only distances in [-W, 0) change the margin, e.g. dragging 100 px left sets -100.
			// The params are re-applied either way.
			if (distance >= -menuParams.width && distance < 0) {
				// 将滑动的距离转换为slideMenuLayout的左侧外边距
				menuParams.leftMargin = distance;
			}
			menuLayout.setLayoutParams(menuParams);
		}
	}

	// 将slideMenuLayout滑动显示出来，仅在菜单未显示时生效
	private void scrollToShowMenu(int distance) {
		// 值必须为正
		if (!menuIsShow) {
			// E.g. W=600 dragged 150 px right gives leftMargin -450; a drag longer than W leaves
			// the margin as it was.
			if (distance > 0 && distance <= menuParams.width) {
				// 将滑动的距离转换为slideMenuLayout的左侧外边距
				menuParams.leftMargin = -menuParams.width + distance;
			}
			menuLayout.setLayoutParams(menuParams);
		}
	}

	// 获取手指在contentLayout上的滑动速度
	private int getScrollVelocity() {
		// Units of 1000 give pixels per second. The tracker must already exist from
		// acquireVelocityTracker.
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}

	// 释放VelocityTracker对象
	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.clear();
			mVelocityTracker.recycle();
			// Nulling it makes the next acquire obtain a fresh tracker.
			mVelocityTracker = null;
		}
	}

	/**
	 * Measured width, 0 before layout, and not menuParams.width.
	 */
	public int getMenuLayoutWidth() {
		return menuLayout.getWidth();
	}
	/**
	 * Any argument may be null. Touching the mask closes one level on ACTION_DOWN, and returning
	 * true makes the mask consume every touch action.
	 */
	public void setMask(View maskView, LeftBar sideBar, LinearLayout topRightOrder) {
		mMaskView = maskView;
		mSideBar = sideBar;
		mTopRightOrder = topRightOrder;
		if (mMaskView != null) {
			mMaskView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						hideMenu();
					}
					return true;
				}
				
			});
		}
	}
	public void setLastSelectContentPost(int pos) {
		mLastSelectContentItem = pos;
	}
	
	public void setContentNumColumn(int num) {
		mNumColumn = num;
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		
		// Before init every key goes straight to the default dispatch.
		if (isInit) {
			int keyCode = event.getKeyCode();
			View rootview = getWindow().getDecorView();
			if(rootview != null)
			{
				View cur = rootview.findFocus();
						if (cur != null) {
							// On the view with id mall_order, RIGHT is consumed for every action.
							// LEFT on key-down opens the menu under the same first-column rule
							// used below.
							if (cur.getId() == R.id.mall_order)
							{
								if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
									return result;
								} 
								if (event.getAction() == KeyEvent.ACTION_DOWN) {
									if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !menuIsShow && mLastSelectContentItem % mNumColumn == 0) {
										showMenu();
										menuLayout.focus();
										for (int i = 0; i < mContentGridArray.size(); i++) {
											mContentGridArray.get(i).clearFocus();
										}
										return result;
									}
								}
							}
						}
			}
			
			// LEFT from the first column opens the first level, moves focus into the menu and
			// consumes the key. With the menu already open in submenu mode, LEFT opens and focuses
			// the second level, and the key still reaches super.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { 
					if (!menuIsShow && mLastSelectContentItem % mNumColumn == 0) {
						showMenu();
						menuLayout.focus();
						for (int i = 0; i < mContentGridArray.size(); i++) {
							mContentGridArray.get(i).clearFocus();
						}
						return result;
					} else {
						if (hasSubMenu) {
							if (menuIsShow) {
								if (!subMenuIsShow) {
									showMenu();
									menuLayout.focusSecondMenu();
								}
							}
						}
					}
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					// UP from the top row with the menu closed requests focus on the top-right
					// view and still passes the key on; with no such view the key is consumed.
					if (!menuIsShow) {
						if (mLastSelectContentItem >= 0 && mLastSelectContentItem < mNumColumn) {
							if (mTopRightOrder != null) {	
								mTopRightOrder.requestFocus();
							}else {
								return result;
							}
						}
					}
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					// RIGHT with both levels open refocuses the first level, closes the second and
					// consumes the key. With only the first open, it closes the menu and lets the
					// key through.
					if (hasSubMenu) {
						if (menuIsShow) {
							if (subMenuIsShow) {
								menuLayout.focus();
								hideMenu();
								return result;
							} else {
								hideMenu();
							}
						}
					}
				}
				
				
			}
		}
		return super.dispatchKeyEvent(event);
	}
	/**
	 * Replaces the list with just this grid, while addContentGrid appends.
	 */
	public void setContentGrid(GridView grid) {
		mContentGridArray.clear();
		mContentGridArray.add(grid);
	}

	public void setContentGridList(ArrayList<GridView> gridList) {
		mContentGridArray.clear();
		mContentGridArray.addAll(gridList);
	}
	public void addContentGrid(GridView grid) {
		mContentGridArray.add(grid);
	}
	/**
	 * menuLayout is null until init, so calls before init are ignored.
	 */
	public void setSlideMenuMainArray(ArrayList<String> mainArray) {
		if (menuLayout != null) {
			this.menuLayout.setMenuItems(mainArray, 0);
		}
	}
	public void setSlideMenuSubArray(ArrayList<String> subArray) {
		if (menuLayout != null) {
			this.menuLayout.setSubMenuItems(subArray, 0);
		}
	}
	/**
	 * Only stored; it takes effect on the next showMenu.
	 */
	public void setMenuItemSelected(int mainindex) {
		mMenuSelectIndex = mainindex;
	}
	public void setSubMenuItemSelected(int subindex) {
		mSubMenuSelectIndex = subindex;
	}
}
