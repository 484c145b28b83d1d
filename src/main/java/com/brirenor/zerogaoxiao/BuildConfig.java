package com.brirenor.zerogaoxiao;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
