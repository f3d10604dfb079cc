/*
 * Locates hand tiles in an image read through Pixels, where a pixel counts as tile face when it is
 * light and nearly grey. detect scans rows upward for runs of face pixels that are equally wide
 * and evenly spaced, then probes above each run for the tile's top. Only a row yielding exactly
 * the expected count passes, and the lowest such row wins. Each Tile stores its centre x, its top,
 * the scanned row as bottom, and the pitch as width.
 */
package io.github.dallevio.android;

import java.util.ArrayList;
import java.util.Arrays;

// Finds the tile row near the bottom of a Tenhou screenshot by scanning for light tile-face pixels.
final class TenhouTiles {
  interface Pixels { int at(int x, int y); }
  static final class Tile {
    final float x, top, bottom, width;
    Tile(float x, float top, float bottom, float width) {
      this.x = x; this.top = top; this.bottom = bottom; this.width = width;
    }
    float clickY() { return (top + bottom) * 0.5f; }
  }
  static boolean face(int color) {
    // All three channels must exceed 115 and differ by under 90; for example, 0xF0E8D8 has a
    // minimum of 216 and a spread of 24, so it passes. Alpha bits are ignored.
    int r = color >> 16 & 0xff, g = color >> 8 & 0xff, b = color & 0xff;
    return Math.min(r, Math.min(g, b)) > 115 && Math.max(r,
        Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 90;
  }
  static Tile[] detect(Pixels image, int width, int height, int expected) {
    if (width <= height || expected < 1 || expected > 14)
      return null;
    // Rows run from 3 px above the bottom up into the bottom fifth, stepping height / 720 px but
    // at least 1.
    for (int y = height - 3; y > height - height / 5; y -= Math.max(1, height / 720)) {
      ArrayList<int[]> groups = new ArrayList<>();
      int start = -1;
      // x runs up to width so that a run touching the right edge is still closed.
      for (int x = 0; x <= width; x++) {
        boolean paper = x < width && face(image.at(x, y));
        if (paper && start < 0)
          start = x;
        if (!paper && start >= 0) {
          // A run must be wider than 5.5% of the height and narrower than 15% of the width; at a
          // height of 1080 that means over 59.4 px.
          if (x - start > height * 0.055 && x - start < width * 0.15)
            groups.add(new int[] {start, x});
          start = -1;
        }
      }
      int widest = 0;
      for (int[] group : groups)
        widest = Math.max(widest, group[1] - group[0]);
      // Drop runs noticeably narrower than the widest one.
      int widthThreshold = widest;
      groups.removeIf(group -> group[1] - group[0] < widthThreshold * 0.88f);
      if (groups.size() != expected)
        continue;
      float[] widths = new float[expected];
      for (int i = 0; i < expected; i++) widths[i] = groups.get(i)[1] - groups.get(i)[0];
      float[] sorted = widths.clone();
      Arrays.sort(sorted);
      float typicalWidth = sorted[expected / 2];
      boolean uniform = true;
      for (int i = 0; i < expected; i++)
        if (Math.abs(widths[i] - typicalWidth) > typicalWidth * 0.12)
          uniform = false;
      if (!uniform)
        continue;
      // Tiles sit at one uniform pitch; only the gap before the last tile may be wider.
      float pitch = expected > 1
          ? (groups.get(1)[0] + groups.get(1)[1] - groups.get(0)[0] - groups.get(0)[1]) * 0.5f
          : typicalWidth * 1.1f;
      // Example: runs 100–160 and 166–226 have centres 130 and 196, giving a pitch of 66, which
      // lies inside the accepted 60 to 78 for a width of 60.
      if (pitch < typicalWidth || pitch > typicalWidth * 1.3f)
        continue;
      for (int i = 1; i < expected; i++) {
        float gap = (groups.get(i)[0] + groups.get(i)[1] - groups.get(i - 1)[0]
            - groups.get(i - 1)[1]) * 0.5f;
        if (gap < pitch * 0.94 || gap > pitch * (i == expected - 1 ? 1.35f : 1.06f))
          uniform = false;
      }
      if (!uniform)
        continue;
      Tile[] output = new Tile[expected];
      for (int i = 0; i < expected && uniform; i++) {
        int[] g = groups.get(i);
        float center = (g[0] + g[1]) * 0.5f;
        int left = Math.max(0, (int) (center - typicalWidth * 0.23));
        int right = Math.min(width - 1, (int) (center + typicalWidth * 0.23));
        int top = -1;
        // The top search covers 2.1 to 0.8 pitches above the row and takes the first line where
        // the centre and both columns at ±23% of width are face, with the side columns also face 3
        // rows lower.
        for (int yy = Math.max(0, y - (int) (pitch * 2.1));
            yy < y - pitch * 0.8; yy++) {
          if (face(image.at(left, yy))
              && face(image.at((int) center, yy)) && face(image.at(right, yy))
              && face(image.at(left, yy + 3))
              && face(image.at(right, yy + 3))) {
            top = yy;
            break;
          }
        }
        // Tile height must be between 1 and 1.9 pitches; failing that check stops the loop and
        // moves on to the next row.
        if (top < 0 || y - top < pitch || y - top > pitch * 1.9)
          uniform = false;
        else
          output[i] = new Tile(center, top, y, pitch);
      }
      if (uniform)
        return output;
    }
    return null;
  }
}
