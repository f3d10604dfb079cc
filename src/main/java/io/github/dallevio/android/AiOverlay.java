/*
 * Shows a floating panel over other apps with AI move suggestions, provider and model switches,
 * auto-play controls and HUD calibration. show() builds the view tree, adds it to the
 * WindowManager and posts the polling tick. Each refresh() calls the backend's ai_status on a
 * single worker thread and posts the result back to the main thread. There render() updates the
 * header, provider row, candidate list, comparison cards and HUD, and the next poll is scheduled
 * 300 ms later. View state and the collapsed, minimized, calibrating, switching and polling flags
 * change only on the main thread. hide() tears the window down and can be undone by show();
 * close() is final.
 */
package io.github.dallevio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker tasks read only the context and captured locals, and hand their results back through
 * main.post, where fields and views are changed.
 */
final class AiOverlay {
    private final Context context;
    private final WindowManager windows;
    /**
     * Every UI change, the polling tick and the completion of each backend call run on this
     * main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Having only one thread serialises backend calls, so status polls, provider selections and
     * model changes run one after another and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout panel, calibration, body, expanded, controls, primarySwitch;
    private ImageView mini;
    private TextView title, orb, fold, hideButton, status, legend, notice, modeButton, autoButton, autoStatus,
            calibrateButton;
    private ScrollView viewport;
    /**
     * Id of the palette that applyPalette last applied. show() clears it so the first applyPalette
     * after building fresh views restyles them instead of returning early.
     */
    private String appliedTheme = "";
    /**
     * Reacts only to the theme key, re-rendering the last response so applyPalette sees the new
     * palette. The work is posted, and it checks disposed and panel because the change can arrive
     * after hide or close.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener themeListener = (prefs, key) -> {
        if (ThemeColors.KEY.equals(key)) main.post(() -> {
            if (!this.disposed && panel != null) render(this.latest);
        });
    };
    private GradientDrawable backdrop;
    /**
     * Provider id mapped to its button in the order of available_providers. renderPrimary rebuilds
     * it only when providerSignature changes.
     */
    private final Map<String, TextView> primaryButtons = new LinkedHashMap<>();
    /**
     * Null means the auto button has not been styled since the last palette change. Otherwise it
     * holds the running state it was last styled for.
     */
    private Boolean autoStyled;
    /**
     * String form of the last available_providers array, which is "null" when that key is absent.
     * applyPalette resets it so the provider row is rebuilt with the new colours.
     */
    private String providerSignature = "";
    private AiModelPicker modelPicker;
    /**
     * True from the start of a provider or model change until its result is handled on the main
     * thread. While it is set, provider buttons are disabled and further switches and the model
     * picker are refused.
     */
    private boolean switching;
    private AiCandidateList candidates;
    private AiComparisonView comparison, compactComparison;
    private AiHud hud;
    /**
     * Window layout of the overlay. x and y are pixel offsets from the top start corner, and width
     * is always an explicit pixel value.
     */
    private WindowManager.LayoutParams params;
    private float startX, startY;
    private int originX, originY, expandedWidth;
    /**
     * polling is true while an ai_status call is in flight. disposed is set once by close() and
     * never cleared.
     */
    private boolean collapsed, minimized, calibrating, polling, disposed;
    /**
     * latest is the response as passed to render, after the browser substitution and decoration.
     * displayed is what displayMemory returns for it, and most views read from displayed.
     */
    private JSONObject latest = new JSONObject();
    private JSONObject displayed = new JSONObject();
    private final AiDisplayMemory displayMemory = new AiDisplayMemory();
    /**
     * One shared Runnable so that main.removeCallbacks(tick) can cancel a pending poll.
     */
    private final Runnable tick = this::refresh;

    /**
     * Restores the auto-play service, wraps the base context in the current theme style and
     * registers the theme listener. Only close() unregisters that listener.
     */
    AiOverlay(Context base) {
        AutoPlayService.restore(base);
        context = new ContextThemeWrapper(
                base,
                ThemeColors.get(base).styleRes
        );
        windows =
                (WindowManager)
                        context.getSystemService(
                                Context.WINDOW_SERVICE
                        );
        ThemeColors.prefs(context)
                .registerOnSharedPreferenceChangeListener(
                        themeListener
                );
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(6) is 16.5, which
     * rounds to 17 px.
     */
    private int dp(int value) {
        return Math.round(
                value * context.getResources().
                        getDisplayMetrics().density
        );
    }

    /**
     * Shared factory for every label and button: bold sans-serif, no font padding, and the
     * readability treatment from AiSurface.
     */
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setTypeface(
                Typeface.create(
                        "sans-serif",
                        Typeface.BOLD
                )
        );

        AiSurface.readable(view);

        return view;
    }

