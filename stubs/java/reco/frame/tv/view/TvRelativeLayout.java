// Stand-in for the TV framework's layout button (reco.frame.tv.view.TvRelativeLayout): a
// RelativeLayout that takes D-pad focus and is clicked with DPAD_CENTER/ENTER or a touch.
package reco.frame.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TvRelativeLayout extends RelativeLayout {

	public TvRelativeLayout(Context context) {
		this(context, null);
	}

	public TvRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TvRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setFocusable(true);
		setClickable(true);
	}
}
