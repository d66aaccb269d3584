package com.obrafen.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
