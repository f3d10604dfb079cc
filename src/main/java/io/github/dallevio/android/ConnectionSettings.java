/*
 * Reads connection choices from the private "app" preferences and derives the target package and
 * its HUD store from them. The mode checks build on each other: chained needs the FlClash mode,
 * and universal needs chained plus profile version 2 or higher.
 */
package io.github.dallevio.android;

import android.content.Context;
import android.content.SharedPreferences;

final class ConnectionSettings {
    static final String GAME_URL = "https://game.maj-soul.com/1/";

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("app", Context.MODE_PRIVATE); }
    static boolean compatible(Context c) { return "flclash".equals(prefs(c).getString("connection_mode", "independent")); }
    static boolean chained(Context c) { return compatible(c) && prefs(c).getBoolean("flclash_chained", false); }
    static boolean universal(Context c) { return chained(c) && prefs(c).getInt("flclash_profile_version", 0) >= 2; }
    static boolean browser(Context c) { return "browser".equals(prefs(c).getString("connection_target", "client")); }
    /**
     * Browser mode reads browser_package and defaults to the Chrome package. Client mode reads
     * package with an empty default. A value that ClientPolicy.withdrawn flags reads as empty.
     */
    static String target(Context c) { String key = browser(c) ? "browser_package" : "package",
            fallback = browser(c) ? "com.android.chrome" : "", value = prefs(c).getString(key, fallback);
        return ClientPolicy.withdrawn(value) ? "" : value; }

    static void migrateRetiredTarget(Context c) {
        SharedPreferences p = prefs(c); String packageName = p.getString("package", "");
        // Keeps the Tenhou package for later, drops the old target and turns auto mode off. commit
        // writes synchronously, so later reads see the change.
        if (ClientPolicy.withdrawn(packageName)) p.edit()
                .putString("deferred_tenhou_package", ClientPolicy.TENHOU).remove("package")
                .putBoolean("auto_mode_enabled", false).commit();
    }

    static SharedPreferences hud(Context c) {
        return c.getSharedPreferences(browser(c) ? "browser_hud_" + target(c) :
            ClientPolicy.calibrationStore(target(c)), Context.MODE_PRIVATE);
    }
}
