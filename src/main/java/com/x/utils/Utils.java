package com.x.utils;

public class Utils {
}
