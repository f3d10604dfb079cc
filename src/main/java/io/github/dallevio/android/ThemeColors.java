/*
 * Defines four fixed color palettes, each bundling an id, display text, a light/dark flag, an
 * Android style resource and a set of ARGB colors. The chosen palette's id lives in a private
 * SharedPreferences file. get reads it back, and from maps any unknown or missing id to FELT, so
 * callers always receive one of the four shared instances. select passes the id through from
 * before storing, so only known ids are written. The remaining instance methods derive corner
 * radii, chip colors and translucent variants from a palette.
 */
package io.github.dallevio.android;

import android.content.Context;
import android.content.SharedPreferences;

final class ThemeColors {
    static final String KEY = "theme";
    static final ThemeColors CLASSIC = new ThemeColors(
        "classic", "经典", "浅绿 · 暖白", true, R.style.AppThemeClassic,
        0xfff3f6f5, 0xffffffff, 0xff192d27, 0xff596e63, 0xff23765d, 0xffe8f3ed, 0xffb4c7bc,
        0xffffffff, 0xff596e63, 0xff8b5117, 0xfff8fcf9,
        0xffe0eee6, 0xfffff8e6, 0xfff7efd9, 0xff866328, 0xffd6efdf
    );
    static final ThemeColors GRAPHITE = new ThemeColors(
        "graphite", "黑板", "近黑 · 黄铜", false, R.style.AppThemeGraphite,
        0xff10141a, 0xff171c24, 0xffe8eaee, 0xffa6adba, 0xffc9a227, 0xff1d232c, 0xff596577,
        0xff14171c, 0xff949daa, 0xffdfb74b, 0xff1d232c,
        0xff10141a, 0xff343022, 0xff24231e, 0xffe3c260, 0xff3b3420
    );
    static final ThemeColors PAPER = new ThemeColors(
        "paper", "稿纸", "米白 · 朱红", true, R.style.AppThemePaper,
        0xfff5f2ea, 0xfffffdf8, 0xff1b1a17, 0xff55524a, 0xffb23a2e, 0xffefebe0, 0xffb9b2a0,
        0xfffffdf8, 0xff6f6a5f, 0xff8d4d18, 0xfffffdf8,
        0xfff5f2ea, 0xfff9ede5, 0xfff4e4d9, 0xffa32f25, 0xfff0ddd3
    );
    static final ThemeColors FELT = new ThemeColors(
        "felt", "毡面", "深绿 · 铜金", false, R.style.AppTheme,
        0xff0d2620, 0xff123329, 0xfff3eee2, 0xffc3c9b8, 0xffd4a24c, 0xff193d32, 0xff386852,
        0xff1a1206, 0xffa2b3a5, 0xffe5b46a, 0xff1c282c,
        0xff10181d, 0xff3f3827, 0xff2a2922, 0xffe3bb75, 0xff403921
    );
    /**
     * Order here sets both the lookup order in from and the order rows appear in ThemePicker.
     */
    static final ThemeColors[] ALL = {CLASSIC, GRAPHITE, PAPER, FELT};

    final String id;
    final String name;
    final String description;
    /**
     * Chooses the chip colors: light palettes use surface and bg, dark ones use soft and
     * overlayBottom.
     */
    final boolean light;
    final int styleRes;
    final int bg;
    final int surface;
    final int ink;
    final int muted;
    final int accent;
    final int soft;
    final int line;
    final int onAccent;
    final int quiet;
    final int warning;
    final int overlayTop;
    final int overlayBottom;
    final int bestTop;
    final int bestBottom;
    final int bestInk;
    final int badge;

    private ThemeColors(String id, String name, String description, boolean light,
                        int styleRes, int bg, int surface, int ink, int muted, int accent,
                        int soft, int line, int onAccent, int quiet, int warning,
                        int overlayTop, int overlayBottom, int bestTop, int bestBottom,
                        int bestInk, int badge) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.light = light;
        this.styleRes = styleRes;
        this.bg = bg;
        this.surface = surface;
        this.ink = ink;
        this.muted = muted;
        this.accent = accent;
        this.soft = soft;
        this.line = line;
        this.onAccent = onAccent;
        this.quiet = quiet;
        this.warning = warning;
        this.overlayTop = overlayTop;
        this.overlayBottom = overlayBottom;
        this.bestTop = bestTop;
        this.bestBottom = bestBottom;
        this.bestInk = bestInk;
        this.badge = badge;
    }

    /**
     * get and select both go through this one file, so a value written by select is what get
     * reads.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ui_appearance", Context.MODE_PRIVATE);
    }

    /**
     * Linear scan over ALL; a null or unknown id such as "sepia" matches nothing and falls back to
     * FELT. Returning the shared instances lets callers compare palettes with ==.
     */
    static ThemeColors from(String id) {
        for (ThemeColors t : ALL) if (t.id.equals(id)) return t;
        return FELT;
    }

    /**
     * When nothing has been stored yet the default "felt" resolves to FELT.
     */
    static ThemeColors get(Context c) { return from(prefs(c).getString(KEY, "felt")); }

    static void select(Context c, String id) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate get already sees the new id.
        prefs(c).edit().putString(KEY, from(id).id).apply();
    }

    /**
     * Only caps, never enlarges: radius(12) gives 3 for paper, 8 for graphite and 12 otherwise,
     * while radius(2) stays 2 everywhere.
     */
    int radius(int normalDp) {
        if (id.equals("paper")) return Math.min(3, normalDp);
        if (id.equals("graphite")) return Math.min(8, normalDp);
        return normalDp;
    }

    boolean paper() { return id.equals("paper"); }

    int chipTop(boolean best) { return best ? bestTop : light ? surface : soft; }

    int chipBottom(boolean best) { return best ? bestBottom : light ? bg : overlayBottom; }

    int chipLine(boolean best) { return best ? bestInk : line; }

    /**
     * Replaces the top byte with the given alpha: alpha(0xff23765d, 0x80) yields 0x8023765d. Alpha
     * should be 0–255, since higher bits shift out of the int.
     */
    int alpha(int color, int alpha) { return alpha << 24 | (color & 0x00ffffff); }
}
