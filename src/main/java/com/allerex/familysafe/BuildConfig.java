package com.allerex.familysafe;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
