/*
 * Maps tile codes to drawable resources, with mj_8z returned for null or unrecognized codes.
 */
package io.github.dallevio.android;

final class AiTileImages {
    // Index 0 holds the red five; 1-9 the plain numbers.
    private static final int[] PIN = {R.drawable.mj_0p, R.drawable.mj_1p, R.drawable.mj_2p, R.drawable.mj_3p,
            R.drawable.mj_4p, R.drawable.mj_5p, R.drawable.mj_6p, R.drawable.mj_7p,
            R.drawable.mj_8p, R.drawable.mj_9p};
    private static final int[] MAN = {R.drawable.mj_0m, R.drawable.mj_1m, R.drawable.mj_2m, R.drawable.mj_3m,
            R.drawable.mj_4m, R.drawable.mj_5m, R.drawable.mj_6m, R.drawable.mj_7m,
            R.drawable.mj_8m, R.drawable.mj_9m};
    private static final int[] SOU = {R.drawable.mj_0s, R.drawable.mj_1s, R.drawable.mj_2s, R.drawable.mj_3s,
            R.drawable.mj_4s, R.drawable.mj_5s, R.drawable.mj_6s, R.drawable.mj_7s,
            R.drawable.mj_8s, R.drawable.mj_9s};
    private static final int[] HONOR = {R.drawable.mj_1z, R.drawable.mj_2z, R.drawable.mj_3z,
            R.drawable.mj_4z, R.drawable.mj_5z, R.drawable.mj_6z, R.drawable.mj_7z};

    private AiTileImages() {}

    static int resource(String code) {
        if (code == null) return R.drawable.mj_8z;
        int honor = "ESWNPFC".indexOf(code);
        // E S W N P F C map to mj_1z through mj_7z in that order; the length check keeps
        // multi-letter codes that are substrings, such as "ES", from matching.
        if (code.length() == 1 && honor >= 0) return HONOR[honor];
        boolean normal = code.matches("[1-9][mps]");
        // Only the five has a red form; codes such as "3mr" fall through to mj_8z.
        boolean red = code.matches("5[mps]r");
        if (!normal && !red) return R.drawable.mj_8z;
        int suit = "mps".indexOf(code.charAt(1));
        // A red five uses index 0, any other tile its digit; e.g. "7s" gives SOU[7].
        int number = red ? 0 : code.charAt(0) - '0';
        return (suit == 0 ? MAN : suit == 1 ? PIN : SOU)[number];
    }
}
