package com.ralvador.chbbs.adapter;

public class TvIndexTopGridAdapter extends android.widget.BaseAdapter {
}
