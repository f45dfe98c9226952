// Stand-in for the TV framework's button (reco.frame.tv.view.TvButton): a Button that takes D-pad
// focus, is clicked with DPAD_CENTER/ENTER or a touch, and draws a focus frame of the width given
// by setBoarder while it has focus.
package reco.frame.tv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class TvButton extends Button {

	private final Paint mFramePaint = new Paint();

	private int mBoarder = 0;

	public TvButton(Context context) {
		this(context, null);
	}

	public TvButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public TvButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setFocusable(true);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setColor(Color.WHITE);
	}

	/** Width in pixels of the frame drawn around the button while it has focus. */
	public void setBoarder(int boarder) {
		mBoarder = boarder;
		mFramePaint.setStrokeWidth(boarder);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isFocused() && mBoarder > 0) {
			float half = mBoarder / 2f;
			canvas.drawRect(getScrollX() + half, getScrollY() + half,
					getScrollX() + getWidth() - half, getScrollY() + getHeight() - half, mFramePaint);
		}
	}
}
