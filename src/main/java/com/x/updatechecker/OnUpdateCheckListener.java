package com.x.updatechecker;

public interface OnUpdateCheckListener {
}
