package com.dalrovel.sdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
