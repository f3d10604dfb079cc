package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

/** Stand-in for Chaquopy's AndroidPlatform, the Platform that Python.start takes on Android. */
public final class AndroidPlatform extends Python.Platform {
    private final Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }
}