    /**
     * Does nothing once disposed, while a panel already exists, or without overlay permission.
     * Otherwise it builds the whole view tree and attaches it as an application overlay.
     */
    void show() {
        if (disposed || panel != null ||
                !Settings.canDrawOverlays(context)) return;

        // Reapplies the theme style, because the palette may have changed since the constructor
        // wrapped the context.
        context.setTheme(
                ThemeColors.get(context).styleRes
        );

        // Clearing this makes the applyPalette call before the window is added restyle every newly
        // created view.
        appliedTheme = "";
        collapsed = false;

        panel = new LinearLayout(context);

        panel.setOrientation(
                LinearLayout.VERTICAL
        );

        panel.setPadding(
                dp(6),
                dp(3),
                dp(6),
                dp(5)
        );

        minimized = false;

        expanded =
                new LinearLayout(context);

        expanded.setOrientation(
                LinearLayout.VERTICAL
        );

        panel.addView(expanded);

        // updateTransparency, called just below, sets the shape, corner radius, colours and stroke
        // again from the palette and the minimized state.
        backdrop =
                new GradientDrawable();

        backdrop.setCornerRadius(dp(13));

        backdrop.setStroke(
                dp(1),
                Color.argb(
                        175,
                        235,
                        255,
                        248
                )
        );

        panel.setBackground(backdrop);

        panel.setElevation(dp(4));

        updateTransparency();

        LinearLayout top =
                new LinearLayout(context);

        top.setGravity(Gravity.CENTER_VERTICAL);

        // Kept hidden here and again in every renderHeader call.
        mini = new ImageView(context);

        mini.setScaleType(
                ImageView.ScaleType.FIT_CENTER
        );

        mini.setVisibility(View.GONE);

        LinearLayout.LayoutParams miniParams =
                new LinearLayout.LayoutParams(
                        dp(19),
                        dp(27)
                );

        miniParams.rightMargin = dp(6);

        top.addView(mini, miniParams);

        // The title works as the drag handle for the panel, through its touch listener further
        // down.
        title = text(
                "ULTRA  AI",
                12,
                ThemeColors.get(context).ink
        );

        title.setTypeface(
                null,
                Typeface.BOLD
        );

        title.setLetterSpacing(0.06f);

        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setContentDescription("拖动 AI 悬浮窗");

        top.addView(
                title,
                new LinearLayout.LayoutParams(
                        0,
                        dp(28),
                        1f
                )
        );

        // Toggles collapsed mode, in which only the compact primary suggestion stays visible. Its
        // click listener is set after the layout params exist.
        fold = text(
                "−",
                20,
                ThemeColors.get(context).muted
        );

        fold.setGravity(Gravity.CENTER);

        fold.setContentDescription("收起或展开悬浮窗");

        top.addView(
                fold,
                new LinearLayout.LayoutParams(
                        dp(28),
                        dp(28)
                )
        );

        // Shrinks the panel to the 48 dp orb through minimize(true).
        hideButton = text(
                "◉",
                18,
                ThemeColors.get(context).muted
        );

        hideButton.setGravity(Gravity.CENTER);
        hideButton.setContentDescription("收起为悬浮球");
        top.addView(
                hideButton,
                new LinearLayout.LayoutParams(
                        dp(28),
                        dp(28)
                )
        );
        fold.setBackground(
                AiSurface.button(context, false)
        );
        hideButton.setBackground(
                AiSurface.button(context, false)
        );
        ((LinearLayout.LayoutParams) hideButton
                .getLayoutParams())
                .leftMargin = dp(4);

        expanded.addView(top);

        // Row of equal-width control buttons. It sits below the scroll area and is hidden while
        // collapsed.
        controls =
                new LinearLayout(context);

        // Cycles the stored view mode from cards to hand to both and back to cards. A missing
        // value reads as cards, so the first press stores hand, and any unrecognised value moves
        // to cards.
        modeButton =
                control(controls, "卡片", () -> {
                    String mode = context.getSharedPreferences(
                            "app",
                            Context.MODE_PRIVATE
                    ).getString("ai_view_mode", "cards");
                    context.getSharedPreferences(
                            "app",
                            Context.MODE_PRIVATE
                    ).edit().putString("ai_view_mode",
                            "cards".equals(mode) ? "hand"
                                    : "hand".equals(mode)
                                    ? "both" : "cards"
                    ).apply();
                    render(latest);
                });

        // The label is chosen once from the connection target; the same button calls calibrate()
        // in both cases.
        calibrateButton = control(controls,
                ClientPolicy.TENHOU
                        .equals(ConnectionSettings.target(context))
                        ? "定位" : "校准", this::calibrate);

        // Pauses auto-play if it is running. Otherwise it starts it, and a non-null return from
        // start is shown as a toast. Either way the panel re-renders so the label follows the new
        // state.
        autoButton = control(controls, "开始自动", () -> {
            if (AutoPlayService.running()) {
                AutoPlayService.pause("手动模式");
            } else {
                String error =
                        AutoPlayService.start(context);

                if (error != null) {
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                }
            }

            render(latest);
        });
        // Up to two lines of auto-play status. Its visibility is decided in render.
        autoStatus = text("", 11, ThemeColors.get(context).ink);
        autoStatus.setMaxLines(2);
        autoStatus.setEllipsize(TextUtils.TruncateAt.END);
        autoStatus.setPadding(dp(3), dp(3), dp(3), 0);
        // Row of primary-provider buttons. It stays empty and hidden until renderPrimary finds
        // more than one provider.
        primarySwitch = new LinearLayout(context);
        primarySwitch.setGravity(Gravity.CENTER_VERTICAL);
        primarySwitch.setPadding(0, 0, 0, dp(3));
        primarySwitch.setVisibility(View.GONE);
        expanded.addView(primarySwitch);

        body = new LinearLayout(context);
        body.setOrientation(
                LinearLayout.VERTICAL
        );
        status =
                text(
                        "等待牌局",
                        9,
                        ThemeColors.get(context).muted
                );
        status.setTypeface(
                Typeface.create(
                        "sans-serif",
                        Typeface.NORMAL
                )
        );
        status.setSingleLine(true);
        status.setEllipsize(
                TextUtils.TruncateAt.END
        );
        candidates =
                new AiCandidateList(context);
        body.addView(candidates);

        // Full comparison cards, shown only when the displayed response has comparisons. Tapping a
        // model opens the model picker for that provider.
        comparison = new AiComparisonView(context);
        comparison.onModelClick(this::chooseModels);
        comparison.setVisibility(View.GONE);
        body.addView(comparison);

        LinearLayout footer =
                new LinearLayout(context);

        footer.setGravity(Gravity.CENTER_VERTICAL);

        footer.setPadding(
                dp(3),
                dp(1),
                dp(3),
                dp(1)
        );

        footer.addView(
                status,
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                )
        );

        legend = text(
                "概率≠胜率",
                9,
                ThemeColors.get(context).muted
        );

        legend.setTypeface(
                Typeface.create(
                        "sans-serif",
                        Typeface.NORMAL
                )
        );

        legend.setPadding(
                dp(5),
                0,
                0,
                0
        );

        footer.addView(legend);

