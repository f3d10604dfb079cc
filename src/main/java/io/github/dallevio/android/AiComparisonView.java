package io.github.dallevio.android;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows each provider's comparison row as a column, side by side. Tapping a cloud provider's
 * column asks for its model choice.
 */
final class AiComparisonView extends LinearLayout {
    private Consumer<String> modelClick;
    private String previous = "";

    AiComparisonView(Context context) {
        super(context);
        setBaselineAligned(false);
    }

    void onModelClick(Consumer<String> listener) {
        modelClick = listener;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        view.setPadding(0, UiKit.dp(getContext(), 1), 0, UiKit.dp(getContext(), 1));
        AiSurface.readable(view);
        return view;
    }

    void render(JSONArray rows) {
        // The status is polled every 300 ms; rebuilding only on a change keeps taps working. The
        // theme id is in the key so a theme change alone redraws.
        String next = ThemeColors.get(getContext()).id + String.valueOf(rows);
        if (next.equals(previous)) {
            return;
        }
        previous = next;
        removeAllViews();
        if (rows == null) {
            return;
        }
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) {
                continue;
            }
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            if (getChildCount() > 0) {
                params.leftMargin = UiKit.dp(getContext(), 4);
            }
            addView(column(row), params);
        }
    }

    private LinearLayout column(JSONObject row) {
        ThemeColors colors = ThemeColors.get(getContext());
        String id = row.optString("id");
        boolean primary = row.optBoolean("primary");
        int accent = AiModelIdentity.accent(getContext(), id);
        int players = row.optInt("players");
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        column.setPadding(UiKit.dp(getContext(), 5), UiKit.dp(getContext(), 4), UiKit.dp(getContext(), 5), UiKit.dp(getContext(), 5));
        column.setBackground(AiSurface.rounded(getContext(), UiKit.dp(getContext(), 9),
                colors.alpha(colors.chipTop(primary), 242), colors.alpha(colors.chipBottom(primary), 230),
                colors.alpha(accent, 186), UiKit.dp(getContext(), 1)));
        column.addView(text(UiNames.provider(id), 12, accent));
        String model = row.optString("model");
        if (model.isEmpty()) {
            model = row.optString("configured_model");
        }
        column.addView(text(AiModelIdentity.code(id, model, players), 11, colors.ink));
        // A provider standing in for the primary says so instead of carrying the primary mark.
        if (row.optBoolean("fallback_active")) {
            column.addView(text("接替", 10, colors.warning));
        } else if (primary) {
            column.addView(text("主控", 10, colors.bestInk));
        }
        String pending = row.optString("pending_model");
        if (!pending.isEmpty()) {
            column.addView(text("待应用 " + AiModelIdentity.code(id, pending, players), 10, colors.muted));
        }
        JSONArray candidates = row.optJSONArray("candidates");
        int count = candidates == null ? 0 : Math.min(3, candidates.length());
        if (count == 0) {
            column.addView(text(UiNames.display(row.optString("message")), 10, colors.muted));
        }
        for (int index = 0; index < count; index++) {
            JSONObject candidate = candidates.optJSONObject(index);
            JSONObject action = candidate == null ? null : candidate.optJSONObject("action");
            if (action == null) {
                continue;
            }
            StringBuilder consumed = new StringBuilder();
            JSONArray tiles = action.optJSONArray("consumed");
            if (tiles != null) {
                for (int tile = 0; tile < tiles.length(); tile++) {
                    consumed.append(tile > 0 ? "、" : "").append(AiPresentation.tile(tiles.optString(tile)));
                }
            }
            // As in AiCandidateList, hora is a tsumo when it targets this row's own seat.
            String line = AiPresentation.action(action.optString("type"), action.optString("pai"),
                    consumed.toString(), action.optInt("target", -1) == row.optInt("seat", -1))
                    + " " + AiPresentation.probability(candidate.optDouble("weight", Double.NaN));
            column.addView(text(line, 11, colors.ink));
        }
        // The local model has no model choice here; the collapsed card sets no listener.
        if (!"local".equals(id) && modelClick != null) {
            column.setOnClickListener(view -> modelClick.accept(id));
        }
        return column;
    }
}
