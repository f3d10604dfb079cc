/*
 * Shows up to three model suggestions side by side, or a centred message when there are none.
 * render takes a JSON array of candidates, each holding an action object and a weight, and fills a
 * fixed pool of Row views built once in the constructor; extra candidates are ignored and unused
 * rows are hidden. Each row shows tile images or a glyph, an operation label from AiPresentation,
 * the weight as text and as a bar, and a rank badge, and the first row uses the best-candidate
 * colours. A cached key skips rendering when the input has not changed.
 */
package io.github.dallevio.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AiCandidateList extends LinearLayout {
    private final LinearLayout strip;
    private final TextView empty;
    /**
     * A fixed pool of three rows; rows.length caps how many candidates can ever be shown.
     */
    private final Row[] rows = new Row[3];
    /**
     * Key of the last rendered input; it starts empty, so the first render always goes ahead.
     */
    private String previous = "";

    AiCandidateList(Context context) {
        super(context);
        setOrientation(VERTICAL);
        empty = text("进入牌局后显示建议", 14, ThemeColors.get(getContext()).ink);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(5), dp(16), dp(5), dp(16));
        addView(empty);
        strip = new LinearLayout(context);
        // With baseline alignment off, rows whose text sizes differ are not shifted vertically to
        // line up their text.
        strip.setBaselineAligned(false);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int index = 0; index < rows.length; index++) {
            rows[index] = new Row(index);
            // Width 0 with weight 1 splits the strip evenly among the rows; rows set to GONE take
            // no share.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            if (index > 0) {
                params.leftMargin = dp(4);
            }
            strip.addView(rows[index].root, params);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded; for example, 4 dp at density 2.75 gives 11 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return view;
    }

    void render(JSONArray candidates, int selfSeat, String emptyText) {
        // The key combines the theme id, the array's JSON text, the seat and the empty text, so a
        // theme switch forces a re-render even when the data is the same.
        String next = ThemeColors.get(getContext()).id + String.valueOf(candidates) + selfSeat + emptyText;
        if (next.equals(previous)) {
            return;
        }
        previous = next;
        // A null array counts as empty, and more than three candidates are cut to the first three.
        int count = candidates == null ? 0 : Math.min(rows.length, candidates.length());
        empty.setTextColor(ThemeColors.get(getContext()).ink);
        empty.setVisibility(count == 0 ? VISIBLE : GONE);
        empty.setText(emptyText);
        strip.setVisibility(count == 0 ? GONE : VISIBLE);
        for (int index = 0; index < rows.length; index++) {
            Row row = rows[index];
            row.root.setVisibility(index < count ? VISIBLE : GONE);
            if (index < count) {
                // optJSONObject gives null for an element that is not an object, and Row.render
                // then hides that row.
                row.render(candidates.optJSONObject(index), selfSeat);
            }
        }
    }

    private final class Row {
        final FrameLayout root = new FrameLayout(getContext());
        final LinearLayout tiles = new LinearLayout(getContext());
        final TextView operation;
        final TextView weight;
        final ProgressBar progress;
        final TextView number;
        /**
         * Zero-based position in the list; 0 marks the best candidate and selects its separate
         * colours.
         */
        final int rank;

        Row(int value) {
            rank = value;
            root.setMinimumHeight(dp(82));
            LinearLayout content = new LinearLayout(getContext());
            content.setOrientation(VERTICAL);
            content.setGravity(Gravity.CENTER_HORIZONTAL);
            content.setPadding(dp(4), dp(4), dp(4), dp(4));
            root.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            tiles.setGravity(Gravity.CENTER);
            content.addView(tiles, new LayoutParams(LayoutParams.MATCH_PARENT, dp(28)));
            operation = text("", 13, ThemeColors.get(getContext()).ink);
            operation.setGravity(Gravity.CENTER);
            operation.setSingleLine(true);
            operation.setHorizontallyScrolling(false);
            operation.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, TypedValue.COMPLEX_UNIT_SP);
            LayoutParams operationParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(18));
            operationParams.topMargin = dp(2);
            content.addView(operation, operationParams);
            ThemeColors colors = ThemeColors.get(getContext());
            weight = text("—", 19, value == 0 ? colors.bestInk : colors.accent);
            weight.setGravity(Gravity.CENTER);
            weight.setSingleLine(true);
            weight.setHorizontallyScrolling(false);
            weight.setFontFeatureSettings("tnum");
            weight.setAutoSizeTextTypeUniformWithConfiguration(12, 19, 1, TypedValue.COMPLEX_UNIT_SP);
            content.addView(weight, new LayoutParams(LayoutParams.MATCH_PARENT, dp(24)));
            progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(10000);
            progress.setPadding(0, 0, 0, 0);
            LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(2));
            progressParams.topMargin = dp(2);
            content.addView(progress, progressParams);
            number = text(String.valueOf(value + 1), 10,
                    value == 0 ? ThemeColors.get(getContext()).bestInk : ThemeColors.get(getContext()).muted);
            number.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.START | Gravity.TOP);
            badge.setMargins(dp(4), dp(4), 0, 0);
            root.addView(number, badge);
            // style runs here and again on every render, so the colours follow the current theme.
            style();
        }

        void style() {
            ThemeColors colors = ThemeColors.get(getContext());
            boolean best = rank == 0;
            root.setBackground(AiSurface.rounded(getContext(), dp(9),
                    colors.alpha(colors.chipTop(best), 242), colors.alpha(colors.chipBottom(best), 230),
                    colors.alpha(colors.chipLine(best), 186), dp(1)));
            operation.setTextColor(colors.ink);
            weight.setTextColor(best ? colors.bestInk : colors.accent);
            number.setTextColor(best ? colors.bestInk : colors.muted);
            number.setBackground(AiSurface.rounded(getContext(), dp(5),
                    colors.alpha(colors.soft, 207), colors.alpha(colors.soft, 144), 0, 1));
            weight.setBackground(AiSurface.rounded(getContext(), dp(4),
                    colors.alpha(colors.chipBottom(best), 112), colors.alpha(colors.chipBottom(best), 88), 0, 1));
            for (TextView view : new TextView[] {operation, weight, number}) {
                AiSurface.readable(view);
            }
            progress.setProgressTintList(ColorStateList.valueOf(best ? colors.accent : colors.muted));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(colors.alpha(colors.muted, 40)));
        }

        void render(JSONObject candidate, int selfSeat) {
            // The row is restyled first because the theme may have changed since the last render,
            // and a theme change is also part of the cache key.
            style();
            JSONObject action = candidate == null ? null : candidate.optJSONObject("action");
            // A missing candidate or action hides only this row, while the other rows stay as
            // rendered.
            if (action == null) {
                root.setVisibility(GONE);
                return;
            }
            String type = action.optString("type");
            String pai = action.optString("pai");
            // A target equal to selfSeat tells AiPresentation that the action is aimed at the
            // player; an absent target defaults to -1.
            String operationText = AiPresentation.operation(type, action.optInt("target", -1) == selfSeat);
            // Discards get their own label; tsumogiri is passed as null unless it is a real JSON
            // boolean, so the string "true" counts as unknown.
            if ("dahai".equals(type)) {
                operationText = AiPresentation.discard(action.opt("tsumogiri") instanceof Boolean
                        ? action.optBoolean("tsumogiri") : null);
            }
            operation.setText(operationText);
            double value = candidate.optDouble("weight", Double.NaN);
            weight.setText(AiPresentation.probability(value));
            progress.setProgress(Double.isFinite(value)
                    ? (int) (Math.max(0, Math.min(1, value)) * 10000) : 0);
            List<String> tileCodes = new ArrayList<>();
            // A chi shows the called tile followed by at most two consumed tiles, so the row has
            // at most three images.
            if (type.equals("chi")) {
                if (!pai.isEmpty()) tileCodes.add(pai);
                JSONArray consumed = action.optJSONArray("consumed");
                if (consumed != null) {
                    for (int index = 0; index < Math.min(2, consumed.length()); index++) {
                        tileCodes.add(consumed.optString(index));
                    }
                }
            } else {
                // An ankan with no pai uses its first consumed tile, and a kita with no pai is
                // drawn as the N tile; any other action shows pai alone if it is present.
                if (pai.isEmpty() && type.equals("ankan")) {
                    JSONArray consumed = action.optJSONArray("consumed");
                    if (consumed != null && consumed.length() > 0) pai = consumed.optString(0);
                }
                if (pai.isEmpty() && type.equals("kita")) pai = "N";
                if (!pai.isEmpty()) tileCodes.add(pai);
            }
            // Rows with more than one tile get 10 dp of left padding and smaller 13x24 dp images
            // so they fit; a single tile uses 20x28 dp.
            tiles.setPadding(dp(tileCodes.size() > 1 ? 10 : 0), 0, 0, 0);
            // Tile views are rebuilt on every render that gets past the cache check.
            tiles.removeAllViews();
            StringBuilder description = new StringBuilder(operationText);
            if (tileCodes.isEmpty()) {
                // When there are no tiles, a text glyph is shown instead: one for hora, one for
                // none, and a diamond for any other type.
                TextView glyph = text(type.equals("hora") ? "和" : type.equals("none") ? "−" : "◇",
                        20, ThemeColors.get(getContext()).muted);
                glyph.setGravity(Gravity.CENTER);
                glyph.setSingleLine(true);
                glyph.setHorizontallyScrolling(false);
                glyph.setAutoSizeTextTypeUniformWithConfiguration(12, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                tiles.addView(glyph, new LinearLayout.LayoutParams(dp(24), dp(28)));
            } else {
                for (String tile : tileCodes) {
                    ImageView image = new ImageView(getContext());
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setImageResource(AiTileImages.resource(tile));
                    image.setContentDescription(AiPresentation.tile(tile));
                    tiles.addView(image, new LinearLayout.LayoutParams(dp(tileCodes.size() > 1 ? 13 : 20),
                            dp(tileCodes.size() > 1 ? 24 : 28)));
                    // Each tile's readable name is added to the accessibility description.
                    description.append(' ').append(AiPresentation.tile(tile));
                }
            }
            // The spoken description ends with the probability text on display, after the
            // operation and the tile names.
            root.setContentDescription(description + "，模型选择概率 " + weight.getText());
        }
    }
}
