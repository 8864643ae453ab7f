package com.solvatro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
