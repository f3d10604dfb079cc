package io.github.dallevio.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the 星弈 session alive during a battle: when the backend reports the session refused, the
 * stored session is checked and, within BattleLoginGate's limits, replaced by a login with the
 * stored Key. The overlay learns about it through decorate.
 */
final class CloudSessions {
    /**
     * Held across every 星弈 login, here and on the 星弈 screen, since each login replaces the
     * session the other one holds.
     */
    static final Object flySessionLock = new Object();
    private static final String RESTORING = "星弈会话失效，正在自动恢复…";
    private static final String HELD = "星弈 Key 正在其他设备使用，已暂停自动重新登录";
    /**
     * A single thread, so checks and logins never overlap.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final BattleLoginGate gate = new BattleLoginGate();
    /**
     * Volatile because the worker clears it while the main thread sets it.
     */
    private static volatile boolean polling;
    /**
     * The notice belongs to one battle, so a later battle or a stopped run never shows it.
     */
    private static String notice = "", noticeBattle = "";

    /**
     * Called on the main thread every 750 ms. A poll still in flight makes this one a no-op.
     */
    static void poll(Context context, String token) {
        if (polling) return;
        polling = true;
        Context app = context.getApplicationContext();
        worker.execute(() -> {
            try { check(app, token); }
            catch (Exception ignored) {
                // An unreachable backend or unreadable store is tried again by a later poll.
            } finally { polling = false; }
        });
    }

    /**
     * Adds the notice to a status the overlay is about to render. The backend's own notice wins.
     */
    static synchronized void decorate(JSONObject response) {
        if (notice.isEmpty() || !response.optString("cloud_notice").isEmpty()
                || !noticeBattle.equals(response.optString("battle"))) return;
        try { response.put("cloud_notice", notice); } catch (JSONException ignored) {}
    }

    private static synchronized void show(String battle, String value) {
        noticeBattle = battle; notice = value;
    }

    private static void check(Context c, String token) throws Exception {
        if (!MaxVpnService.currentRun(token)) return;
        JSONObject status = new JSONObject(Backend.get(c).callAttr("ai_status").toString());
        String battle = status.optString("battle");
        boolean refused = status.optBoolean("flya_session_refused");
        // The notice stays until the backend takes the session again.
        if (!refused) show(battle, "");
        JSONObject config = CloudAiSettings.readFlya(c);
        if (!config.optBoolean("enabled") || config.optString("session_token").isEmpty()
                || !gate.claim(battle, refused, SystemClock.elapsedRealtime())) return;
        boolean ok = false;
        try { ok = restore(c, battle, refused, token); }
        finally { gate.finish(battle, ok, SystemClock.elapsedRealtime()); }
    }

    /**
     * True when a valid session is stored (again). Requests are the stored config, as the 星弈
     * screen sends them.
     */
    private static boolean restore(Context c, String battle, boolean refused, String token)
            throws Exception {
        synchronized (flySessionLock) {
            // Read under the lock: a login on the 星弈 screen may have just replaced the session.
            JSONObject config = CloudAiSettings.readFlya(c);
            if (flya(c, "status", config).optBoolean("ok")) {
                // Valid here but refused there: the backend still holds an older session.
                if (refused) apply(c);
                return true;
            }
            if (!MaxVpnService.currentRun(token)) return false;
            if (!gate.login(battle)) { show(battle, HELD); return false; }
            show(battle, RESTORING);
            JSONObject next = new JSONObject(config.toString())
                    .put("app_version", BuildConfig.VERSION_NAME).put("provider", "flyagent");
            JSONObject login = flya(c, "login", next);
            if (!login.optBoolean("ok")) return false;
            // Saved even if the run has ended meanwhile: the login has already replaced the
            // old session at the provider.
            next.put("session_token", login.getString("session_token"));
            CloudAiSettings.saveFlya(c, next);
        }
        apply(c);
        return true;
    }

    private static JSONObject flya(Context c, String operation, JSONObject request)
            throws Exception {
        return new JSONObject(Backend.get(c).callAttr("flya_manage", operation,
                request.toString()).toString());
    }

    /** LiveSettings starts its model switch on the main thread, as the 星弈 screen calls it. */
    private static void apply(Context c) { main.post(() -> LiveSettings.cloud(c, ignored -> {})); }

    private CloudSessions() {}
}
