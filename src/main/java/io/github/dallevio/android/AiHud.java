/*
 * Draws a full-screen overlay window that marks AI recommendations on top of the game screen.
 * update stores the latest state JSON, adds or removes the window depending on calibration and the
 * "ai_view_mode" preference, then requests a redraw. onDraw turns that state into positions
 * through geometry, or through TenhouSurface hit boxes when the platform is "tenhou", and draws
 * calibration crosshairs or probability badges above hand slots and action buttons. One Paint is
 * shared by all drawing helpers, so each helper sets the style, size, colour and cap it relies on
 * before drawing.
 */
package io.github.dallevio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AiHud extends View {
    private final WindowManager wm;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True only after addView succeeded, so update does not add the window twice and close does
     * not remove a window that was never added.
     */
    private boolean attached;
    private JSONObject state = new JSONObject();
    private boolean calibrating;
    /**
     * Hand layout captured when calibration starts and kept while calibrating stays true, so the
     * guides do not move as new states arrive.
     */
    private JSONArray calibrationHand;

    AiHud(Context context) {
        super(context);
        wm = context.getSystemService(WindowManager.class);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Uses the browser viewport only when the browser setting is on and a viewport is reported;
     * otherwise the whole given size. Stored offsets default to 0, and spacing and gap default to
     * 100.
     */
    static AiGeometry geometry(Context context, int width, int height) {
        SharedPreferences p = ConnectionSettings.hud(context);
        Rect viewport = ConnectionSettings.browser(context) ? BrowserSurface.viewport() : null;
        if (viewport == null) viewport = new Rect(0, 0, width, height);
        return new AiGeometry(width, height, viewport.left, viewport.top,
                viewport.width(), viewport.height(),
                p.getInt("hud_x", 0), p.getInt("hud_y", 0),
                p.getInt("hud_spacing", 100), p.getInt("hud_gap", 100),
                p.getInt("hud_button_x", 0), p.getInt("hud_button_y", 0),
                p.getInt("hud_label_y", 0));
    }

    /**
     * Full display size including system bars: maximum window metrics on Android 11+, getRealSize
     * on older releases.
     */
    static Point screen(Context context) {
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = windowManager.getMaximumWindowMetrics().getBounds();
            return new Point(bounds.width(), bounds.height());
        }
        Point point = new Point();
        windowManager.getDefaultDisplay().getRealSize(point);
        return point;
    }

    static int rotation(Context context) {
        return context.getSystemService(WindowManager.class).getDefaultDisplay().getRotation();
    }

    /**
     * The same object serves as the drawn snapshot and as the source of the calibration hand.
     */
    void update(JSONObject value, boolean showCalibration) {
        update(value, value, showCalibration);
    }

    void update(JSONObject snapshot, JSONObject recommendationState, boolean showCalibration) {
        // Copies the layout only when calibration is switched on while it was off, so later
        // updates during calibration keep the first layout.
        if (showCalibration && !calibrating) calibrationHand = recommendationState.optJSONArray("hand_layout");
        state = snapshot; calibrating = showCalibration;
        String aiMode = getContext().getSharedPreferences("app", Context.MODE_PRIVATE).getString("ai_view_mode", "cards");
        // Lift watching runs only outside calibration, and only while autoplay is running or the
        // view mode is not "cards".
        AiHandLift.watch(snapshot, !showCalibration && (AutoPlayService.running() || !"cards".equals(aiMode)));
        // For example, mode "cards" without calibration is not needed and closes the window.
        boolean needed = showCalibration || !"cards".equals(aiMode);
        if (needed && !attached) {
            // Not focusable and not touchable, so every tap reaches the app underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START; params.alpha = 0.78f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                InputManager inputManager = getContext().getSystemService(InputManager.class);
                // On Android 12+ the system limits how opaque a window that touches pass through
                // may be, so the alpha is lowered to that cap.
                if (inputManager != null) params.alpha = Math.min(params.alpha, inputManager.getMaximumObscuringOpacityForTouch());
            }
            // On Android 11+ the cutout mode is replaced with ALWAYS, and no inset types are
            // fitted, so the window spans the full screen and drawing coordinates match screen
            // coordinates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                params.setFitInsetsTypes(0);
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            }
            // A failed addView is ignored and leaves attached false, so the next update tries
            // again.
            try { wm.addView(this, params); attached = true; } catch (RuntimeException ignored) {}
        } else if (!needed) close();
        // Runs on every update, so an attached window redraws with the new state.
        invalidate();
    }

    void close() {
        if (!attached) return;
        // attached is reset even when removeView throws, so close can be called again at any time.
        try { wm.removeView(this); } catch (RuntimeException ignored) {}
        attached = false;
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The first layout (old width 0) and unchanged sizes are ignored. Any real size change,
        // such as a rotation, clears the cached Tenhou surface and makes autoplay wait, with a
        // message chosen by whether the target is Tenhou.
        if (oldWidth <= 0 || (width == oldWidth && height == oldHeight)) return;
        TenhouSurface.clear();
        AutoPlayService.waitForState(ClientPolicy.TENHOU.equals(ConnectionSettings.target(getContext())) ? "屏幕方向已改变，等待重新识别" : "屏幕方向已改变，请重新校准");
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    private float sp(float value) { return value * getResources().getDisplayMetrics().scaledDensity; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while the browser surface is invalid or while the view is portrait or
        // square.
        if (ConnectionSettings.browser(getContext()) && !BrowserSurface.valid()) return;
        if (getWidth() <= getHeight()) return;
        AiGeometry layout = geometry(getContext(), getWidth(), getHeight());
        boolean dom = "tenhou".equals(state.optString("platform"));
        if (calibrating) {
            if (calibrationHand != null && calibrationHand.length() > 0) {
                for (int i = 0; i < calibrationHand.length(); i++) {
                    JSONObject tile = calibrationHand.optJSONObject(i);
                    // Guides are numbered from 1 in list order and placed by each tile's slot and
                    // drawn flag.
                    if (tile != null) guide(canvas, layout.handX(tile.optInt("slot"), tile.optBoolean("drawn")), layout.handY(), String.valueOf(i + 1));
                }
            } else {
                // With no captured layout, slots 0 to 12 and a drawn tile in slot 13 are shown.
                for (int i = 0; i < 14; i++) guide(canvas, layout.handX(i, i == 13), layout.handY(), String.valueOf(i + 1));
            }
            // Six fixed positions in geometry units for layout.x and layout.y; the first is
            // labelled as cancel and the rest are numbered 2 to 6.
            double[][] actions = {{10.875, 7}, {8.6375, 7}, {6.4, 7}, {10.875, 5.9}, {8.6375, 5.9}, {6.4, 5.9}};
            for (int i = 0; i < actions.length; i++) guide(canvas, layout.x(actions[i][0]), layout.y(actions[i][1]), i == 0 ? "取消" : "操作" + (i + 1));
            // Sample badge at the label row with probability 0.58 and rank 1, so the HUD text size
            // can be previewed during calibration.
            badge(canvas, layout.handX(0, false), layout.labelY(), "", .58, 1, Math.max(10, Math.min(28, ConnectionSettings.hud(getContext()).getInt("hud_size", 22))), layout.scale * .77f, true);
            return;
        }
        if (!"recommendation".equals(state.optString("phase"))) return;
        JSONArray hand = state.optJSONArray("hand_labels");
        if (hand == null) hand = new JSONArray();
        int textSize = ConnectionSettings.hud(getContext()).getInt("hud_size", 22);
        // Clamped to 10..28, e.g. a stored 40 becomes 28.
        textSize = Math.max(10, Math.min(28, textSize));
        Map<Integer, Integer> handStackCounts = new HashMap<>();
        for (int i = 0; i < hand.length(); i++) {
            JSONObject label = hand.optJSONObject(i);
            // Only rank-1 hand labels are drawn, and only for slots 0 to 13.
            if (label == null || label.optInt("rank", 0) != 1) continue;
            int slot = label.optInt("slot", -1);
            if (slot < 0 || slot > 13) continue;
            if (dom) {
                TenhouTiles.Tile tile = TenhouSurface.tile(state.optLong("decision_id", -1), slot);
                // Tenhou badges sit 8dp above the tile's top edge at 95% of its width and are not
                // stacked.
                if (tile != null) badge(canvas, tile.x, tile.top - dp(8), "", label.optDouble("weight", Double.NaN), 1, textSize, tile.width * .95f, true);
            } else {
                // A second label on the same slot is raised by one badge height plus 5dp; every
                // label also rises by the lift offset recorded for this decision.
                int stack = handStackCounts.getOrDefault(slot, 0);
                handStackCounts.put(slot, stack + 1);
                badge(canvas, layout.handX(slot, label.optBoolean("drawn")),
                        layout.labelY() - AiHandLift.offset(state.optLong("decision_id", -1), slot) - stack * (badgeHeight(textSize, true) + dp(5)),
                        "", label.optDouble("weight", Double.NaN), label.optInt("rank", 3), textSize, layout.scale * .77f * layout.spacing / 100f, true);
            }
        }
        JSONArray actions = state.optJSONArray("action_labels");
        // Without action labels only the hand badges are shown.
        if (actions == null) return;
        Map<String, Integer> actionStackCounts = new HashMap<>();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null) continue;
            if (dom) {
                Rect button = TenhouSurface.button(action);
                // Actions with no matching Tenhou button are skipped.
                if (button == null) continue;
                badge(canvas, button.exactCenterX(), button.top - dp(8), AiPresentation.operation(action.optString("operation"), action.optBoolean("self_draw")),
                        action.optDouble("weight", Double.NaN), action.optInt("rank", 3), textSize, button.width(), false);
                continue;
            }
            double x = action.optDouble("x", Double.NaN), y = action.optDouble("y", Double.NaN);
            // optDouble defaults to NaN, so actions without coordinates are skipped.
            if (!Double.isFinite(x) || !Double.isFinite(y)) continue;
            // Actions at the same x and y share a key and stack upward like hand badges.
            String key = x + ":" + y;
            int stack = actionStackCounts.getOrDefault(key, 0);
            actionStackCounts.put(key, stack + 1);
            String operation = AiPresentation.operation(action.optString("operation"), action.optBoolean("self_draw"));
            if ("dahai".equals(action.optString("operation"))) operation = "跳过后摸切";
            // The badge is placed 0.43 scale above the action point and may be up to 1.85 scale
            // wide.
            badge(canvas, layout.x(x), layout.y(y) - layout.scale * .43f - stack * (badgeHeight(textSize, false) + dp(5)), operation,
                    action.optDouble("weight", Double.NaN), action.optInt("rank", 3), textSize, layout.scale * 1.85f, false);
        }
    }

    /**
     * Teal circle with a crosshair and the label centred 21dp above the point.
     */
    private void guide(Canvas canvas, float x, float y, String label) {
        paint.setColor(Color.rgb(99, 232, 202)); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.5f));
        canvas.drawCircle(x, y, dp(12), paint);
        canvas.drawLine(x - dp(18), y, x + dp(18), y, paint);
        canvas.drawLine(x, y - dp(18), x, y + dp(18), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(10));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, x, y - dp(21), paint);
    }

    /**
     * Both styles get the same height: scaled text size plus 9dp.
     */
    private float badgeHeight(int textSize, boolean emphasized) {
        return sp(textSize) + dp(9);
    }

    private float measure(String text, float size) {
        paint.setTextSize(size);
        return paint.measureText(text);
    }

    private void baseline(Canvas canvas, String text, float left, float centerY, float size, int color) {
        paint.setTextSize(size);
        // ascent is negative, so subtracting half of ascent plus descent puts the middle of the
        // glyph box on centerY.
        float baseline = centerY - (paint.ascent() + paint.descent()) / 2f;
        paint.setStyle(Paint.Style.FILL); paint.setColor(color);
        canvas.drawText(text, left, baseline, paint);
    }

    /**
     * Sizes the pill to its text within minWidth and maxWidth, shrinks every font by the same
     * factor when the text is wider than the space left, clamps the pill inside the view, then
     * draws the shadow, gradient fill, outline, top accent line, text, optional probability bar
     * and tail.
     */
    private void badge(Canvas canvas, float x, float y, String operation, double probability, int rank, int size, float maxWidth, boolean emphasized) {
        ThemeColors theme = ThemeColors.get(getContext());
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create(emphasized ? "sans-serif-black" : "sans-serif", Typeface.BOLD)); paint.setTextAlign(Paint.Align.LEFT);
        String full = AiPresentation.probability(probability);
        // The "%" suffix is split off so it can be drawn smaller and in the accent colour.
        String number = full.endsWith("%") ? full.substring(0, full.length()-1) : full, percent = full.endsWith("%") ? "%" : "";
        float numberSize = sp(size), percentSize = sp(emphasized ? Math.max(12, size * .6f) : 10), opSize = sp(12);
        float fullWidth = measure(number, numberSize) + measure(percent, percentSize) + dp(percent.isEmpty() ? 0 : 1) + (emphasized ? 0 : measure(operation, opSize) + dp(8));
        // For example, emphasized text 50dp wide asks for max(40dp, 60dp), which is 60dp, capped
        // at maxWidth.
        float minWidth = emphasized ? dp(40) : dp(60), frame = Math.min(maxWidth, Math.max(minWidth, fullWidth + dp(emphasized ? 10 : 14)));
        // Math.max(1, ...) avoids dividing by zero for empty text. For example, fullWidth 100 with
        // usable 80 scales every font by 0.8.
        float usable = frame - dp(emphasized ? 10 : 14), fit = Math.min(1f, usable / Math.max(1, fullWidth));
        numberSize *= fit; percentSize *= fit; opSize *= fit;
        float contentWidth = measure(number, numberSize) + measure(percent, percentSize) + dp(percent.isEmpty() ? 0 : 1) + (emphasized ? 0 : measure(operation, opSize) + dp(8));
        float height = badgeHeight(size, emphasized); float radius = dp(theme.radius(emphasized ? 7 : 9)), top = y + dp(10);
        // Keeps the pill at least 2dp inside the left and right edges; its bottom lands 10dp below
        // y unless clamped.
        float left = Math.max(frame / 2 + dp(2), Math.min(getWidth() - frame / 2 - dp(2), x)) - frame / 2;
        // Keeps the pill's top at least 2dp below the view top and its bottom at least 5dp above
        // the view bottom.
        top = Math.max(height + dp(2), Math.min(getHeight() - dp(5), top));
        RectF pill = new RectF(left, top - height, left + frame, top);
        // Rank-1 badges get a stronger accent blend, a fully opaque outline and a thicker top
        // line.
        boolean stylized = rank == 1;
        int accent = AiModelIdentity.accent(getContext(), AiModelIdentity.provider(state));
        // No shadow on the paper theme.
        if (!theme.paper()) {
            paint.setColor(0x400B221B); RectF shadow = new RectF(pill); shadow.offset(0, dp(1.5f)); canvas.drawRoundRect(shadow, radius, radius, paint);
        }
        paint.setShader(new LinearGradient(0, pill.top, 0, pill.bottom,
                AiModelIdentity.blend(theme.surface, accent, stylized ? .23f : .10f),
                AiModelIdentity.blend(theme.bg, accent, stylized ? .17f : .07f), Shader.TileMode.CLAMP));
        // Resets the alpha left at 0x40 by the shadow colour so the gradient is drawn opaque.
        paint.setAlpha(255);
        // The shader is cleared so the solid colours below are not replaced by the gradient.
        canvas.drawRoundRect(pill, radius, radius, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(stylized ? 1.2f : .8f)); paint.setColor(theme.alpha(accent, stylized ? 255 : 160));
        canvas.drawRoundRect(pill, radius, radius, paint); paint.setStyle(Paint.Style.FILL); paint.setStrokeWidth(dp(stylized ? 2f : 1f)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(theme.alpha(accent, stylized ? 255 : 170));
        canvas.drawLine(pill.left + dp(7), pill.top + dp(2), pill.right - dp(7), pill.top + dp(2), paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
        // The pill's vertical centre is the text centre line.
        float centerY = pill.centerY(); float contentLeft = left + (frame - contentWidth) / 2f; if (!emphasized) { baseline(canvas, operation, contentLeft, centerY, opSize, accent); contentLeft += measure(operation, opSize) + dp(8); }
        baseline(canvas, number, contentLeft, centerY, numberSize, ThemeColors.get(getContext()).ink); baseline(canvas, percent, contentLeft + measure(number, numberSize) + dp(1), centerY + dp(1), percentSize, accent);
        // For action badges, a muted track is filled in proportion to probability only when it is
        // in (0, 1]; e.g. 0.25 fills a quarter.
        if (!emphasized) { float barY = pill.bottom - dp(2), startX = pill.left + dp(8), endX = pill.right - dp(8); paint.setStrokeWidth(dp(1)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(theme.alpha(theme.muted, 64)); canvas.drawLine(startX, barY, endX, barY, paint); if (Double.isFinite(probability) && probability > 0 && probability <= 1) { paint.setColor(accent); canvas.drawLine(startX, barY, startX + (endX - startX) * (float) probability, barY, paint); } }
        paint.setStrokeCap(Paint.Cap.BUTT);
        // The tail points from the clamped pill center, not the requested x.
        float tailX = pill.centerX();
        // Small downward triangle just under the pill.
        Path tail = new Path(); tail.moveTo(tailX - dp(2.5f), pill.bottom - dp(.4f)); tail.lineTo(tailX + dp(2.5f), pill.bottom - dp(.4f)); tail.lineTo(tailX, pill.bottom + dp(2.5f)); tail.close();
        paint.setColor(accent); canvas.drawPath(tail, paint);
    }
}
