// Stand-in for the TV framework's progress bar (reco.frame.tv.view.TvProgressBar): a horizontal
// ProgressBar.
package reco.frame.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TvProgressBar extends ProgressBar {

	public TvProgressBar(Context context) {
		this(context, null);
	}

	public TvProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public TvProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
