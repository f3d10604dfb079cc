/*
 * Keeps the last recommendation display that had candidates, separately for the primary source and
 * for each comparison. Later updates with empty candidate lists can then still show those
 * candidates. show copies the incoming state and removes its auto fields. It merges the primary
 * and then each comparison, each under its own key, and drops saved keys absent from this update.
 * All saved state resets when the phase leaves the three display phases, when players is 0, when
 * the provider or model epoch changes, or when JSON handling fails.
 */
package io.github.dallevio.android;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AiDisplayMemory {
    /**
     * Only these fields are snapshotted and restored as one group; other fields always come from
     * the current update.
     */
    private static final String[] FIELDS = {
        "candidates", "hand_labels", "action_labels", "hand_layout", "seat", "players",
        "model", "source", "provider", "latency_ms", "effective_provider"
    };

    private final Map<String, JSONObject> saved = new HashMap<>();
    /**
     * Holds primary_provider and model_epoch joined by a colon; with both missing this is
     * "local:0".
     */
    private String identity = "";

    void clear() {
        saved.clear();
        identity = "";
    }

    /**
     * Copies by serializing and reparsing, so the saved snapshot shares no nested arrays or
     * objects with the caller's JSON.
     */
    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static boolean hasRows(JSONObject object) {
        JSONArray candidates = object.optJSONArray("candidates");
        return candidates != null && candidates.length() > 0;
    }

    /**
     * With candidates present, snapshots FIELDS and leaves current untouched. Without them, it
     * overwrites current with the saved fields, if any, and forces the phase to recommendation.
     */
    private void merge(JSONObject current, String key) throws JSONException {
        if (hasRows(current)) {
            JSONObject snapshot = new JSONObject();
            for (String field : FIELDS) {
                if (current.has(field)) {
                    snapshot.put(field, current.get(field));
                }
            }
            saved.put(key, copy(snapshot));
            return;
        }

        JSONObject previous = saved.get(key);
        if (previous == null) {
            return;
        }
        for (String field : FIELDS) {
            if (previous.has(field)) {
                current.put(field, previous.get(field));
            }
        }
        // For example, effective_provider "cloud" with no primary_provider compares against
        // "local" and sets fallback_active to true.
        if (key.equals("primary") && current.has("effective_provider")) {
            current.put(
                    "fallback_active",
                    !current.optString("effective_provider").equals(
                            current.optString("primary_provider", "local")));
        }
        current.put("display_retained", true).put("phase", "recommendation");
    }

    JSONObject show(JSONObject source) {
        String phase = source.optString("phase");
        // Because && binds tighter than ||, this resets on an unlisted phase, or on a players
        // field that is present and 0.
        if (!phase.equals("recommendation") && !phase.equals("waiting_turn")
                && !phase.equals("syncing")
                || source.has("players") && source.optInt("players") == 0) {
            clear();
            return source;
        }

        String primaryProvider = source.optString("primary_provider", "local");
        long modelEpoch = source.optLong("model_epoch", 0);
        String nextIdentity = primaryProvider + ":" + modelEpoch;
        if (!identity.equals(nextIdentity)) {
            clear();
            identity = nextIdentity;
        }

        try {
            JSONObject merged = copy(source);
            // These keys are not in FIELDS, so a retained display never brings them back.
            merged.remove("auto_plan");
            merged.remove("auto_action");
            merge(merged, "primary");
            JSONArray comparisons = merged.optJSONArray("comparisons");
            Set<String> keep = new HashSet<>();
            keep.add("primary");
            if (comparisons != null) {
                for (int i = 0; i < comparisons.length(); i++) {
                    JSONObject comparison = comparisons.optJSONObject(i);
                    if (comparison == null) {
                        continue;
                    }
                    String key = comparison.optString("id") + ":"
                            + comparison.optString("configured_model");
                    keep.add(key);
                    merge(comparison, key);
                    // A comparison that has neither fresh nor restored candidates gets a
                    // placeholder message, unless preserve_message is set.
                    if (!hasRows(comparison) && !comparison.optBoolean("preserve_message")) {
                        comparison.put("message", "正在获取建议…");
                    }
                }
            }
            // A comparison that disappears and later returns starts with no saved display.
            saved.keySet().retainAll(keep);
            return merged;
        } catch (JSONException ignored) {
            clear();
            return source;
        }
    }
}
