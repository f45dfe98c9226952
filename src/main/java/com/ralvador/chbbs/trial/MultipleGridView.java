package com.ralvador.chbbs.trial;

public class MultipleGridView extends android.widget.GridView {
}
