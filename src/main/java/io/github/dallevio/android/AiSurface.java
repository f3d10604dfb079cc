/*
 * Builds the rounded gradient backgrounds, ripple buttons and text shadows that the AI overlay
 * shares, all coloured from the current ThemeColors palette of the given context.
 */
package io.github.dallevio.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.TextView;

/** Shared high-readability surface primitives for the AI overlay. */
final class AiSurface {
    private AiSurface() {}

    static GradientDrawable rounded(Context context, float radiusPx, int top,
                                    int bottom, int strokeColor, float strokePx) {
        float density = context.getResources().getDisplayMetrics().density;
        ThemeColors palette = ThemeColors.get(context);
        // Converts pixels back to dp for palette.radius, then back to pixels; e.g. 18 px at
        // density 2 asks for radius(9).
        float radius = palette.radius(Math.round(radiusPx / density)) * density;
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        drawable.setCornerRadius(radius);
        // Stroke width is at least 1 px, so hairline widths never vanish.
        drawable.setStroke(Math.max(1, Math.round(strokePx)), strokeColor);
        return drawable;
    }

    static RippleDrawable button(Context context, boolean primary) {
        float density = context.getResources().getDisplayMetrics().density;
        ThemeColors palette = ThemeColors.get(context);
        // A primary button is solid accent at alpha 243; a secondary one fades from soft at 184 to
        // surface at 153, with a line-coloured border at 153.
        GradientDrawable content = rounded(context, 9 * density,
                palette.alpha(primary ? palette.accent : palette.soft, primary ? 243 : 184),
                palette.alpha(primary ? palette.accent : palette.surface, primary ? 243 : 153),
                palette.alpha(primary ? palette.accent : palette.line, 153),
                density * .5f);
        // The mask bounds the ripple to a rounded shape; only its alpha matters, so it is opaque
        // white.
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xffffffff);
        mask.setCornerRadius(palette.radius(10) * density);
        return new RippleDrawable(ColorStateList.valueOf(
                palette.alpha(palette.accent, 37)), content, mask);
    }

    static void readable(TextView view) {
        ThemeColors palette = ThemeColors.get(view.getContext());
        // Adds a half-transparent halo that contrasts with the theme, white on light and black on
        // dark.
        view.setShadowLayer(.7f * view.getResources().getDisplayMetrics().density,
                0, 0, palette.alpha(palette.light ? 0xffffffff : 0xff000000, 128));
    }
}
