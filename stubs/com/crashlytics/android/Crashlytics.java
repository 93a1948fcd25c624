package com.crashlytics.android;

/**
 * Stand-in for Crashlytics, Fabric's crash-reporting kit, which can't be had here: it reports nothing.
 */
public class Crashlytics {
}
