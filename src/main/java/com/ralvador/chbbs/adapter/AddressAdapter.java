package com.ralvador.chbbs.adapter;

public class AddressAdapter extends android.widget.BaseAdapter {
}
