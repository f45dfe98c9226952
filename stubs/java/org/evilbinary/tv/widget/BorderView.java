// Stand-in for the TV widget library's focus border (org.evilbinary.tv.widget.BorderView): a view
// whose background (set by the caller) is laid over the child of the attached group that has
// focus, grown by the effect's margin on each side; the focused child may also be scaled up.
// The border lives in the overlay of the window's root view, so it adds nothing to any layout.
package org.evilbinary.tv.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class BorderView<X extends View> extends View implements ViewTreeObserver.OnGlobalFocusChangeListener,
		ViewTreeObserver.OnPreDrawListener {

	private static final float SCALE = 1.1f;

	/** How the border follows the focus. */
	public static class Effect {

		private int mMargin = 0;

		private boolean mScalable = true;

		/** Pixels the border reaches past each side of the focused child. */
		public void setMargin(int margin) {
			mMargin = margin;
		}

		/** Whether the focused child is scaled up while it has focus. */
		public void setScalable(boolean scalable) {
			mScalable = scalable;
		}
	}

	private final Effect mEffect = new Effect();

	private ViewGroup mGroup;

	private ViewGroup mRoot;

	/** The child of the group the border is on, or null. */
	private View mFocused;

	private final int[] mRootLoc = new int[2];

	private final int[] mLoc = new int[2];

	public BorderView(Context context) {
		super(context);
		setVisibility(INVISIBLE);
	}

	public Effect getEffect() {
		return mEffect;
	}

	/** Shows the border over whichever view inside the group gets focus from now on. */
	public void attachTo(ViewGroup group) {
		mGroup = group;
		mRoot = (ViewGroup) group.getRootView();
		mRoot.getOverlay().add(this);
		ViewTreeObserver observer = group.getViewTreeObserver();
		observer.addOnGlobalFocusChangeListener(this);
		observer.addOnPreDrawListener(this);
		View focus = mRoot.findFocus();
		if (focus != null) {
			onGlobalFocusChanged(null, focus);
		}
	}

	@Override
	public void onGlobalFocusChanged(View oldFocus, View newFocus) {
		if (mFocused != null && mEffect.mScalable) {
			mFocused.setScaleX(1f);
			mFocused.setScaleY(1f);
		}
		mFocused = isInGroup(newFocus) ? newFocus : null;
		if (mFocused == null) {
			setVisibility(INVISIBLE);
			return;
		}
		if (mEffect.mScalable) {
			mFocused.setScaleX(SCALE);
			mFocused.setScaleY(SCALE);
		}
		setVisibility(VISIBLE);
		place();
	}

	/** Follows the focused child when the list scrolls or lays out again. */
	@Override
	public boolean onPreDraw() {
		if (mFocused != null) {
			place();
		}
		return true;
	}

	private boolean isInGroup(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v == mGroup) {
				return view != mGroup;
			}
		}
		return false;
	}

	/** Lays the border over the focused child, in the coordinates of the root view. */
	private void place() {
		mRoot.getLocationInWindow(mRootLoc);
		mFocused.getLocationInWindow(mLoc);
		int m = mEffect.mMargin;
		int left = mLoc[0] - mRootLoc[0] - m;
		int top = mLoc[1] - mRootLoc[1] - m;
		int right = left + Math.round(mFocused.getWidth() * mFocused.getScaleX()) + 2 * m;
		int bottom = top + Math.round(mFocused.getHeight() * mFocused.getScaleY()) + 2 * m;
		if (left != getLeft() || top != getTop() || right != getRight() || bottom != getBottom()) {
			layout(left, top, right, bottom);
			mRoot.invalidate();
		}
	}
}
