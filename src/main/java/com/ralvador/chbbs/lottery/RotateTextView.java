/*
 * A TextView that stores a rotation angle, -48 degrees unless one is given, and a point; drawing
 * is left to TextView.
 */
package com.ralvador.chbbs.lottery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotateTextView extends TextView {
    private float mRotateDegrees = -48;
    /**
     * x and y start as dp values, and the one- and two-argument constructors multiply them by
     * screen density, so on a density-3 screen x becomes 70 and y 26. The point constructor takes
     * the point's values unscaled.
     */
    private float x = 70/3f;
    private float y = 26/3f;

    public RotateTextView(Context context) {
        super(context);
        x = x*context.getResources().getDisplayMetrics().density;
        y = y*context.getResources().getDisplayMetrics().density;
    }

    public RotateTextView(Context context, float rotate,PointF point) {
        super(context);
        x = point.x;
        y = point.y;
        mRotateDegrees = rotate;
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
     x = x*context.getResources().getDisplayMetrics().density;
     y = y*context.getResources().getDisplayMetrics().density;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }
}
