/*
 * Derives which AI provider and model a state JSON describes and turns them into a short label and
 * an accent colour for the HUD. provider accepts effective_provider only for three known ids, then
 * falls back to source and primary_provider. model falls back from model to the comparisons row
 * for that provider, then to configured_model. code derives the short label from the provider and
 * model.
 */
package io.github.dallevio.android;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class AiModelIdentity {
    static String provider(JSONObject state) {
        String value = state.optString("effective_provider");
        if (value.equals("local") || value.equals("akagi") || value.equals("flyagent")) return value;
        // For example, an unknown effective provider, source "remote" and no primary_provider
        // gives "local".
        return "local".equals(state.optString("source")) ? "local" : state.optString("primary_provider", "local");
    }

    static String model(JSONObject state) {
        String value = state.optString("model");
        if (!value.isEmpty()) return value;
        JSONArray comparisons = state.optJSONArray("comparisons");
        // The first row whose id equals the provider wins, using its model or, when that is empty,
        // its configured_model.
        if (comparisons != null) for (int index = 0; index < comparisons.length(); index++) {
            JSONObject row = comparisons.optJSONObject(index);
            if (row != null && provider(state).equals(row.optString("id"))) {
                String rowModel = row.optString("model");
                return rowModel.isEmpty() ? row.optString("configured_model") : rowModel;
            }
        }
        return state.optString("configured_model");
    }

    static String code(JSONObject state) { return code(provider(state), model(state), state.optInt("players")); }

    static String code(String provider, String model, int players) {
        if ("local".equals(provider)) {
            String lower = model.toLowerCase(Locale.ROOT);
            if (lower.contains("mortal3p")) return "M3P";
            if (lower.contains("s42")) return "S42";
            // Local models with neither substring fall back to a label by player count.
            return players == 3 ? "3P" : players == 4 ? "4P" : "本机";
        }
        if (model.isEmpty()) return "自动";
        // For example, "manplus-1_2" gives "MP1.2" and "heyman 3" gives "HM3".
        Matcher manPlus = Pattern.compile("(?i)(manplus|heyman)[-_ ]*(\\d+(?:[._]\\d+)*)").matcher(model);
        if (manPlus.find()) return (manPlus.group(1).equalsIgnoreCase("manplus") ? "MP" : "HM") + manPlus.group(2).replace('_', '.');
        // The "v" must start the name or follow a separator, e.g. "riichi-v3b" gives "V3B".
        Matcher version = Pattern.compile("(?i)(?:^|[-_ ])(v\\d+[a-z0-9.]*)").matcher(model);
        if (version.find()) return version.group(1).toUpperCase(Locale.ROOT);
        // Strips a leading player-count prefix, two fixed name prefixes and control characters.
        String label = UiNames.display(model).replaceFirst("(?i)^(?:riichi)?[34]p[-_ ]*", "")
                .replaceFirst("^(?:云策|星弈)[-_ ·]*", "").replaceAll("[\\p{Cntrl}]", "").trim();
        if (label.isEmpty()) return "自动";
        // Labels over 6 characters become 5 plus an ellipsis, e.g. "abcdefgh" gives "abcde…";
        // exactly 6 stays.
        return label.length() > 6 ? label.substring(0, 5) + "…" : label;
    }

    static int accent(Context context, String provider) {
        boolean light = ThemeColors.get(context).light;
        if ("akagi".equals(provider)) return light ? 0xFF2466B7 : 0xFFA8D4FF;
        if ("flyagent".equals(provider)) return light ? 0xFF7950B8 : 0xFFD2BBFF;
        // Any provider other than akagi and flyagent, including local, gets the green pair.
        return light ? 0xFF16785D : 0xFF9DE0BF;
    }

    /**
     * Per-channel linear mix; e.g. amount 0.25 of red 200 over red 0 gives 50. The result is
     * always opaque, whatever alpha the inputs had.
     */
    static int blend(int base, int accent, float amount) {
        float keep = 1f - amount;
        return Color.rgb(Math.round(Color.red(base) * keep + Color.red(accent) * amount),
                Math.round(Color.green(base) * keep + Color.green(accent) * amount),
                Math.round(Color.blue(base) * keep + Color.blue(accent) * amount));
    }
    private AiModelIdentity() {}
}
