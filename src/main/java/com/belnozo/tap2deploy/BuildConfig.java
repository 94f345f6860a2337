package com.belnozo.tap2deploy;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
