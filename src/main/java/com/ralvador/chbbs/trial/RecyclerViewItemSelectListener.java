/*
 * Callback fired by ReportRecyclerViewAdapter when a row gains focus.
 */
package com.ralvador.chbbs.trial;

import android.view.View;

public interface RecyclerViewItemSelectListener {
    void onItemSelect(View view, int position);
}
