package com.ralvador.chbbs.adapter;

public class TvIndexGridAdapter extends android.widget.BaseAdapter {
}
