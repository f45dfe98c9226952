package com.x.config;

/**
 * Base of the build-time switches. CompilationConfig, the subclass that a build ships, declares
 * the values (statistics, update check url, debug logging); the x libraries read them there.
 */
public class XConfig {
}