        LinearLayout.LayoutParams footerParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        footerParams.topMargin = dp(2);
        footerParams.bottomMargin = dp(2);

        body.addView(footer, footerParams);

        // Cloud notice line in the warning colour. It is shown only when cloud_notice is
        // non-empty.
        notice =
                text(
                        "",
                        12,
                        ThemeColors.get(context).warning
                );

        notice.setPadding(
                dp(4),
                dp(6),
                dp(4),
                0
        );

        notice.setVisibility(View.GONE);

        body.addView(notice);

        // Caps the scroll area so the header and controls stay on screen.
        viewport = new ScrollView(context) {
            // Replaces the incoming height constraint with an AT_MOST cap: the screen height minus
            // 122 dp, but never below 80 dp. At 1080 px high and density 2.75 the cap is 1080 −
            // 336 = 744 px.
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int screenHeight = AiHud.screen(context).y;
                int limit = Math.max(dp(80), screenHeight - dp(122));
                int limitSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
                super.onMeasure(widthMeasureSpec, limitSpec);
            }
        };
        viewport.setOverScrollMode(View.OVER_SCROLL_NEVER);
        viewport.setFillViewport(false);
        viewport.setClipToPadding(false);
        viewport.addView(body);
        expanded.addView(viewport);
        expanded.addView(controls);
        expanded.addView(autoStatus);
        // Single-entry comparison card that is shown only in collapsed mode, filled from displayed
        // in render.
        compactComparison = new AiComparisonView(context);
        compactComparison.setVisibility(View.GONE);
        expanded.addView(compactComparison);

        // Badge shown instead of the panel while minimized. renderHeader replaces its text with
        // the provider and model lines.
        orb =
                text(
                        "本机",
                        14,
                        ThemeColors.get(context).accent
                );

        orb.setGravity(Gravity.CENTER);

        orb.setTypeface(
                null,
                Typeface.BOLD
        );

        orb.setVisibility(View.GONE);
        orb.setMaxLines(2);
        orb.setPadding(dp(3), dp(2), dp(3), dp(2));
        orb.setContentDescription("展开 AI 悬浮窗");
        panel.addView(
                orb,
                new LinearLayout.LayoutParams(dp(48), dp(48))
        );

        orb.setOnClickListener(view ->
                minimize(false)
        );

        // Separates a tap from a drag using the system touch slop. Once the finger passes the
        // slop, moved stays true until the next ACTION_DOWN, so returning near the start still
        // drags. Only a release without movement counts as a click, which restores the panel.
        // Returning true for ACTION_DOWN is needed to receive the following moves.
        orb.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private int baseX, baseY;
            private boolean moved;

            @Override public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    baseX = params.x;
                    baseY = params.y;
                    moved = false;
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    double distance = Math.hypot(
                            event.getRawX() - downX,
                            event.getRawY() - downY);
                    if (distance > ViewConfiguration.get(context).getScaledTouchSlop()) {
                        moved = true;
                    }
                    if (moved) {
                        // The offset is taken from the position at ACTION_DOWN, not from the
                        // previous move event, so rounding errors do not add up during a drag.
                        params.x = baseX + Math.round(event.getRawX() - downX);
                        params.y = baseY + Math.round(event.getRawY() - downY);
                        clamp(true);
                    }
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved) {
                    view.performClick();
                }
                return true;
            }
        });
        // The HUD is created with the empty initial response and calibration off, and is updated
        // on every render.
        hud = new AiHud(context);
        hud.update(latest, false);

        // The panel is 222 dp wide, capped at the screen width minus 24 dp. At 1080 px and density
        // 2.75 that is min(611, 1014) = 611 px.
        int screen = context.getResources().
                getDisplayMetrics().widthPixels;
        expandedWidth = Math.min(
                dp(222),
                screen - dp(24)
        );
        // TYPE_APPLICATION_OVERLAY depends on the permission checked at the start of show.
        // NOT_FOCUSABLE with NOT_TOUCH_MODAL leaves key input with the app underneath and lets
        // touches outside the panel pass through to it.
        params =
                new WindowManager.LayoutParams(
                        expandedWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams
                                .TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams
                                .FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams
                                        .FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT
                );

        params.gravity =
                Gravity.TOP | Gravity.START;

        params.x = dp(12);
        params.y = dp(64);
        // Ignored during calibration, because calibration needs the full panel; the same flag
        // disables the button in render.
        fold.setOnClickListener(view -> {
            if (calibrating) return;
            collapsed = !collapsed;
            render(latest);
        });

        hideButton.setOnClickListener(view ->
                minimize(true)
        );

        // Moves the whole window with the title. Unlike the orb there is no slop check, so any
        // movement drags. Returning true for ACTION_DOWN keeps the following events coming, and
        // ACTION_UP is always reported as a click.
        title.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() ==
                    MotionEvent.ACTION_DOWN) {
                startX = event.getRawX();
                startY = event.getRawY();
                originX = params.x;
                originY = params.y;
                return true;
            }

            if (event.getActionMasked() ==
                    MotionEvent.ACTION_MOVE &&
                    panel != null) {
                params.x = originX +
                        Math.round(
                                event.getRawX() - startX
                        );

                params.y = originY +
                        Math.round(
                                event.getRawY() - startY
                        );

                clamp(true);

                return true;
            }

            if (event.getActionMasked() ==
                    MotionEvent.ACTION_UP) {
                view.performClick();
                return true;
            }

            return false;
        });

        // Runs on every relayout, for example when the panel grows taller. clamp(false) pushes a
        // new window layout only if the panel is now outside the screen.
        panel.addOnLayoutChangeListener(
                (view, left, topEdge, right, bottom,
                 oldLeft, oldTop, oldRight, oldBottom) ->
                        clamp(false)
        );
        applyPalette();
        // If the window manager refuses the view, panel is cleared so that every other method
        // treats the overlay as not shown, and no polling starts.
        try {
            windows.addView(panel, params);
            main.post(tick);
        } catch (RuntimeException error) {
            panel = null;
        }
    }

    /**
     * Adds an equal-weight, 28 dp high button to the given row. Every button after the first gets
     * a 4 dp left gap, and the text shrinks between 10 and 12 sp to fit on one line.
     */
    private TextView control(
            LinearLayout parent,
            String label,
            Runnable action
    ) {
        TextView button = text(label, 12,
                ThemeColors.get(context).accent);

        button.setGravity(Gravity.CENTER);
        button.setTypeface(null, Typeface.BOLD);
        button.setContentDescription(label);
        button.setSingleLine(true);
        button.setHorizontallyScrolling(false);
        button.setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1, TypedValue.COMPLEX_UNIT_SP);
        button.setBackground(
                AiSurface.button(context, false)
        );
        LinearLayout.LayoutParams paramsForButton =
                new LinearLayout.LayoutParams(
                        0, dp(28), 1f);
        if (parent.getChildCount() > 0) paramsForButton.leftMargin = dp(4);
        parent.addView(
                button,
                paramsForButton
        );
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Returns at once while another switch or calibration is running, or when the provider is
     * already primary and no switch is pending. Otherwise it opens a switch window in
     * AutoPlayService, disables the provider buttons and sends ai_select with the window token on
     * the worker thread.
     */
    private void selectPrimary(String provider) {
        if (switching || calibrating ||
                (provider.equals(latest.optString(
                        "primary_provider")) &&
                        latest.optString(
                                "pending_provider")
                                .isEmpty()))
            return;
        switching = true;
        long token = AutoPlayService.beginModelSwitch();
        renderPrimary(latest);
        worker.execute(() -> {
            // An empty error means success. An empty error can therefore only go with a non-null
            // response, because any failure sets a message.
            JSONObject response = null; String error;
            try {
                response = new JSONObject(Backend.get(context)
                        .callAttr("ai_select", provider, token)
                        .toString());
                error = "";
            } catch (Exception ignored) {
                error = "主控切换失败，请确认连接与云端接入状态";
            }
            // Only persist the choice once the backend accepted it.
            if (response != null) {
                try {
                    CloudAiSettings.select(context, provider);
                } catch (Exception exception) {
                    error = "已临时切换；保存失败，重启后请重新选择";
                }
            }
            // Copies for the main-thread lambda, which needs effectively final values.
            JSONObject finalResponse = response;
            String finalError = error;
            main.post(() -> {
                switching = false;
                // Closes the switch window on every path, and before the disposed check, so it
                // never stays open after hide or close. The epoch is −1 when the call failed, and
                // defaults to 0 when the response has no model_epoch.
                AutoPlayService.finishModelSwitch(finalResponse != null,
                        finalResponse == null ? -1
                                : finalResponse.optLong(
                                        "model_epoch", 0));
                if (disposed || panel == null) return;
                if (!finalError.isEmpty())
                    Toast.makeText(context, finalError, Toast.LENGTH_LONG).show();
                else if (!finalResponse.optString("pending").isEmpty())
                    Toast.makeText(context, "本次操作已经开始，新主控将在下一次操作生效", Toast.LENGTH_LONG).show();
                // Cancels any delayed tick and polls at once so the new primary appears without
                // waiting. If a poll is already in flight, refresh returns early and that poll
                // schedules the next one.
                main.removeCallbacks(tick);
                main.post(tick);
            });
        });
    }

    /**
     * A non-null modelPicker means a picker is already open, so a second one is refused. The
     * player count from the latest response is passed to the picker.
     */
    private void chooseModels(String provider) {
        if (disposed || switching || calibrating || modelPicker != null) return;
        switching = true;
        long token = AutoPlayService.beginModelSwitch();
        renderPrimary(latest);
        modelPicker = new AiModelPicker(context, provider,
                latest.optInt("players"),
                (model3, model4) -> {
                    modelPicker = null;
                    // A null model3 means the picker was dismissed. The switch window is
                    // closed as a failure with epoch 0, and nothing is sent to the backend.
                    if (model3 == null || disposed) {
                        switching = false;
                        AutoPlayService.finishModelSwitch(false, 0);
                        if (!disposed) renderPrimary(latest);
                        return;
                    }
                    // Same flow as selectPrimary: the backend call runs on the worker with the
                    // switch token, the settings are saved only after a parsed response, and the
                    // result is finished on the main thread.
                    worker.execute(() -> {
                        JSONObject response = null; String error;
                        try {
                            response = new JSONObject(Backend.get(context)
                                    .callAttr("ai_set_models", provider,
                                            model3, model4, token).toString());
                            error = "";
                        } catch (Exception ignored) {
                            error = "模型版本切换失败，请确认云端接入状态";
                        }
                        // Only persist the models once the backend accepted them.
                        if (response != null) {
                            try {
                                CloudAiSettings.saveModels(context, provider, model3, model4);
                            } catch (Exception exception) {
                                error = "当前连接已应用，保存失败；重启后请重新设置";
                            }
                        }
                        JSONObject finalResponse = response; String finalError = error;
                        main.post(() -> {
                            switching = false;
                            AutoPlayService.finishModelSwitch(finalResponse != null,
                                    finalResponse == null ? -1
                                            : finalResponse.optLong("model_epoch", 0));
                            if (disposed || panel == null) return;
                            // On success the toast depends on whether the backend reports the
                            // change as pending until the current action completes.
                            String message = finalError.isEmpty()
                                    ? (finalResponse.optBoolean("pending") ? "设置已保存，本次动作完成后应用新模型"
                                            : "模型设置已应用，并按对局人数使用")
                                    : finalError;
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            main.removeCallbacks(tick);
                            main.post(tick);
                        });
                    });
                });
    }

    /**
     * Shows the provider row only when not collapsed and there are at least two providers. Buttons
     * are rebuilt only when the providers array changes, and each click lambda captures its own
     * id. Entries that are not objects are skipped. The selection state, enabled state and labels
     * are refreshed on every call.
     */
    private void renderPrimary(JSONObject response) {
        JSONArray providers = response.optJSONArray("available_providers");
        String signature = String.valueOf(providers);
        primarySwitch.setVisibility(!collapsed && providers != null
                && providers.length() > 1 ? View.VISIBLE : View.GONE);
        if (!signature.equals(providerSignature)) {
            providerSignature = signature;
            primarySwitch.removeAllViews();
            primaryButtons.clear();
            TextView label = text("主控", 11,
                    ThemeColors.get(context).muted);
            label.setPadding(dp(2), 0, dp(6), 0);
            primarySwitch.addView(label);
            if (providers != null) {
                for (int index = 0; index < providers.length(); index++) {
                    JSONObject provider = providers.optJSONObject(index);
                    if (provider == null) continue;
                    String id = provider.optString("id");
                    TextView button = control(primarySwitch,
                            provider.optString("name"),
                            () -> selectPrimary(id));
                    button.setContentDescription("设为主控：" + provider.optString("name"));
                    primaryButtons.put(id, button);
                }
            }
        }
        String primary = response.optString("primary_provider");
        String pending = response.optString("pending_provider");
        for (Map.Entry<String, TextView> entry : primaryButtons.entrySet()) {
            boolean active = entry.getKey().equals(primary);
            TextView button = entry.getValue();
            button.setSelected(active);
            // Because selectPrimary and chooseModels set switching before calling this, the
            // buttons are disabled as soon as a switch starts.
            button.setEnabled(!switching && !calibrating);
            boolean changing = entry.getKey().equals(pending);
            // Overwrites the name given at build time with UiNames.provider(id). A trailing
            // ellipsis marks the provider that is waiting to take over.
            button.setText(UiNames.provider(entry.getKey()) + (changing ? "…" : ""));
            button.setTooltipText((changing ? "本次动作完成后切换为" : "设为主控：")
                    + UiNames.provider(entry.getKey()));
            ThemeColors palette = ThemeColors.get(context);
            button.setTextColor(active ? palette.onAccent : palette.muted);
            button.setBackground(AiSurface.button(context, active));
        }
    }

    /**
     * Returns when there is no panel or the requested state is already set, so x is never shifted
     * twice for the same change.
     */
    private void minimize(boolean compact) {
        if (panel == null || minimized == compact) return;
        minimized = compact;
        // Keep the right edge in place when switching between panel and orb.
        params.x += compact
                ? expandedWidth - dp(48)
                : dp(48) - expandedWidth;
        // For example, with expandedWidth 611 px and dp(48) 132 px, minimizing adds 479 to x, so x
        // + 611 before equals x + 479 + 132 after.
        params.width = compact ? dp(48) : expandedWidth;
        params.height = compact
                ? dp(48)
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        panel.setPadding(compact ? 0 : dp(6),
                compact ? 0 : dp(3),
                compact ? 0 : dp(6),
                compact ? 0 : dp(5));
        expanded.setVisibility(compact ? View.GONE
                : View.VISIBLE);
        orb.setVisibility(compact ? View.VISIBLE
                : View.GONE);
        updateTransparency();
        // Called with animate set so that the new width and height reach the window manager even
        // when the position needs no correction.
        clamp(true);
    }

    /**
     * Works as a two-step toggle. The first call opens the calibration editor and hides the body;
     * the second checks the screen and saves the calibrated size and rotation. If the second
     * call's checks fail, calibration stays open. For the TENHOU target it only shows a status
     * toast.
     */
    void calibrate() {
        if (ClientPolicy.TENHOU
                .equals(ConnectionSettings.target(context))) {
            Toast.makeText(context, "天凤自动识别手牌和按钮，无需手动校准。"
                            + "请保持横屏并开启 ULTRA 无障碍服务。\n"
                            + AutoPlayService.observationStatus,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Creates the panel if needed. The second check stops here if show() could not attach the
        // window.
        if (panel == null) show();
        if (panel == null) return;
        minimize(false);
        collapsed = false;
        if (calibrating) {
            Point size = AiHud.screen(context);
            // Saving requires landscape, with the screen width greater than its height; in
            // portrait calibration stays open and nothing is saved.
            if (size.x <= size.y) {
                Toast.makeText(context, "请横屏进入雀魂后完成校准",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // In browser mode the target surface must be visible before the size is saved.
            if (ConnectionSettings.browser(context) &&
                    !AutoPlayService.targetVisible()) {
                Toast.makeText(context,
                        BrowserSurface.status,
                        Toast.LENGTH_LONG).show();
                return;
            }
            ConnectionSettings.hud(context)
                    .edit()
                    .putInt("hud_calibrated_w", size.x)
                    .putInt("hud_calibrated_h", size.y)
                    .putInt("hud_calibrated_rotation",
                            AiHud.rotation(context))
                    .apply();
            expanded.removeView(calibration);
            calibration = null;
            calibrating = false;
            AutoPlayService.calibrating(false);
            calibrateButton.setText("校准");
            // collapsed was cleared above, so the body is always shown again here.
            body.setVisibility(collapsed
                    ? View.GONE
                    : View.VISIBLE);
            Toast.makeText(context, "位置已保存；已开启的自动模式将继续检查状态",
                    Toast.LENGTH_LONG).show();
        } else {
            calibrating = true;
            AutoPlayService.calibrating(true);
            calibrateButton.setText("保存校准");
            body.setVisibility(View.GONE);
            // Calibration layout: the first child is the scrolling editor and the second is the
            // reset link. applyPalette depends on that child order.
            calibration = new LinearLayout(context);
            calibration.setOrientation(
                    LinearLayout.VERTICAL
            );
            ScrollView calibrationScroll = new ScrollView(context);
            calibrationScroll.addView(new AiCalibration(
                    context,
                    () -> hud.update(latest, true)
            ));
            // Editor height is the screen height minus 180 dp, kept between 90 and 230 dp. At 1080
            // px and density 2.75 that gives min(633, 585) = 585 px, above the 248 px floor.
            int height = AiHud.screen(context).y;
            calibration.addView(calibrationScroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(dp(90), Math.min(dp(230), height - dp(180)))
            ));
            TextView reset =
                    text(
                            "恢复默认位置",
                            12,
                            ThemeColors.get(context).accent
                    );

            reset.setPadding(
                    0,
                    dp(8),
                    0,
                    dp(8)
            );

            calibration.addView(reset);

            // Removes the stored HUD position keys, then replaces the editor with a new instance
            // created after the removal and redraws the HUD in calibration mode.
            reset.setOnClickListener(view -> {
                ConnectionSettings.hud(context)
                        .edit()
                        .remove("hud_x")
                        .remove("hud_y")
                        .remove("hud_spacing")
                        .remove("hud_gap")
                        .remove("hud_button_x")
                        .remove("hud_button_y")
                        .remove("hud_label_y")
                        .remove("hud_size")
                        .remove("hud_calibrated_w")
                        .remove("hud_calibrated_h")
                        .apply();

                calibrationScroll.removeAllViews();
                calibrationScroll.addView(new AiCalibration(
                        context,
                        () -> hud.update(latest, true)
                ));
                hud.update(latest, true);
            });

            expanded.addView(calibration);
        }

        // Both branches end here so the HUD and panel reflect the new calibration state.
        hud.update(latest, calibrating);
        render(latest);
    }

    /**
     * Keeps x within [0, screen width − window width] and y within [0, screen height − panel
     * height − 12 dp]; a negative upper bound becomes 0. The panel's measured height is used
     * because params.height can be WRAP_CONTENT. animate forces an update even when nothing was
     * corrected, which dragging needs because it has already changed params.
     */
    private void clamp(boolean animate) {
        if (panel == null || params == null) return;
        int screenWidth = context.getResources().
                getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().
                getDisplayMetrics().heightPixels;
        int newX = Math.max(0, Math.min(Math.max(0,
                screenWidth - params.width), params.x));
        int newY = Math.max(0, Math.min(Math.max(0,
                screenHeight - panel.getHeight() - dp(12)), params.y));
        if (animate || newX != params.x || newY != params.y) {
            params.x = newX;
            params.y = newY;
            try {
                // A failed update, such as one for a view no longer attached, is ignored and
                // leaves the window where it was.
                windows.updateViewLayout(panel, params);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Hides the overlay when the VPN service is inactive, overlay permission is gone or the
     * license is inactive. polling keeps only one ai_status call in flight. A failed call renders
     * an empty object, and the next tick is posted 300 ms after rendering, so the chain stops once
     * hide() clears panel.
     */
    private void refresh() {
        if (disposed || panel == null || polling) return;
        if (!MaxVpnService.active ||
                !Settings.canDrawOverlays(context) ||
                !LicenseManager.state(context).active) {
            hide();
            return;
        }
        polling = true;
        worker.execute(() -> {
            JSONObject result;
            try {
                result = new JSONObject(
                        Backend.get(context).callAttr("ai_status")
                                .toString()
                );
            } catch (Exception error) {
                result = new JSONObject();
            }

            JSONObject finalResult = result;

            main.post(() -> {
                polling = false;

                if (disposed || panel == null) return;

                render(finalResult);

                main.postDelayed(tick, 300L);
            });
        });
    }

    /**
     * Order matters here. applyPalette must run before anything reads the reset providerSignature
     * or autoStyled. A browser target that is not visible replaces the response with a
     * waiting_game phase. displayMemory then derives displayed, which drives most of the views,
     * while the HUD receives both objects.
     */
    private void render(JSONObject response) {
        applyPalette();
        if (ConnectionSettings.browser(context) &&
                !AutoPlayService.targetVisible()) {
            try {
                response = new JSONObject()
                        .put("phase", "waiting_game")
                        .put("message", BrowserSurface.status);
            } catch (JSONException ignored) {
            }
        }
        CloudSessions.decorate(response);
        latest = response;
        displayed = displayMemory.show(response);

        updateTransparency();

        renderHeader();
        renderPrimary(response);

        JSONArray comparisons =
                displayed.optJSONArray("comparisons");
        boolean comparing = comparisons != null &&
                comparisons.length() > 0;
        // The width grows to 236 dp when comparisons are shown or the panel is collapsed, and is
        // otherwise 222 dp, always capped at the screen width minus 24 dp. While minimized only
        // expandedWidth changes, and minimize(false) applies it later.
        int desiredWidth = Math.min(
                dp(comparing || collapsed ? 236 : 222),
                context.getResources().
                        getDisplayMetrics().widthPixels - dp(24)
        );
        if (expandedWidth != desiredWidth) {
            expandedWidth = desiredWidth;
            if (!minimized) {
                params.width = desiredWidth;
                clamp(true);
            }
        }

        String mode = context.getSharedPreferences(
                "app",
                Context.MODE_PRIVATE
        ).getString("ai_view_mode", "cards");
        modeButton.setText("hand".equals(mode) ? "牌上概率"
                : "both".equals(mode) ? "双模式" : "候选卡片");
        hud.update(response, displayed, calibrating);

        boolean enabled = context.getSharedPreferences("app",
                Context.MODE_PRIVATE).getBoolean("auto_play", false);
        autoButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        autoButton.setText(AutoPlayService.running()
                ? "切回手动" : "开始自动");
        boolean running = AutoPlayService.running();
        // Restyles the auto button only when the running state changes or after applyPalette
        // cleared autoStyled; both states use the accent background.
        if (autoStyled == null || autoStyled != running) {
            autoStyled = running;
            autoButton.setBackground(AiSurface.button(
                    context, true));
            autoButton.setTextColor(
                    ThemeColors.get(context).onAccent
            );
        }
        String autoMessage = AutoPlayService.status();
        autoStatus.setText(autoMessage);
        autoStatus.setContentDescription(autoMessage);
        autoStatus.setTooltipText(autoMessage);
        // Visible only when not collapsed and auto-play is enabled, and then only while running or
        // when the status differs from the manual-mode text that the pause button sets.
        autoStatus.setVisibility(!collapsed && enabled &&
                (running || !"手动模式".equals(autoMessage))
                ? View.VISIBLE : View.GONE);

        JSONArray items =
                displayed.optJSONArray("candidates");

        String phase =
                displayed.optString("phase");

        // The waiting_turn and syncing phases get fixed texts; any other phase shows the response
        // message, or a reading placeholder when there is none.
        String message =
                "waiting_turn".equals(phase)
                        ? "等待下一次操作"
                        : "syncing".equals(phase)
                        ? "正在同步牌局…"
                        : displayed.optString(
                                "message",
                                "正在读取状态…"
                        );

        candidates.render(
                items,
                displayed.optInt("seat", -1),
                message
        );

        boolean hasLocal = false;
        if (comparisons != null) for (int i = 0;
                i < comparisons.length(); i++) {
            JSONObject item = comparisons.optJSONObject(i);
            if (item != null && "local".equals(
                    item.optString("id"))) hasLocal = true;
        }
        // Show the local model alongside cloud results when it is the primary provider.
        if (comparing && !hasLocal && "local".equals(
                displayed.optString("primary_provider"))) {
            // Builds a new array with a synthetic local entry first, made from the same candidates
            // and message as the card list, and then copies the existing comparison entries after
            // it.
            JSONArray local = new JSONArray();
            try {
                local.put(new JSONObject()
                        .put("id", "local").put("name", "本机")
                        .put("primary", true)
                        .put("source", "local")
                        .put("model", displayed.optInt("players") == 3
                                ? "三人模型" : "四人模型")
                        .put("seat", displayed.optInt("seat", -1))
                        .put("message", message)
                        .put("candidates", items));
                for (int i = 0; i < comparisons.length(); i++)
                    local.put(comparisons.get(i));
            } catch (JSONException ignored) {
            }
            comparisons = local;
        }
        comparison.render(comparisons);
        comparison.setVisibility(comparing ? View.VISIBLE : View.GONE);
        compactComparison.setVisibility(collapsed ? View.VISIBLE : View.GONE);
        // Collapsed mode shows one card for the effective provider, copying each listed key only
        // when displayed has it. A JSON error renders the card with null instead.
        if (collapsed) try {
            String provider = AiModelIdentity.provider(displayed);
            JSONObject compact = new JSONObject()
                    .put("id", provider)
                    .put("name", UiNames.provider(provider))
                    .put("primary", true)
                    .put("effective", true)
                    .put("fallback_active", displayed.optBoolean("fallback_active"));
            String[] keys = {"candidates", "model", "configured_model", "source",
                    "players", "seat", "message", "display_retained",
                    "model_change_pending", "pending_model"};
            for (String key : keys) if (displayed.has(key)) compact.put(key, displayed.get(key));
            compactComparison.render(new JSONArray().put(compact));
        } catch (JSONException ignored) {
            compactComparison.render(null);
        }

        viewport.setVisibility(collapsed
                ? View.GONE
                : View.VISIBLE);

        body.setVisibility(calibrating
                ? View.GONE
                : View.VISIBLE);
        controls.setVisibility(collapsed
                ? View.GONE
                : View.VISIBLE);
        hideButton.setVisibility(View.VISIBLE);
        fold.setEnabled(!calibrating);
        fold.setText(collapsed ? "+" : "−");
        fold.setContentDescription(collapsed
                ? "展开完整悬浮窗"
                : "仅显示主控建议");

        // Three status forms: the effective provider when comparing, a waiting text when there are
        // no candidates, and otherwise source, player count and either the cloud model name or the
        // local latency.
        if (comparisons != null && comparisons.length() > 0) {
            String id = AiModelIdentity.provider(displayed);
            status.setText("生效 · " + UiNames.provider(id)
                    + (displayed.optBoolean("fallback_active") ? "接替" : ""));
            status.setTooltipText(status.getText());
            status.setContentDescription(status.getText());
        } else if (items == null || items.length() == 0) {
            status.setText(UiNames.display("waiting_turn".equals(phase) ||
                    "syncing".equals(phase) ? "正在获取建议…" : "ULTRA AI · 等待牌局"));
            status.setTooltipText(status.getText());
            status.setContentDescription(status.getText());
        } else {
            boolean cloud = "cloud".equals(displayed.optString("source"));
            String model = displayed.optString("model");
            status.setText(UiNames.display((cloud ? UiNames.display(displayed.optString("provider", "云策")) : "本机模型")
                    + " · " + (cloud ? "云端" : "本机")
                    + " · " + (displayed.optInt("players") == 3 ? "三麻" : "四麻")
                    + (cloud && !model.isEmpty()
                    ? " · " + model
                    : " · " + displayed.optInt("latency_ms") + " ms")));
            status.setTooltipText(status.getText());
            status.setContentDescription(status.getText());
        }

        String cloudNotice = UiNames.display(displayed.optString("cloud_notice", ""));

        notice.setText(cloudNotice);

        notice.setVisibility(
                cloudNotice.isEmpty()
                        ? View.GONE
                        : View.VISIBLE
        );

        // Collects the distinct rank values of all on-tile labels. For example, three candidates
        // with label ranks 1, 2 and 3 give three ranks and hide the list, but ranks 1, 1 and 2
        // give only two, so the list stays.
        Set<Integer> relativeRanks = new HashSet<>();
        for (String key : new String[] {"hand_labels", "action_labels"}) {
            JSONArray labels = displayed.optJSONArray(key);
            if (labels == null) continue;
            for (int index = 0; index < labels.length(); index++) {
                if (labels.optJSONObject(index) != null)
                    relativeRanks.add(labels.optJSONObject(index).optInt("rank"));
            }
        }
        // In hand mode the card list is redundant once every candidate has an on-tile label.
        boolean cardsFullyMapped = "hand".equals(mode) && items != null
                && items.length() > 0 && relativeRanks.size() >= items.length();
        candidates.setVisibility(comparing || cardsFullyMapped
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the two-line orb badge: the provider name at 9 sp, then the model code sized by
     * length, 15 sp for up to 4 characters, 11 sp for 5 and 9 sp for 6 or more. The same provider
     * sets the badge colour, description and tooltip.
     */
    private void renderHeader() {
        mini.setVisibility(View.GONE);
        title.setText(collapsed ? "主控建议" : "ULTRA  AI");
        String provider = AiModelIdentity.provider(displayed);
        String model = AiModelIdentity.code(displayed);
        String badge = UiNames.provider(provider) + "\n" + model;
        SpannableString styled = new SpannableString(badge);
        styled.setSpan(
                new AbsoluteSizeSpan(9, true),
                0,
                badge.indexOf('\n'),
                0
        );
        styled.setSpan(
                new AbsoluteSizeSpan(
                        model.length() < 6 ? (model.length() > 4 ? 11 : 15) : 9,
                        true
                ),
                badge.indexOf('\n') + 1,
                badge.length(),
                0
        );
        orb.setText(styled);
        orb.setTextColor(
                AiModelIdentity.accent(context, provider)
        );
        String contentDescription =
                "展开悬浮窗 · " + UiNames.provider(provider) + " · " + UiNames.display(AiModelIdentity.model(displayed));
        orb.setContentDescription(contentDescription);
        orb.setTooltipText(contentDescription);
    }

    /**
     * Minimized uses an oval with soft-to-surface colours and a stroke in the provider's accent;
     * otherwise a rounded rectangle with the overlay colours and the line colour. Stroke width is
     * half the density, at least 1 px: density 2.75 gives round(1.375) = 1 px, density 4 gives 2
     * px.
     */
    private void updateTransparency() {
        ThemeColors colors =
                ThemeColors.get(context);

        backdrop.setShape(
                minimized
                        ? GradientDrawable.OVAL
                        : GradientDrawable.RECTANGLE
        );
        backdrop.setCornerRadius(dp(colors.radius(13)));
        backdrop.setOrientation(
                GradientDrawable.Orientation.TOP_BOTTOM
        );
        backdrop.setColors(
                minimized
                        ? new int[] {
                                colors.alpha(colors.soft, 245),
                                colors.alpha(colors.surface, 232)
                        }
                        : new int[] {
                                colors.alpha(colors.overlayTop, 243),
                                colors.alpha(colors.overlayBottom, 224)
                        }
        );

        backdrop.setStroke(
                Math.max(
                        1,
                        Math.round(
                                context.getResources().
                                        getDisplayMetrics().density * 0.5f
                        )
                ),
                colors.alpha(
                        minimized
                                ? AiModelIdentity.accent(
                                        context,
                                        AiModelIdentity.provider(displayed)
                                )
                                : colors.line,
                        153
                )
        );
    }

    /**
     * Returns at once while the palette id is unchanged, so repeated renders cost nothing.
     * Otherwise it recolours the fixed views and clears autoStyled and providerSignature so render
     * rebuilds those with the new colours. It also replaces an open calibration editor, rethemes
     * the picker and redraws the HUD. It uses the views built by show(), so it must run only while
     * panel exists.
     */
    private void applyPalette() {
        ThemeColors colors =
                ThemeColors.get(context);

        if (colors.id.equals(appliedTheme)) return;
        appliedTheme = colors.id;

        context.setTheme(colors.styleRes);
        panel.setElevation(
                colors.paper() ? 0f : dp(4)
        );

        title.setTextColor(colors.ink);
        orb.setTextColor(colors.accent);

        for (TextView view : new TextView[] {
                title, orb, fold, hideButton, status, legend,
                notice, autoStatus, modeButton, calibrateButton, autoButton
        }) AiSurface.readable(view);
        for (TextView view : new TextView[] { fold, hideButton, status, legend })
            view.setTextColor(
                    colors.muted
            );
        notice.setTextColor(colors.warning);
        autoStatus.setTextColor(colors.ink);
        for (TextView view : new TextView[] {
                fold, hideButton, modeButton, calibrateButton
        }) {
            view.setBackground(AiSurface.button(context, false));
            if (view == modeButton || view == calibrateButton)
                view.setTextColor(colors.accent);
        }
        autoStyled = null;
        providerSignature = "";

        if (calibrating && calibration != null) {
            ScrollView scroll = (ScrollView) calibration.getChildAt(0);
            scroll.removeAllViews();
            scroll.addView(new AiCalibration(
                    context, () -> hud.update(latest, true)
            ));
            ((TextView) calibration.getChildAt(1))
                    .setTextColor(colors.accent);
        }
        if (modelPicker != null) modelPicker.retheme();

        updateTransparency();

        if (hud != null)
            hud.invalidate();
    }

    /**
     * Resets the shown data, closes the picker and HUD, ends calibration in AutoPlayService,
     * cancels the tick and removes the window. Clearing panel lets a later show() rebuild
     * everything, and makes in-flight worker results return after closing their switch window.
     */
    void hide() {
        displayMemory.clear();
        displayed = new JSONObject();
        latest = new JSONObject();
        if (modelPicker != null) modelPicker.close();
        AutoPlayService.calibrating(false);
        AiHandLift.watch(new JSONObject(), false);
        main.removeCallbacks(tick);
        if (hud != null) hud.close();
        calibrating = false;
        if (panel != null) {
            try {
                windows.removeView(panel);
            } catch (RuntimeException ignored) {
            }

            panel = null;
        }
    }

    /**
     * Permanent shutdown: disposed makes show() and refresh() return at once, the theme listener
     * is removed and the overlay hidden. shutdown() lets already queued backend calls finish but
     * accepts no new ones.
     */
    void close() {
        disposed = true;
        ThemeColors.prefs(context)
                .unregisterOnSharedPreferenceChangeListener(
                        themeListener
                );
        hide();
        worker.shutdown();
    }
}
