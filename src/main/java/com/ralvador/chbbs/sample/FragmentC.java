package com.ralvador.chbbs.sample;

public class FragmentC extends android.support.v4.app.Fragment {
}
