/*
 * Turns probabilities, tile codes and action type strings into short Chinese labels for the AI
 * panel. All methods are static and keep no state, and action reuses tile to name tiles.
 */
package io.github.dallevio.android;

import java.util.Locale;

/** Pure formatting used by the AI panel. */
public final class AiPresentation {
    private AiPresentation() {}

    /** Formats a probability in [0,1] as a percentage; other values show a dash. */
    public static String probability(double value) {
        if (!Double.isFinite(value) || value < 0 || value > 1) return "—";
        // Tiny nonzero values read as "<0.1%" instead of rounding down to a misleading 0.0%.
        if (value > 0 && value < 0.001) return "<0.1%";
        double percent = value * 100.0;
        // Whole percentages drop the decimal: 0.25 gives "25%", while 0.1234 gives "12.3%".
        if (Math.abs(percent - Math.rint(percent)) < 0.000001)
            return String.format(Locale.ROOT, "%.0f%%", percent);
        return String.format(Locale.ROOT, "%.1f%%", percent);
    }

    /** Human-facing mahjong tile name. */
    public static String tile(String code) {
        switch (code) {
            case "E": return "东";
            case "S": return "南";
            case "W": return "西";
            case "N": return "北";
            case "P": return "白";
            case "F": return "发";
            case "C": return "中";
        }
        // Accepts a digit 1-9, a suit m/p/s and an optional red r; e.g. "5pr" becomes "赤 5 筒".
        if (!code.matches("[1-9][mps]r?")) return "未知牌";
        String suit = code.charAt(1) == 'm' ? "万" : code.charAt(1) == 'p' ? "筒" : "索";
        return (code.endsWith("r") ? "赤 " : "") + code.charAt(0) + " " + suit;
    }

    public static String discard(Boolean isTsumogiri) {
        // A null flag means the draw source is unknown, so a neutral label is used.
        if (isTsumogiri == null) return "出牌";
        return isTsumogiri ? "摸切" : "手切";
    }

    public static String operation(String type, boolean mandatory) {
        switch (type) {
            case "dahai": return "出牌";
            case "chi": return "吃";
            case "pon": return "碰";
            case "daiminkan": return "明杠";
            case "ankan": return "暗杠";
            case "kakan": return "加杠";
            case "kita": return "拔北";
            case "reach": return "立直";
            case "hora": return mandatory ? "自摸" : "荣和";
            case "ryukyoku": return "九种九牌";
            case "none": return "跳过";
            default: return "等待";
        }
    }

    public static String action(String type, String tile, String consumed,
                                boolean mandatory) {
        switch (type) {
            case "dahai": return "打 " + tile(tile);
            case "pon": return "碰 " + tile(tile);
            // consumed is inserted as given, not converted through tile.
            case "chi": return "吃 " + tile(tile) + "（用 " + consumed + "）";
            case "daiminkan": return "明杠 " + tile(tile);
            case "ankan": return "暗杠 " + consumed;
            case "kakan": return "加杠 " + tile(tile);
            case "kita": return "拔北";
            case "reach": return tile.isEmpty() ? "立直" : "立直 → 打 " + tile(tile);
            case "hora": return mandatory ? "自摸和牌" : "荣和";
            case "ryukyoku": return "九种九牌流局";
            case "none": return "跳过，不鸣牌";
            default: return "等待新的建议";
        }
    }
}
