/*
 * Builds and shows a dialog with one tappable row per palette in ThemeColors.ALL, each row drawn
 * in its own palette's colors so it previews the theme. Tapping a row stores that palette through
 * ThemeColors.select, dismisses the dialog and then runs the caller's callback. The cancel button
 * only dismisses, so the callback never runs.
 */
package io.github.dallevio.android;

import static io.github.dallevio.android.UiKit.dp;
import static io.github.dallevio.android.UiKit.label;
import static io.github.dallevio.android.UiKit.shape;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ThemePicker {
    static void show(Context c, Runnable onChanged) {
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(c, 18), dp(c, 8), dp(c, 18), dp(c, 8));
        ScrollView scroll = new ScrollView(c) {
            // Caps the list height so the dialog fits on screen.
            @Override protected void onMeasure(int w, int h) {
                // For example, on a 700dp-tall screen the list gets at most 540dp, and never less
                // than 120dp. AT_MOST lets short lists stay shorter.
                int max = Math.max(dp(c, 120), AiHud.screen(c).y - dp(c, 160));
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
            }
        };
        scroll.addView(root);
        AlertDialog dialog = new AlertDialog.Builder(c)
            .setTitle("界面主题").setView(scroll).setNegativeButton("取消", null).create();
        for (ThemeColors t : ThemeColors.ALL) {
            LinearLayout row = new LinearLayout(c);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(c, 66));
            row.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
            GradientDrawable box = new GradientDrawable();
            box.setColor(t.surface);
            // Uses the palette's own radius rule, so the paper row shows 3dp corners.
            box.setCornerRadius(dp(c, t.radius(12)));
            box.setStroke(dp(c, 1), t.line);
            row.setBackground(box);

            TextView swatch = label(c, "牌", 19, t.accent, true);
            swatch.setGravity(Gravity.CENTER);
            row.addView(swatch, new LinearLayout.LayoutParams(dp(c, 34), dp(c, 38)));

            LinearLayout text = new LinearLayout(c);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(dp(c, 12), 0, 0, 0);
            text.addView(label(c, t.name, 16, t.ink, true));
            text.addView(label(c, t.description, 12, t.muted, false));
            // Zero width with weight 1 makes the text column take the leftover width, pushing the
            // marker to the right edge.
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Identity comparison works because get always returns one of the shared static
            // instances.
            boolean selected = t == ThemeColors.get(c);
            row.addView(label(c, selected ? "✓" : "○", 20, t.accent, true));
            row.setContentDescription("主题：" + t.name + (selected ? "，已选中" : ""));
            row.setSelected(selected);
            row.setFocusable(true);
            row.setOnClickListener(v -> {
                // Selection is stored before the callback runs, so onChanged reads the new
                // palette.
                ThemeColors.select(c, t.id);
                dialog.dismiss();
                onChanged.run();
            });
            LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(c, 8);
            root.addView(row, lp);
        }
        dialog.show();
        Window w = dialog.getWindow();
        // The window exists only after show; its background follows the currently stored palette,
        // not any row's.
        w.setBackgroundDrawable(shape(c, ThemeColors.get(c).surface, 14, true));
    }

    private ThemePicker() {}
}
