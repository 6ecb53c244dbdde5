package com.lanrarex.nekukoi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
