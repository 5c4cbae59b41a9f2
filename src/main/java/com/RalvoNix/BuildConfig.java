package com.RalvoNix;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
