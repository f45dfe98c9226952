package com.ralvador.chbbs.adapter;

public class TvThreadGridAdapter extends android.widget.BaseAdapter {
}
