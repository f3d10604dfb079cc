/*
 * Applies the saved cloud AI settings to the live connection on one background thread and reports
 * a status line on the main thread. cloud waits while MaxVpnService.busy is set, checking every
 * 400 ms for up to two minutes. It then opens a model switch with AutoPlayService, sends the
 * settings bundle and the switch epoch to the backend's cloud_update, and closes the switch before
 * handing the summary to the callback.
 */
package io.github.dallevio.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

final class LiveSettings {
    /**
     * A single thread runs the backend updates one at a time, in the order they were submitted.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    static void cloud(Context c, Consumer<String> done) {
        cloud(c, done, SystemClock.elapsedRealtime() + 120_000);
    }

    private static void cloud(Context c, Consumer<String> done, long deadline) {
        // The application context is kept so the delayed retries do not hold on to an activity.
        Context app = c.getApplicationContext();
        if (MaxVpnService.busy) {
            if (SystemClock.elapsedRealtime() < deadline) {
                main.postDelayed(() -> cloud(app, done, deadline), 400);
            } else {
                // After the two-minute deadline, the callback gets a message without any switch
                // being opened.
                done.accept("设置已保存，连接尚未稳定；下次连接生效");
            }
            return;
        }
        long connectionEpoch = AutoPlayService.beginModelSwitch();
        worker.execute(() -> {
            JSONObject result = null;
            String summary;
            try {
                result = new JSONObject(Backend.get(app).callAttr("cloud_update",
                        CloudAiSettings.bundle(app).toString(), connectionEpoch).toString());
                // pending_game takes priority. Otherwise an empty pending with no models_pending
                // means the settings were applied now; anything else means they apply after the
                // current action.
                summary = result.optBoolean("pending_game")
                        ? "已保存，重新进入牌局后启用新增接入，无需断开 ULTRA"
                        : result.optString("pending").isEmpty()
                        && !result.optBoolean("models_pending")
                        ? "已保存并应用，无需断开连接"
                        : "已保存，本次动作完成后应用";
            } catch (Exception e) {
                summary = "设置已保存，当前连接应用失败；可重试应用或下次连接生效";
            }
            JSONObject finished = result;
            String status = summary;
            main.post(() -> {
                // The switch is always closed, with false and -1 on failure, so every
                // beginModelSwitch call is paired with a finish.
                AutoPlayService.finishModelSwitch(finished != null,
                        finished == null ? -1 : finished.optLong("model_epoch", 0));
                done.accept(status);
            });
        });
    }

    private LiveSettings() {}
}
