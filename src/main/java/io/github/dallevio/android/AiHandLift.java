/*
 * Shared static state giving a vertical lift offset for one hand slot of the current decision.
 * watch binds the state to a recommendation's decision_id. measured and predict then set the
 * selected slot and pixel lift for that id. offset reports the lift only for that id and slot
 * while it is recent or predicted.
 */
package io.github.dallevio.android;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

final class AiHandLift {
    /**
     * -1 means no decision; watch uses it for any non-recommendation phase.
     */
    static long decision = -1L;
    static int selected = -1;
    static float pixels;
    static long updated;
    static boolean wanted;
    static boolean measured;
    static boolean predicted;
    static JSONArray layout;

    /**
     * A changed id resets everything; disabling clears the lift but keeps the decision id.
     */
    static void watch(JSONObject recommendation, boolean enabled) {
        long id = "recommendation".equals(recommendation.optString("phase"))
            ? recommendation.optLong("decision_id", -1L) : -1L;
        if (id != decision) {
            clear();
            decision = id;
        }
        wanted = enabled && id >= 0L;
        layout = recommendation.optJSONArray("hand_layout");
        if (!wanted) clear();
    }

    static void clear() {
        selected = -1;
        pixels = 0f;
        updated = 0L;
        measured = false;
        predicted = false;
    }

    /**
     * A prediction survives; only the measurement flag drops.
     */
    static void unavailable() {
        if (predicted) measured = false;
        else clear();
    }

    static void measured(long id, long frame, AiLiftDetector.Result result) {
        // Rejects results for another decision or older than the last update. An invalid result
        // keeps the old slot and lift but clears the measured flag.
        if (id != decision || !wanted || frame < updated) return;
        if (!result.valid) {
            measured = false;
            return;
        }
        selected = result.slot;
        pixels = result.lift;
        updated = frame;
        measured = true;
        predicted = false;
    }

    static boolean fresh() {
        return measured && SystemClock.uptimeMillis() - updated < 800L;
    }

    static void predict(long id, int slot, float height) {
        if (id != decision) return;
        selected = slot;
        pixels = height;
        updated = SystemClock.uptimeMillis();
        measured = false;
        predicted = true;
    }

    /**
     * Predictions hold until replaced, while other values lapse 1800 ms after updated. After
     * clear, selected is -1, so no slot matches.
     */
    static float offset(long id, int slot) {
        return id == decision && slot == selected
            && (predicted
                || SystemClock.uptimeMillis() - updated < 1_800L)
            ? pixels : 0f;
    }
}
