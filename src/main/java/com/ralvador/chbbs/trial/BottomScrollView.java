package com.ralvador.chbbs.trial;

public class BottomScrollView extends android.widget.ScrollView {
}
