package com.ralvador.chbbs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvador.chbbs.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The delivery addresses of the order screen, one radio row each. A row is a map whose "address"
 * is shown and whose "id" the screen sends with the order; the screen checks the radio itself.
 */
public class AddressAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> mList;
	private LayoutInflater inflater;

	public AddressAdapter(Context context, ArrayList<HashMap<String, String>> list) {
		this.inflater = LayoutInflater.from(context);
		this.mList = list;
	}

	/** Shows list from now on. */
	public void ResetData(ArrayList<HashMap<String, String>> list) {
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.item_address, parent, false);
		}
		((TextView) view.findViewById(R.id.textName)).setText(mList.get(position).get("address"));
		return view;
	}
}
