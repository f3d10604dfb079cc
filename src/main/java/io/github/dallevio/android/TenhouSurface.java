/*
 * Keeps a static snapshot of the Tenhou window, built from accessibility nodes and from screenshot
 * tile measurements, and turns it into screen rectangles for action buttons and hand tiles. Each
 * inspect pass rebuilds button bounds, labels and the countdown clock, while measured stores the
 * latest tile row for a decision id. The tile method then combines both with the hand layout held
 * in AiHandLift. button, expand and tile return null unless inspect ran within the last 800 ms,
 * and tile geometry expires after 60 s unless confirmed refreshes it. All state lives in static
 * fields shared by every call.
 */
package io.github.dallevio.android;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

final class TenhouSurface {
  /**
   * Button bounds by view id, rebuilt on each inspect pass; texts holds the same ids' trimmed
   * labels.
   */
  private static final HashMap<String, Rect> buttons = new HashMap<>();
  private static final HashMap<String, String> texts = new HashMap<>();
  /**
   * Latest measured tile row in screen coordinates; null before any measurement, after clear, or
   * after the window bounds change.
   */
  private static TenhouTiles.Tile[] tiles;
  /**
   * decision is the id the tiles were measured for, and projectedDecision is the id whose
   * projection has been anchored; checked, gridAt and frameAt are uptimeMillis stamps of the last
   * inspect, the last grid confirmation and the last frame.
   */
  private static long decision = -1, projectedDecision = -1, checked, gridAt, frameAt;
  private static boolean frameDrawn;
  static int seconds = -1;
  /**
   * clockBounds is the countdown text or, failing that, an unambiguous anchor; frameTableBounds
   * snapshots the m1572868 bounds at measurement so later changes show the table moved.
   */
  private static Rect windowBounds, clockBounds, frameTableBounds;

  /**
   * Ages use uptimeMillis; while frameAt is still 0 the frame age is simply time since boot.
   */
  static String diagnostic() {
    return "tiles=" + (tiles == null ? 0 : tiles.length) + ", decision=" + decision
        + ", frame_age=" + (SystemClock.uptimeMillis() - frameAt) + ", surface_age="
        + (SystemClock.uptimeMillis() - checked) + ", clock=" + seconds + "/"
        + (clockBounds == null ? "none" : clockBounds.flattenToString());
  }

  /**
   * Setting checked to 0 makes fresh return false, so button, expand and tile return null until
   * the next inspect.
   */
  static void clear() {
    buttons.clear();
    texts.clear();
    tiles = null;
    decision = projectedDecision = -1;
    checked = gridAt = 0;
    seconds = -1;
    windowBounds = clockBounds = frameTableBounds = null;
  }

