// Stand-in for the TV widget library's layout manager (org.evilbinary.tv.widget.TvLinearLayoutManager):
// the LinearLayoutManager of recyclerview-v7, which already lays out the next item when D-pad
// focus moves past the last one shown.
package org.evilbinary.tv.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class TvLinearLayoutManager extends LinearLayoutManager {

	public TvLinearLayoutManager(Context context) {
		super(context);
	}
}
