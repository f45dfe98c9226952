package com.ralvador.chbbs.adapter;

public class TvListAdapter extends android.widget.BaseAdapter {
}
