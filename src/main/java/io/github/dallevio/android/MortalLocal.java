/*
 * Keeps the application context for the four-player engine. It is set through configure, and the
 * class has no instances.
 */
package io.github.dallevio.android;

import android.content.Context;

/**
 * The four-player counterpart of Mortal3pLocal. Backend configures it with the application
 * context before the backend starts; the four-player model is not bundled with this build (see
 * licenses/AI-NOTICES.txt).
 */
public final class MortalLocal {
    private static Context appContext;

    public static synchronized void configure(Context context) {
        // The application context is stored, not the caller's own, so an activity passed in is not
        // held by the static field.
        appContext = context.getApplicationContext();
    }

    private MortalLocal() {}
}
