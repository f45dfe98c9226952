package com.ralvador.chbbs.sample;

public class FragmentB extends android.support.v4.app.Fragment {
}
