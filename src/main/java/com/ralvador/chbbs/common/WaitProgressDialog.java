/*
 * A title-less dialog with a transparent background shows a progress bar and a hint text from
 * dlg_wait_progress, and closes on a touch outside. Every constructor runs initUI, which finds the
 * views that setProgress and setHint use.
 */
package com.ralvador.chbbs.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvador.chbbs.R;

public class WaitProgressDialog extends Dialog {
    private ProgressBar mBar;
    private Context mCon;
    private TextView tvHint;
    public void setProgress(int progress) {
    	mBar.setProgress(progress);
    }
    public WaitProgressDialog(Context con, String hintStr) {
        super(con);
        initUI(con, hintStr);
    }

    /**
     * Looks up the string for resId and hands it to the String constructor.
     */
    public WaitProgressDialog(Context con, int resId) {
        this(con, con.getResources().getString(resId));
        mCon = con;
    }

    public WaitProgressDialog(Context con) {
        super(con);
        initUI(con, null);
    }
    
    public void setHint(int resId) {
    	tvHint.setText(resId);
    }

    private void initUI(Context con, String hintStr) {
        mCon = con;
        // The no-title feature has to be requested before setContentView below, or the window
        // throws.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);// 窗口风格
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.setCanceledOnTouchOutside(true);
        this.setContentView(R.layout.dlg_wait_progress);
        tvHint = ((TextView) this.findViewById(R.id.tv_hint));
        // With a null hint the text from the layout stays.
        if (hintStr != null) {
            tvHint.setText(hintStr);
        }
        mBar = (ProgressBar) this.findViewById(R.id.progress_bar);
    }

}
