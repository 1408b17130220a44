package com.jalnevel.printerservice;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
