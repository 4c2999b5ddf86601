package com.obrolix.melbourne;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
