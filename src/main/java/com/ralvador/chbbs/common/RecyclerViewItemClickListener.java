package com.ralvador.chbbs.common;

import android.view.View;

/**
 * Click callback for list items; position is the clicked item's position in the list.
 */
public interface RecyclerViewItemClickListener {

	public void onItemClick(View view, int position);
}
