package com.melnoza.melnoza;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
