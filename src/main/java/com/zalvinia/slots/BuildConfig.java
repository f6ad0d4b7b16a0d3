package com.zalvinia.slots;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
