package com.renvivex.zxing;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
