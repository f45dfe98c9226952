package com.ralvador.chbbs.activities;

public class NormalScrollView extends android.widget.ScrollView {
}