  static void inspect(AccessibilityNodeInfo root) {
    buttons.clear();
    texts.clear();
    seconds = -1;
    clockBounds = null;
    checked = SystemClock.uptimeMillis();
    CharSequence packageName = root == null ? null : root.getPackageName();
    // A root from any other package wipes all state, the tile grid included.
    if (packageName == null || !ClientPolicy.TENHOU.contentEquals(packageName)) {
      clear();
      return;
    }
    Rect rootBounds = new Rect();
    root.getBoundsInScreen(rootBounds);
    // Tiles measured in an older window frame would sit at wrong coordinates, so a moved or
    // resized window drops them along with both decision ids.
    if (windowBounds != null && !windowBounds.equals(rootBounds)) {
      tiles = null;
      decision = projectedDecision = -1;
    }
    windowBounds = rootBounds;
    ArrayList<Rect> anchors = new ArrayList<>();
    ArrayDeque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
    // The walk uses a copy so the recycle calls below never release the caller's root.
    queue.add(AccessibilityNodeInfo.obtain(root));
    // Visit at most 400 nodes, breadth first.
    int visited = 0;
    try {
      while (!queue.isEmpty() && visited++ < 400) {
        AccessibilityNodeInfo node = queue.remove();
        try {
          if (node.isVisibleToUser()) {
            String id = node.getViewIdResourceName();
            Rect b = new Rect();
            node.getBoundsInScreen(b);
            String text = node.getText() == null ? "" : node.getText().toString().trim();
            // Anchor candidate: a bare View with no id, no text, not clickable and at most one
            // child, whose bounds fit the measured tile row.
            if ((id == null || id.isEmpty()) && text.isEmpty() && !node.isClickable()
                && node.getChildCount() <= 1
                && "android.view.View".contentEquals(
                    node.getClassName() == null ? "" : node.getClassName())
                && anchorMatches(b, rootBounds))
              anchors.add(new Rect(b));
            if (id != null && id.matches("m[0-9]{6,7}") && !b.isEmpty()) {
              // A later node with the same id overwrites an earlier one.
              buttons.put(id, b);
              texts.put(id, text);
            }
            // Clock candidate: one or two digits in a narrow box in the bottom quarter, taller
            // than 8% of the window; values above 60 are ignored and a later match overwrites an
            // earlier one.
            if (text.matches("[0-9]{1,2}") && b.width() < rootBounds.width() / 6
                && b.top > rootBounds.top + rootBounds.height() * 0.75
                && b.height() > rootBounds.height() * 0.08) {
              int value = Integer.parseInt(text);
              if (value <= 60) {
                seconds = value;
                clockBounds = new Rect(b);
              }
            }
          }
          // Children are queued even for invisible nodes, so visible descendants of hidden
          // containers are still reached.
          for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null)
              queue.add(child);
          }
        } finally {
          node.recycle();
        }
      }
    } finally {
      // Nodes still queued when the 400-node limit stops the walk, or after an exception, are
      // recycled here.
      while (!queue.isEmpty())
        queue.remove().recycle();
    }
    // Without a countdown, an anchor stands in for the clock only when every candidate has the
    // same bounds; with no candidates it stays null.
    if (clockBounds == null) {
      Rect only = null;
      boolean ambiguous = false;
      for (Rect anchor : anchors) {
        if (only != null && !only.equals(anchor))
          ambiguous = true;
        only = anchor;
      }
      if (!ambiguous)
        clockBounds = only;
    }
  }

  /**
   * Requires at least two tiles and a grid under 60 s old. Example: with a tile width of 60 and a
   * tile bottom of 1000, only widths 52 to 68 and bottoms 992 to 1008 pass, and the top must be
   * within 18 px of the median tile top.
   */
  private static boolean anchorMatches(Rect b, Rect rootBounds) {
    if (tiles == null || tiles.length < 2
        || SystemClock.uptimeMillis() - Math.max(frameAt, gridAt) >= 60_000 || b.isEmpty())
      return false;
    float tileWidth = tiles[0].width;
    float[] tops = new float[tiles.length];
    for (int i = 0; i < tiles.length; i++)
      tops[i] = tiles[i].top;
    Arrays.sort(tops);
    float expectedTop = tops[tops.length / 2];
    return b.top > rootBounds.top + rootBounds.height() * 0.75f && b.left >= rootBounds.left
        && b.right <= rootBounds.right + 4 && Math.abs(b.width() - tileWidth) < tileWidth * 0.15f
        && Math.abs(b.bottom - tiles[0].bottom) < tileWidth * 0.15f
        && Math.abs(b.top - expectedTop) < tileWidth * 0.3f;
  }

  static boolean fresh() {
    return checked > 0 && SystemClock.uptimeMillis() - checked < 800;
  }

  /**
   * Falls back to button m2098693 only when its label names the requested call (kita, pon, chi or
   * any kan kind) in one of the listed scripts. The returned Rect is a copy, so callers cannot
   * change the stored bounds.
   */
  static Rect button(JSONObject action) {
    if (!fresh())
      return null;
    Rect r = buttons.get(action.optString("view_id"));
    if (r != null)
      return new Rect(r);
    String text = texts.getOrDefault("m2098693", "").trim();
    String operation = action.optString("operation");
    boolean label = ("kita".equals(operation) && text.equals("拔"))
        || ("pon".equals(operation) && (text.equals("碰") || text.equals("ポン")))
        || ("chi".equals(operation) && (text.equals("吃") || text.equals("チー")))
        || (("ankan".equals(operation) || "kakan".equals(operation)
               || "daiminkan".equals(operation))
            && (text.equals("槓") || text.equals("杠") || text.equals("カン")));
    Rect fallback = buttons.get("m2098693");
    return label && fallback != null ? new Rect(fallback) : null;
  }

  /**
   * Uses the same freshness rule as button, keyed by expand_id, with no fallback.
   */
  static Rect expand(JSONObject action) {
    if (!fresh())
      return null;
    Rect r = buttons.get(action.optString("expand_id"));
    return r == null ? null : new Rect(r);
  }

  /**
   * A null measurement keeps the previous grid. Both timestamps take renderedAt, so it must come
   * from uptimeMillis for the age checks to hold.
   */
  static void measured(long id, long renderedAt, TenhouTiles.Tile[] measured,
      boolean drawn) {
    if (measured == null)
      return;
    decision = id;
    frameAt = renderedAt;
    gridAt = renderedAt;
    tiles = measured;
    frameDrawn = drawn;
    // Clearing projectedDecision forces the next projected tile to re-anchor on the last slot.
    projectedDecision = -1;
    Rect table = buttons.get("m1572868");
    frameTableBounds = table == null ? null : new Rect(table);
  }

  // Refreshes the grid timestamp only while the table bounds are unchanged and the visible clock
  // still lines up with the tile.
  private static TenhouTiles.Tile confirmed(TenhouTiles.Tile tile) {
    if (clockBounds != null && frameTableBounds != null
        && frameTableBounds.equals(buttons.get("m1572868"))
        && Math.abs(clockBounds.width() - tile.width) < tile.width * 0.15f
        && Math.abs(clockBounds.bottom - tile.bottom) < tile.width * 0.15f
        && Math.abs(clockBounds.top - tile.top) < tile.width * 0.3f)
      gridAt = SystemClock.uptimeMillis();
    return tile;
  }

  /**
   * Returns the click target for hand slot index under decision expected, or null. It tries three
   * ways in turn: the frame measured for this decision, then the measured tile checked against the
   * clock, then a row projected from the measured pitch onto the length of AiHandLift's layout.
   */
  static TenhouTiles.Tile tile(long expected, int index) {
    if (!fresh() || tiles == null || index < 0 || index >= 14)
      return null;
    JSONObject lifted =
        AiHandLift.decision == expected && AiHandLift.layout != null && AiHandLift.layout.length() > 0
        ? AiHandLift.layout.optJSONObject(AiHandLift.layout.length() - 1)
        : null;
    // A layout whose last entry is drawn needs the clock to place that tile, so without
    // clockBounds nothing is returned.
    if (lifted == null || lifted.optBoolean("drawn") && clockBounds == null)
      return null;
    // Time since the grid was last measured or confirmed.
    long geometryAge = SystemClock.uptimeMillis() - Math.max(frameAt, gridAt);
    // The index is clamped, so a layout longer than the measured row reads the last measured tile.
    TenhouTiles.Tile measured = tiles[Math.min(index, tiles.length - 1)];
    boolean frameArrangementFresh = AiHandLift.decision == expected && AiHandLift.layout != null
        && AiHandLift.layout.length() == tiles.length;
    JSONObject frameLast =
        frameArrangementFresh ? AiHandLift.layout.optJSONObject(tiles.length - 1) : null;
    // The measured row still fits the hand when the layout has the same length and agrees on
    // whether the last tile is drawn.
    boolean drawnIndexMatches =
        frameArrangementFresh && frameLast != null && frameLast.optBoolean("drawn") == frameDrawn;
    // Fast path: a frame for this decision under 8 s old, with a matching drawn flag, yields the
    // measured tile unchanged.
    if (decision == expected && index < tiles.length && drawnIndexMatches
        && SystemClock.uptimeMillis() - frameAt < 8_000)
      return confirmed(measured);
    boolean currentArrangement = decision == expected || drawnIndexMatches;
    if (currentArrangement && index < tiles.length && geometryAge < 60_000) {
      if (clockBounds != null && Math.abs(clockBounds.width() - measured.width) < measured.width * 0.2f
          && Math.abs(clockBounds.bottom - measured.bottom) < measured.width * 0.2f
          && Math.abs(clockBounds.top - measured.top) < measured.width * 0.3f) {
        if (decision == expected)
          return confirmed(measured);
        // Use the median top of the row.
        float[] tops = new float[tiles.length];
        for (int i = 0; i < tiles.length; i++)
          tops[i] = tiles[i].top;
        Arrays.sort(tops);
        // For a row measured under another decision, x and bottom come from the tile and the top
        // comes from the row median, so one outlying top does not set the height.
        return confirmed(new TenhouTiles.Tile(measured.x, tops[tops.length / 2], measured.bottom, measured.width));
      }
    }
    boolean currentTable =
        frameTableBounds != null && frameTableBounds.equals(buttons.get("m1572868"));
    if (geometryAge < 60_000 && (clockBounds != null || currentTable) && windowBounds != null
        && tiles.length >= 2 && AiHandLift.decision == expected
        && AiHandLift.layout != null) {
      int count = AiHandLift.layout.length();
      if (count < 1 || count > 14 || index >= count)
        return null;
      // The width used here is the pitch between the first two tile centres, which detect also
      // stores as each tile's width.
      float width = tiles[1].x - tiles[0].x;
      if (width <= 0 || (clockBounds != null && Math.abs(clockBounds.width() - width) > width * 0.15f))
        return null;
      float[] tops = new float[tiles.length];
      // Every measured tile must sit on that pitch within 8%, plus a 10% gap before a drawn last
      // tile, or the row is too irregular to extend.
      for (int i = 0; i < tiles.length; i++) {
        float drawnGap = frameDrawn && i == tiles.length - 1 ? width * 0.1f : 0;
        if (Math.abs(tiles[i].width - width) > width * 0.08f
            || Math.abs(tiles[i].x - (tiles[0].x + i * width + drawnGap)) > width * 0.08f)
          return null;
        tops[i] = tiles[i].top;
      }
      Arrays.sort(tops);
      float top = tops[tops.length / 2];
      float bottom = measured.bottom;
      if (clockBounds != null && (Math.abs(clockBounds.bottom - bottom) > width * 0.15f
          || Math.abs(clockBounds.top - top) > width * 0.3f))
        return null;
      JSONObject last = AiHandLift.layout.optJSONObject(count - 1);
      float drawnGap = last != null && last.optBoolean("drawn") ? width * 0.1f : 0;
      // Example: tiles[0].x 100, width 50 and count 14 with a drawn last entry give drawnGap 5 and
      // measuredX 100 + 13 × 50 + 5 = 755.
      float measuredX = tiles[0].x + (count - 1) * width + drawnGap;
      float centerX = clockBounds == null ? measuredX : clockBounds.exactCenterX();
      // Reject a projected row that extends past the window.
      if (tiles[0].x - width * 0.5f < windowBounds.left - 4
          || measuredX + width * 0.5f > windowBounds.right + 4)
        return null;
      // Once anchored, the clock may sit over any slot: its centre in slot units must lie within
      // 0.15 of a whole slot from 0 to count - 1. With a centre of 352, x0 100 and width 50 that
      // is 5.04, so it is accepted.
      if (projectedDecision == expected) {
        float relative = (centerX - tiles[0].x) / width;
        if (relative < -0.15f || relative > (count - 1) + 0.15f
            || Math.abs(relative - Math.round(relative)) > 0.15f)
          return null;
      } else {
        // The first projection for a decision must put the last slot under the clock.
        if (Math.abs(centerX - measuredX) > width * 0.15f)
          return null;
        projectedDecision = expected;
      }
      // In the example above, index 13 returns x 755; other slots get no drawn gap.
      return confirmed(new TenhouTiles.Tile(tiles[0].x + index * width + (index == count - 1 ? drawnGap : 0),
          top, bottom, width));
    }
    return null;
  }
}
