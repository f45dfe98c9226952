package com.x.config;

public class XConfig {
}
