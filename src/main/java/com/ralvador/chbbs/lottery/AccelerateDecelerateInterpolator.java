package com.ralvador.chbbs.lottery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

public class AccelerateDecelerateInterpolator implements Interpolator {

    public AccelerateDecelerateInterpolator() {
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public AccelerateDecelerateInterpolator(Context context, AttributeSet attrs) {
    }
    
    @Override
    public float getInterpolation(float input) {
        // Cosine ease: input 0 gives 0, 0.5 gives 0.5 and 1 gives 1. Input 0.2 gives about 0.095,
        // so a straight line is used instead.
        float ret = (float)(Math.cos((input + 1) * Math.PI) / 2.0f) + 0.5f;
        
        // 开始和结束阶段直接使用线性值
        if (input < 0.1 || ret < 0.1) {
            // The line is kept while input is below 0.1 or the curve is still below 0.1, which
            // lasts until input is acos(0.8) / PI (about 0.205); it meets the curve there, at 0.1,
            // so the output never goes back.
            ret = (float) (input * 0.1 * Math.PI / Math.acos(0.8));
        }
        return ret;
    }
}
