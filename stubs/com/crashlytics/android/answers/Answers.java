package com.crashlytics.android.answers;

/**
 * Stand-in for Answers, Fabric's analytics kit, which can't be had here: it reports nothing.
 */
public class Answers {
}
