/*
 * Keeps the latest 48 connection timing rows in memory and mirrors them to the connection_timings
 * preferences. initialize loads saved history once on a single background writer. add appends rows
 * and queues a write of the whole list, and summary turns release stages into readable lines. All
 * row access goes through the class lock.
 */
package io.github.dallevio.android;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A small persisted window of connection timing rows. */
final class ConnectionTrace {
    private static final int LIMIT = 48;
    private static final ArrayDeque<JSONObject> rows = new ArrayDeque<>();
    /**
     * One thread runs the load and every write in submission order, so no write can land before
     * the saved history has been merged.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();
    private static Context app;
    private ConnectionTrace() {}

    static synchronized void initialize(Context context) {
        if (app != null) return; app = context.getApplicationContext();
        writer.execute(() -> {
            try { JSONArray saved = new JSONArray(app.getSharedPreferences("connection_timings",
                Context.MODE_PRIVATE).getString("history", "[]")); synchronized (ConnectionTrace.class) {
                // Rows added before the load finished are placed after the saved ones, and the
                // oldest are dropped above the limit. For example, 45 saved plus 5 new keeps the
                // last 48.
                ArrayDeque<JSONObject> recent = new ArrayDeque<>(rows); rows.clear();
                for (int i = 0; i < saved.length(); i++) rows.add(saved.getJSONObject(i));
                rows.addAll(recent); while (rows.size() > LIMIT) rows.removeFirst();
            } } catch (JSONException ignored) {}
        });
    }

    static synchronized void add(String run, String stage, long elapsed) {
        add(run, stage, elapsed, null);
    }

    static synchronized void add(String run, String stage, long elapsed,
                                 String reason) {
        try {
            JSONObject row = new JSONObject().put("run", run).put("stage", stage)
                .put("elapsed_ms", elapsed).put("at_ms", System.currentTimeMillis());
            if (reason != null) row.put("reason", reason);
            rows.add(row);
            while (rows.size() > LIMIT) rows.removeFirst();
        } catch (JSONException ignored) {}
        // Writes are skipped until initialize has run. Each queued task calls snapshot when it
        // runs, so it stores the list as it is then, not as it was when queued.
        if (app != null) writer.execute(() -> app.getSharedPreferences("connection_timings", Context.MODE_PRIVATE)
            .edit().putString("history", snapshot().toString()).commit());
    }

    static synchronized JSONArray snapshot() { return new JSONArray(rows); }

    static synchronized String summary() {
        StringBuilder out = new StringBuilder();
        for (JSONObject row : rows) {
            String stage = row.optString("stage");
            if (stage.equals("vpn_released")) out.append("VPN 已释放 · ").append(row.optLong("elapsed_ms")).append(" ms\n");
            if (stage.equals("proxy_released")) out.append("代理已释放 · ").append(row.optLong("elapsed_ms")).append(" ms\n");
            // Only these three stages appear; other rows are left out.
            if (stage.equals("proxy_release_pending")) out.append("代理仍在后台释放\n");
        }
        return out.toString();
    }
}
