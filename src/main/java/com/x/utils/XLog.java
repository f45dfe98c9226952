package com.x.utils;

public class XLog {
}
