package com.telverel.receiver;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
