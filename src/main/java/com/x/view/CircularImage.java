package com.x.view;

public class CircularImage extends android.widget.ImageView {
}
