package com.ralvador.chbbs.sample;

public class FragmentA extends android.support.v4.app.Fragment {
}
