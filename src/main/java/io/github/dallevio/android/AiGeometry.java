/*
 * Maps layout positions from a 16 by 9 unit design onto the screen. That box is scaled to fit the
 * viewport and centered, with letterbox margins. Offsets such as hx, hy, bx, by, spacing and gap
 * are in hundredths of a unit or percent. With a 1920 by 1200 viewport at the origin, scale is
 * min(120, 133.3) = 120, left is 0, and top is (1200 − 1080) / 2 = 60.
 */
package io.github.dallevio.android;

final class AiGeometry {
    final int width;
    final int height;
    final int hx;
    final int hy;
    final int spacing;
    final int gap;
    final int bx;
    final int by;
    final int labelOffset;
    final int viewportLeft;
    final int viewportTop;
    final int viewportWidth;
    final int viewportHeight;
    final float scale;
    final float left;
    final float top;

    AiGeometry(
        int width, int height, int hx, int hy, int spacing, int gap, int bx, int by,
        int labelOffset) {
        // The viewport covers the whole width by height area.
        this(width, height, 0, 0, width, height, hx, hy, spacing, gap, bx, by, labelOffset);
    }

    AiGeometry(
        int width, int height, int viewportLeft, int viewportTop, int viewportWidth,
        int viewportHeight, int hx, int hy, int spacing, int gap, int bx, int by,
        int labelOffset) {
        this.width = width;
        this.height = height;
        this.hx = hx;
        this.hy = hy;
        this.spacing = spacing;
        this.gap = gap;
        this.bx = bx;
        this.by = by;
        this.labelOffset = labelOffset;
        this.viewportLeft = viewportLeft;
        this.viewportTop = viewportTop;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        scale = Math.min(viewportWidth / 16f, viewportHeight / 9f);
        left = viewportLeft + (viewportWidth - scale * 16f) / 2f;
        top = viewportTop + (viewportHeight - scale * 9f) / 2f;
    }

    /**
     * Slots step 0.790625 units, scaled by spacing percent. A drawn slot adds a gap-scaled
     * 0.246875 units. Slot 0 with hx 0 lands at left + 2.23125 × scale.
     */
    float handX(int slot, boolean drawnSlot) {
        return left + ((2.23125f
                + slot * 0.790625f * spacing / 100f
                + (drawnSlot ? 0.246875f * gap / 100f : 0f)
                + hx / 100f) * scale);
    }

    float handY() {
        return top + ((8.3625f + hy / 100f) * scale);
    }

    /**
     * Moves up by half the button height, clamped to between 0 and 0.45 × scale.
     */
    float confirmY(float buttonHeight) {
        return handY() - Math.max(0f, Math.min(scale * 0.45f, buttonHeight)) * 0.5f;
    }

    float labelY() {
        return top + ((7.61f + (hy + labelOffset) / 100f) * scale);
    }

    float x(double proportion) {
        return left + ((float) proportion + bx / 100f) * scale;
    }

    float y(double proportion) {
        return top + ((float) proportion + by / 100f) * scale;
    }

    /**
     * Needs a landscape screen and a landscape viewport. The point must lie strictly inside both
     * rectangles, so edges count as outside.
     */
    boolean inside(float x, float y) {
        return width > height
                && viewportWidth > viewportHeight
                && x > viewportLeft
                && y > viewportTop
                && x < viewportLeft + viewportWidth
                && y < viewportTop + viewportHeight
                && x > 0f
                && y > 0f
                && x < width
                && y < height;
    }
}
