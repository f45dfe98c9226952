/*
 * Shows only the fixed fragment_b layout, inflated with the container's layout parameters and
 * returned unattached, since the host attaches a Fragment's view itself.
 */
package com.ralvador.chbbs.sample;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvador.chbbs.R;

/**
 * The middle page of TvTabHostActivity.
 */
public class FragmentB extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_b, container, false);
	}
}
