/*
 * Finds which hand tile, if any, is raised above the others, using pixel colours. For each slot it
 * scans upward from below the hand line until at least 3 of 4 probe columns look like a light,
 * low-saturation tile face for minRun rows in a row, and records the lowest row of that run as the
 * slot's edge. The median edge is the baseline, and a single slot whose edge sits higher than it
 * by more than 0.065 scale, and not more than 0.55, is reported as lifted.
 */
package io.github.dallevio.android;

import java.util.Arrays;

final class AiLiftDetector {
    interface Pixels { int color(int x, int y); }
    static final class Result {
        final boolean valid; final int slot; final float lift; final String reason;
        Result(boolean valid, int slot, float lift) { this(valid, slot, lift, ""); }
        Result(boolean valid, int slot, float lift, String reason) { this.valid = valid; this.slot = slot; this.lift = lift; this.reason = reason; }
    }

    static Result detect(Pixels pixels, int width, int height, AiGeometry layout, int[] slots, boolean[] drawn) {
        float[] edges = new float[slots.length];
        Arrays.fill(edges, Float.NaN);
        float[] found = new float[slots.length];
        int minY = Math.max(0, (int) (layout.handY() - layout.scale * .42f));
        int maxY = Math.min(height - 1, (int) (layout.handY() + layout.scale * .70f));
        // At least 3 rows; e.g. scale 100 needs 6.
        int minRun = Math.max(3, (int) (layout.scale * .065f)), count = 0;
        for (int index = 0; index < slots.length; index++) {
            float centerX = layout.handX(slots[index], drawn[index]);
            // Slots whose probes would fall outside the image are skipped and keep a NaN edge.
            if (centerX - layout.scale * .26f < 0 || centerX + layout.scale * .26f >= width) continue;
            int run = 0, start = -1;
            // Scan upward for a run of rows where most probe points are light, low-saturation tile face.
            for (int y = maxY; y >= minY; y--) {
                int votes = 0;
                for (float offset : new float[]{-.23f, -.13f, .13f, .23f}) {
                    int color = pixels.color((int) (centerX + offset * layout.scale), y);
                    int red = (color >> 16) & 0xff, green = (color >> 8) & 0xff, blue = color & 0xff;
                    int low = Math.min(red, Math.min(green, blue)), high = Math.max(red, Math.max(green, blue));
                    if (low >= 140 && high - low < 65) votes++;
                }
                // start holds the first light row met, the lowest one, since y decreases.
                if (votes >= 3) { if (run++ == 0) start = y; if (run >= minRun) { edges[index] = found[count++] = start; break; } }
                else run = 0;
            }
        }
        // Needs max(3, n - 2) edges, e.g. 12 of 14 slots.
        if (count < Math.max(3, slots.length - 2)) return new Result(false, -1, 0, "可见边缘 " + count + "/" + slots.length);
        Arrays.sort(found, 0, count);
        // For an even count this picks the upper of the two middle values.
        float baseline = found[count / 2];
        int liftedSlot = -1; float lift = 0;
        for (int index = 0; index < edges.length; index++) {
            if (!Float.isFinite(edges[index])) continue;
            float candidate = baseline - edges[index];
            if (candidate > layout.scale * .065f) {
                // Two lifted slots, or one lifted more than 0.55 scale, make the result invalid.
                if (liftedSlot >= 0 || candidate > layout.scale * .55f) return new Result(false, -1, 0, "多处或过大位移 " + Math.round(candidate));
                liftedSlot = slots[index]; lift = candidate;
            }
        }
        // A valid result with slot -1 and lift 0 means no tile is lifted.
        return new Result(true, liftedSlot, lift);
    }
}
