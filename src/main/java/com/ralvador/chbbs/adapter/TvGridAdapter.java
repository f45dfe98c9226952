package com.ralvador.chbbs.adapter;

public class TvGridAdapter extends android.widget.BaseAdapter {
}
