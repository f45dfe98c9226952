package com.ralvador.chbbs.adapter;

public class TvThreadFooterGridAdapter extends android.widget.BaseAdapter {
}
