package com.tortaro.opencv.speeddraw;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
