package com.rentaria.fiberizer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
