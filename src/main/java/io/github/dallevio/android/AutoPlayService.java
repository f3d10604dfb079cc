package io.github.dallevio.android;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AutoPlayService extends AccessibilityService {
    private static volatile AutoPlayService instance;
    private static volatile boolean armed;
    private static volatile String status = "自动打牌已暂停";
    private static SharedPreferences modePrefs;
    private static volatile boolean calibrating;
    static volatile long gestureDecision = -1L;
    static volatile String gestureDetail = "";
    static volatile long gestureStartedAt;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService images = Executors.newSingleThreadExecutor();
    static String observationStatus = "尚未检测";
    private final AiTiming timing = new AiTiming(new Random());
    private final AiClickRecovery recovery = new AiClickRecovery();
    private final Runnable observe = this::observeHand;
    private long lastExecuted = -1;
    private long planId = -1;
    private long blockedId = -1;
    private long blockedModelEpoch = -1;
    private String blockedReason = "";
    private long budgetAt;
    private int budgetRemaining;
    private long selectedAt;
    private long selectionWaitStarted;
    private int captureWaitLimit;
    private long notBefore, due;
    private int planFloor;
    private boolean fastPass;
    private boolean polling;
    private boolean modelSwitching;
    private long planModelEpoch = -1;
    private int[] plannedGaps, plannedHolds;
    private AiTiming.LiftWait liftWait;
    private boolean gesture, destroyed, suspended, resumePlan, urgentPlan;
    private boolean resumeCheck;
    private int resumeProbeLimit;
    private long resumeAt;
    private boolean capturing;
    private long generation;
    private long ackDeadline, lastClickAt;
    private JSONArray plan;
    private int nextStep;
    private final Runnable tick = this::poll;

    static boolean available() { return instance != null; }
    static boolean targetVisible() {
        if (instance == null) {
            BrowserSurface.clear();
            BrowserSurface.status = "请开启 ULTRA 无障碍页面识别服务";
            return false;
        }
        return instance.gameForeground();
    }
    static boolean running() { return armed; }
    static long beginModelSwitch() {
        AutoPlayService service = instance;
        if (service == null) return -1;
        service.modelSwitching = true;
        service.generation++;
        service.main.removeCallbacks(service.tick);
        return service.plan != null && (service.gesture || service.nextStep > 0
                || service.ackDeadline > 0 || service.lastExecuted == service.planId)
                ? service.planId
                : -1;
    }

    static void finishModelSwitch(boolean succeeded, long epoch) {
        AutoPlayService service = instance;
        if (service == null) return;
        if (succeeded && service.plan != null && service.planModelEpoch != epoch) service.clearPlan();
        service.modelSwitching = false;
        service.generation++;
        service.main.removeCallbacks(service.tick);
        if (armed && !service.destroyed) service.main.post(service.tick);
    }
    static String status() { return status; }

    static void restore(Context context) {
        modePrefs = context.getSharedPreferences("app", MODE_PRIVATE);
        armed = modePrefs.getBoolean("auto_mode_enabled", false)
                && modePrefs.getBoolean("auto_play", false);
        if (instance == null) {
            status = armed ? "自动已开启 · 等待无障碍服务" : "手动模式";
        }
    }

    static void pause(String reason) {
        armed = false;
        status = reason;
        if (modePrefs != null) {
            modePrefs.edit()
                    .putBoolean("auto_mode_enabled", false)
                    .apply();
        }
        AutoPlayService service = instance;
        if (service != null) {
            Runnable clear = () -> {
                service.clearPlan();
                service.suspended = false;
                service.main.removeCallbacks(service.tick);
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                clear.run();
            } else {
                service.main.post(clear);
            }
        }
    }

    private void clearPlan() {
        generation++;
        plan = null;
        planId = -1;
        gesture = false;
        ackDeadline = selectedAt = selectionWaitStarted = 0;
        planModelEpoch = -1;
        plannedGaps = plannedHolds = null;
        liftWait = null;
        planFloor = 0;
        fastPass = false;
        resumePlan = false;
        resumeCheck = false;
    }

    private void suspendPlan() {
        if (!suspended) generation++;
        suspended = true;
        selectionWaitStarted = 0;
    }

    static void waitForState(String reason) {
        if (!armed) return;
        status = "自动已开启 · " + reason;
        AutoPlayService service = instance;
        if (service != null) {
            Runnable suspend = () -> {
                service.suspendPlan();
                service.main.removeCallbacks(service.tick);
                if (!service.destroyed && armed) {
                    service.main.postDelayed(service.tick,
                            service.timing.waitPoll(service.plan != null));
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) suspend.run();
            else service.main.post(suspend);
        }
    }

    static void calibrating(boolean active) {
        calibrating = active;
        if (active) waitForState("等待完成校准");
        else if (armed && instance != null) {
            instance.main.removeCallbacks(instance.tick);
            instance.main.post(instance.tick);
        }
    }

    private void waitDecision(long id, String reason) {
        blockedId = id;
        blockedModelEpoch = planModelEpoch;
        blockedReason = reason;
        clearPlan();
        status = "自动已开启 · " + reason + "，等待新操作机会";
    }

    static String start(Context context) {
        restore(context);
        if (ClientPolicy.TENHOU.equals(ConnectionSettings.target(context))
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "天凤自动操作需要 Android 11 或以上的画面识别能力";
        }
        if (!modePrefs.getBoolean("auto_play", false)) return "先到 AI 页面允许自动打牌";
        modePrefs.edit().putBoolean("auto_mode_enabled", true).apply();
        armed = true;
        status = "自动已开启 · 正在检查状态";
        AutoPlayService service = instance;
        if (service == null) {
            status = "自动已开启 · 等待开启无障碍服务";
            AccessibilityAccess.open(context);
        } else {
            service.clearPlan();
            service.suspended = false;
            service.main.removeCallbacks(service.tick);
            service.main.post(service.tick);
        }
        return null;
    }

    @Override protected void onServiceConnected() {
        instance = this;
        restore(this);
        destroyed = false;
        int bootCount = Settings.Global.getInt(getContentResolver(),
                Settings.Global.BOOT_COUNT, -1);
        if (bootCount >= 0 && modePrefs.getInt("auto_attempt_boot", -2) == bootCount) {
            lastExecuted = modePrefs.getLong("auto_last_attempted", -1);
        }
        main.post(observe);
        if (armed) main.post(tick);
    }

    @Override public void onInterrupt() { waitForState("等待无障碍服务恢复"); }

    @Override public void onDestroy() {
        destroyed = true;
        waitForState("等待无障碍服务恢复");
        AiHandLift.clear();
        main.removeCallbacksAndMessages(null);
        if (instance == this) instance = null;
        worker.shutdown();
        images.shutdown();
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!gameForeground()) {
            AiHandLift.clear();
            waitForState("等待回到游戏");
            return;
        }
        if (armed && !polling) {
            main.removeCallbacks(tick);
            main.post(tick);
        }
    }

    private void observeHand() {
        if (destroyed) return;
        main.postDelayed(observe, timing.capturePoll());
        final boolean targetTenhou = ClientPolicy.TENHOU.equals(ConnectionSettings.target(this));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || capturing
                || !AiHandLift.wanted || AiHandLift.layout == null
                || !targetTenhou && !getSharedPreferences("app", MODE_PRIVATE)
                        .getBoolean("hud_follow_lift", false)
                || !MaxVpnService.active || !LicenseManager.state(this).active
                || !gameForeground()) {
            return;
        }
        final Point screen = AiHud.screen(this);
        if (screen.x <= screen.y) return;
        final JSONArray layout = AiHandLift.layout;
        final long id = AiHandLift.decision;
        final int count = layout.length();
        final int[] slots = new int[count];
        final boolean[] drawnFlags = new boolean[count];
        for (int index = 0; index < count; index++) {
            JSONObject slot = layout.optJSONObject(index);
            if (slot == null) return;
            slots[index] = slot.optInt("slot", -1);
            drawnFlags[index] = slot.optBoolean("drawn");
            if (slots[index] < 0 || slots[index] > 13) return;
        }
        final AiGeometry geometry = AiHud.geometry(this, screen.x, screen.y);
        capturing = true;
        final long captureStartedAt = SystemClock.uptimeMillis();
        try {
            takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(),
                    new TakeScreenshotCallback() {
                        @Override public void onFailure(int errorCode) {
                            capturing = false;
                            AiHandLift.unavailable();
                            observationStatus = "系统截图不可用：" + errorCode;
                        }

                        @Override public void onSuccess(ScreenshotResult result) {
                            if (destroyed) {
                                result.getHardwareBuffer().close();
                                capturing = false;
                                return;
                            }
                            final long renderedAt = Math.max(captureStartedAt,
                                    Math.min(SystemClock.uptimeMillis(), result.getTimestamp()));
                            images.execute(() -> {
                                Bitmap full = null, region = null, cropped = null;
                                AiLiftDetector.Result detected =
                                        new AiLiftDetector.Result(false, -1, 0f);
                                String detail;
                                try {
                                    full = Bitmap.wrapHardwareBuffer(result.getHardwareBuffer(),
                                            result.getColorSpace());
                                    if (full != null) {
                                        detail = "画面 " + full.getWidth() + "×" + full.getHeight()
                                                + "，屏幕 " + screen.x + "×" + screen.y;
                                        if (full.getWidth() == screen.x && full.getHeight() == screen.y) {
                                            if (targetTenhou) {
                                                // Only the lower third of the screen holds the hand tiles
                                                final int startY = screen.y * 2 / 3;
                                                region = full.copy(Bitmap.Config.ARGB_8888, false);
                                                final int width = screen.x;
                                                final int total = width * (screen.y - startY);
                                                final int[] pixels = new int[total];
                                                if (region != null) {
                                                    region.getPixels(pixels, 0, width, 0, startY,
                                                            width, screen.y - startY);
                                                }
                                                final TenhouTiles.Tile[] tiles = region == null ? null
                                                        : TenhouTiles.detect((px, py) -> py < startY
                                                                ? 0 : pixels[(py - startY) * width + px],
                                                        width, screen.y, slots.length);
                                                detail += "；天凤手牌 "
                                                        + (tiles == null ? 0 : tiles.length)
                                                        + "/" + slots.length;
                                                detected = new AiLiftDetector.Result(
                                                        tiles != null, -1, 0f);
                                                main.post(() -> {
                                                    if (!destroyed && gameForeground()) {
                                                        TenhouSurface.measured(id, renderedAt, tiles,
                                                                drawnFlags[count - 1]);
                                                    }
                                                });
                                            } else {
                                                final int top = Math.max(0,
                                                        (int) (geometry.handY() - geometry.scale * 0.42f));
                                                final int bottom = Math.min(screen.y,
                                                        (int) (geometry.handY() + geometry.scale * 0.70f) + 1);
                                                cropped = Bitmap.createBitmap(full, 0, top,
                                                        screen.x, bottom - top);
                                                region = cropped.copy(Bitmap.Config.ARGB_8888, false);
                                                final Bitmap lowerRegion = region;
                                                detected = lowerRegion == null ? detected : AiLiftDetector.detect(
                                                        (px, py) -> lowerRegion.getPixel(px, py - top),
                                                        screen.x, screen.y, geometry, slots, drawnFlags);
                                            }
                                        }
                                    } else {
                                        detail = "未取得画面";
                                    }
                                } catch (RuntimeException failure) {
                                    detail = "画面读取失败："
                                            + failure.getClass().getSimpleName();
                                } finally {
                                    if (region != null) region.recycle();
                                    if (cropped != null && cropped != full) cropped.recycle();
                                    if (full != null) full.recycle();
                                    result.getHardwareBuffer().close();
                                }
                                final String summary = detail;
                                final AiLiftDetector.Result finalDetection = detected;
                                main.post(() -> {
                                    capturing = false;
                                    observationStatus = summary
                                            + "；手牌边缘"
                                            + (finalDetection.valid ? "可识别"
                                            : "不确定 " + finalDetection.reason)
                                            + "；耗时 "
                                            + (SystemClock.uptimeMillis() - captureStartedAt) + "ms";
                                    if (!destroyed && gameForeground() && getSharedPreferences("app", MODE_PRIVATE)
                                            .getBoolean("hud_follow_lift", false)) {
                                        AiHandLift.measured(id, renderedAt, finalDetection);
                                    }
                                });
                            });
                        }
                    });
        } catch (RuntimeException failure) {
            capturing = false;
            AiHandLift.unavailable();
        }
    }

    private boolean gameForeground() {
        PowerManager power = getSystemService(PowerManager.class);
        if (!power.isInteractive()) {
            BrowserSurface.clear();
            return false;
        }
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        if (keyguard.isKeyguardLocked()) {
            BrowserSurface.clear();
            return false;
        }

        boolean web = ConnectionSettings.browser(this);
        String target = ConnectionSettings.target(this);
        if (web ? !BrowserPolicy.supported(target) : !ClientPolicy.supported(target)) {
            return false;
        }
        if (web) {
            for (AccessibilityWindowInfo window : getWindows()) {
                if (window.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
                    BrowserSurface.clear();
                    BrowserSurface.status = "请收起键盘后继续";
                    return false;
                }
            }
        }
        for (AccessibilityWindowInfo window : getWindows()) {
            if (window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION
                    || !window.isFocused()) {
                continue;
            }
            AccessibilityNodeInfo root = window.getRoot();
            if (root == null) return false;
            CharSequence packageName = root.getPackageName();
            boolean supported = web
                    ? target.contentEquals(packageName == null ? "" : root.getPackageName())
                    : ClientPolicy.matches(target, packageName);
            if (supported && web) {
                Point screen = AiHud.screen(this);
                supported = BrowserSurface.inspect(root, target, screen.x, screen.y);
            } else if (web) {
                BrowserSurface.clear();
            }
            if (supported && ClientPolicy.TENHOU.equals(target)) {
                TenhouSurface.inspect(root);
            } else {
                TenhouSurface.clear();
            }
            root.recycle();
            return supported;
        }
        if (web) BrowserSurface.clear();
        TenhouSurface.clear();
        return false;
    }

    private boolean ready() {
        if (!armed || destroyed) return false;
        if (calibrating) {
            waitForState("等待完成校准");
            return false;
        }
        if (!MaxVpnService.active || !LicenseManager.state(this).active
                || !getSharedPreferences("app", MODE_PRIVATE).getBoolean("ai", false)) {
            waitForState("等待连接、AI 和授权恢复");
            return false;
        }
        if (!gameForeground()) {
            waitForState(ConnectionSettings.browser(this)
                    ? BrowserSurface.status : "等待回到游戏");
            return false;
        }
        Point screen = AiHud.screen(this);
        SharedPreferences prefs = ConnectionSettings.hud(this);
        boolean targetTenhou = ClientPolicy.TENHOU.equals(ConnectionSettings.target(this));
        boolean currentMapping = targetTenhou
                || prefs.getInt("hud_calibrated_w", 0) == screen.x
                && prefs.getInt("hud_calibrated_h", 0) == screen.y
                && prefs.getInt("hud_calibrated_rotation", -1)
                == AiHud.rotation(this);
        if (screen.x <= screen.y || !currentMapping) {
            waitForState("等待横屏或重新校准");
            return false;
        }
        if (!gameForeground()) {
            waitForState("等待回到游戏");
            return false;
        }
        return true;
    }

    private void poll() {
        if (!armed || destroyed || polling || modelSwitching || !ready()) return;
        polling = true;
        final long requestGeneration = generation;
        worker.execute(() -> {
            JSONObject response;
            try {
                response = new JSONObject(Backend.get(this).callAttr("ai_status").toString());
            } catch (Exception e) {
                response = new JSONObject();
            }
            long completedAt = SystemClock.uptimeMillis();
            final JSONObject result = response;
            main.post(() -> {
                polling = false;
                if (requestGeneration != generation || !armed || destroyed) {
                    if (armed && !destroyed) schedulePoll();
                    return;
                }
                if (!ready()) return;
                // A status that waited too long in the queue is stale; fetch a new one
                if (SystemClock.uptimeMillis() - completedAt > 200L) {
                    schedulePoll();
                    return;
                }
                try {
                    long elapsed = SystemClock.uptimeMillis() - completedAt;
                    result.put("remaining_ms", Math.max(0, result.optInt("remaining_ms") - (int) elapsed));
                    result.put("age_ms", result.optInt("age_ms") + (int) elapsed);
                } catch (JSONException ignored) {
                }
                advance(result);
                if (armed) schedulePoll();
            });
        });
    }

    private void advance(JSONObject status) {
        if (modelSwitching) return;
        String phase = status.optString("phase");
        long id = status.optLong("decision_id", -1);
        long now = SystemClock.uptimeMillis();
        boolean targetTenhou = "tenhou".equals(status.optString("platform"));
        if (targetTenhou && TenhouSurface.seconds >= 0 && TenhouSurface.fresh()) {
            try {
                status.put("remaining_ms", Math.min(status.optInt("remaining_ms"),
                        Math.max(300, TenhouSurface.seconds * 1000)));
            } catch (JSONException ignored) {}
        }
        budgetAt = now;
        budgetRemaining = status.optInt("remaining_ms");
        boolean nearClockEnd = remainingNow() <= AiTiming.URGENT_MS;
        AiHandLift.watch(status, true);
        if ("syncing".equals(phase) || "error".equals(phase) || "stopped".equals(phase)
                || "waiting_game".equals(phase) || phase.isEmpty()) {
            waitForState("等待牌局同步");
            return;
        }
        if (!"recommendation".equals(phase)) {
            clearPlan();
            suspended = false;
            AutoPlayService.status = "自动已开启 · 等待操作机会";
            return;
        }
        if (id < 0) return;
        long modelEpoch = status.optLong("model_epoch", 0);
        if (id == blockedId && modelEpoch == blockedModelEpoch) {
            AutoPlayService.status = "自动已开启 · " + blockedReason + "，等待新操作机会";
            return;
        }
        boolean reconnectResume = suspended && planId == id
                || planId != id && status.optBoolean("resume_after_sync");
        suspended = false;
        if (planId != id || planModelEpoch != modelEpoch) {
            clearPlan();
            planId = id;
            planModelEpoch = modelEpoch;
            urgentPlan = false;
        }
        if (reconnectResume) {
            resumePlan = true;
            resumeAt = now;
            urgentPlan = true;
            notBefore = 0;
            resumeProbeLimit = timing.resumeProbe();
            due = now + Math.max(0, timing.firstDispatch(0, status.optInt("remaining_ms"),
                    plan == null ? 1 : Math.max(1, plan.length() - nextStep), true, false));
            resumeCheck = plan != null && nextStep < plan.length()
                    && "hand_confirm".equals(plan.optJSONObject(nextStep).optString("kind"));
            if (ackDeadline > 0) ackDeadline = Math.min(ackDeadline,
                    now + timing.resumeAck());
            AutoPlayService.status = "自动已开启 · 已恢复，继续当前操作";
        }
        boolean urgent = nearClockEnd || urgentPlan;

        if (gesture) return;
        if (ackDeadline > 0) {
            if (urgent) ackDeadline = Math.min(ackDeadline, lastClickAt + 450);
            // The last click was not acknowledged in time: retry it
            if (now > ackDeadline) {
                int failedStep = plan == null ? -1 : plan.length() - 1;
                if (!recovery.canAttempt(id, failedStep,
                        status.optInt("remaining_ms"), 1)) {
                    waitDecision(id, "本次补点未获确认");
                    return;
                }
                nextStep = failedStep;
                ackDeadline = selectedAt = selectionWaitStarted = 0;
                if (nextStep > 0 && "hand_confirm".equals(plan.optJSONObject(nextStep).optString("kind"))
                        && "hand_select".equals(plan.optJSONObject(nextStep - 1).optString("kind"))
                        && AiHandLift.fresh() && AiHandLift.selected == -1
                        && recovery.canAttempt(id, nextStep - 1, remainingNow(), 2)) {
                    nextStep--;
                }
                notBefore = due = now + (urgent ? timing.quickGap() : timing.retry());
                AutoPlayService.status = "未收到确认 · 准备补点 " + recovery.count(failedStep) + "/2";
            }
            return;
        }

        if (plan == null) {
            if (id <= lastExecuted) {
                AutoPlayService.status = "自动已开启 · 等待新操作机会";
                return;
            }
            JSONArray source = status.optJSONArray("auto_plan");
            if (source == null || source.length() == 0 || source.length() > 2) {
                AutoPlayService.status = "自动已开启 · 当前动作无法定位，等待新操作机会";
                return;
            }
            plan = new JSONArray();
            nextStep = 0;
            selectionWaitStarted = 0;
            try {
                for (int index = 0; index < source.length(); index++) {
                    JSONObject raw = source.getJSONObject(index);
                    if ("hand".equals(raw.optString("kind"))
                            && getSharedPreferences("app", MODE_PRIVATE)
                            .getBoolean("auto_double_tap", true)) {
                        plan.put(new JSONObject(raw.toString()).put("kind", "hand_select"));
                        plan.put(new JSONObject(raw.toString()).put("kind", "hand_confirm"));
                    } else {
                        plan.put(new JSONObject(raw.toString()));
                    }
                }
            } catch (JSONException invalid) {
                waitDecision(id, "本次操作信息不完整");
                return;
            }
            recovery.reset(id, plan.length());
            selectedAt = 0;
            notBefore = 0;
            JSONArray candidates = status.optJSONArray("candidates");
            JSONObject best = candidates == null ? null : candidates.optJSONObject(0);
            JSONObject action = best == null ? null : best.optJSONObject("action");
            int planningFloor = status.optInt("ui_settle_ms", 900);
            JSONObject context = status.optJSONObject("timing_context");
            AiTiming.Context decision = new AiTiming.Context();
            if (action != null) {
                decision.action = action.optString("type");
                decision.tile = action.optString("pai");
                decision.tsumogiri = action.optBoolean("tsumogiri");
            }
            if (context != null) {
                decision.postCall = context.optBoolean("post_call");
                decision.inRiichi = context.optBoolean("in_riichi");
                decision.canRiichi = context.optBoolean("can_riichi");
                decision.opponentRiichi = context.optBoolean("opponent_riichi");
                decision.firstAction = context.optBoolean("first_action");
                decision.junme = context.optInt("junme");
                decision.roundId = context.optString("round_id");
                decision.riichiCount = context.optInt("opponent_riichi_count");
                decision.fixedMs = context.optInt("fixed_ms", -1);
                decision.addMs = context.optInt("add_ms");
            }
            if (best != null) decision.best = best.optDouble("weight", Double.NaN);
            JSONObject second = candidates == null ? null : candidates.optJSONObject(1);
            if (second != null) decision.second = second.optDouble("weight", Double.NaN);
            fastPass = decision.pass();
            planFloor = timing.uiReady(planningFloor, fastPass);
            liftWait = timing.liftWait();
            plannedGaps = new int[Math.max(0, plan.length() - 1)];
            plannedHolds = new int[plan.length()];
            int plannedBudget = 0;
            for (int index = 0; index < plannedHolds.length; index++) {
                plannedHolds[index] = timing.hold();
                plannedBudget += plannedHolds[index];
            }
            for (int index = 0; index < plannedGaps.length; index++) {
                plannedGaps[index] = timing.interval(
                        "hand_confirm".equals(plan.optJSONObject(index + 1).optString("kind")),
                        getSharedPreferences("app", MODE_PRIVATE).getInt("auto_confirm_delay", 1100));
                plannedBudget += plannedGaps[index];
            }
            int configuredDelay = getSharedPreferences("app", MODE_PRIVATE)
                    .getInt("auto_delay", 1200);
            AiTiming.Decision rhythm = timing.decide(decision, configuredDelay);
            int desired = urgent
                    ? AiTiming.waitQuick(0, 0, status.optInt("remaining_ms"),
                    plan.length())
                    : AiTiming.waitTarget(rhythm, decision, planFloor,
                    status.optInt("age_ms"), status.optInt("remaining_ms"),
                    plan.length(), plannedBudget);
            if (desired < 0) {
                desired = AiTiming.waitQuick(planFloor, status.optInt("age_ms"),
                        status.optInt("remaining_ms"), plan.length());
                if (desired >= 0) {
                    urgentPlan = true;
                    urgent = true;
                }
            }
            if (desired < 0) {
                waitDecision(id, "本次操作窗口已不足");
                return;
            }
            int dispatchWait = timing.firstDispatch(desired, status.optInt("remaining_ms"),
                    plan.length(), urgent, fastPass);
            if (dispatchWait < 0) {
                waitDecision(id, "本次操作窗口已不足");
                return;
            }
            due = now + dispatchWait;
            AutoPlayService.status = urgent ? "自动已开启 · 倒计时紧迫，快速操作"
                    : fastPass ? "自动已开启 · 按钮就绪后立即跳过" : "自动已开启 · 思考中";
        }
        if (urgent && !urgentPlan) {
            urgentPlan = true;
            due = Math.min(due, Math.max(now, lastClickAt + timing.quickGap()));
            notBefore = 0;
        }
        int settleFloor = nextStep == 0 ? status.optInt("age_ms") : 0;
        int desiredWait = urgent
                ? AiTiming.waitQuick((int) Math.max(0, due - now), 0,
                status.optInt("remaining_ms"), plan.length() - nextStep)
                : AiTiming.waitBudget((int) Math.max(0, due - now) + settleFloor,
                nextStep == 0 ? planFloor : 0, settleFloor,
                status.optInt("remaining_ms"), plan.length() - nextStep);
        if (desiredWait < 0 || !urgent && now + desiredWait < notBefore) {
            desiredWait = AiTiming.waitQuick((int) Math.max(0, due - now), 0,
                    status.optInt("remaining_ms"), plan.length() - nextStep);
            if (desiredWait >= 0) {
                urgentPlan = true;
                notBefore = 0;
                urgent = true;
            }
        }
        if (desiredWait < 0) {
            waitDecision(id, "本次操作窗口已不足");
            return;
        }
        if (!urgent && now + desiredWait < notBefore) {
            waitDecision(id, "本次操作窗口已不足");
            return;
        }
        due = Math.min(due, now + desiredWait);
        if (now < due) return;

        JSONObject action = plan.optJSONObject(nextStep);
        if (action == null) {
            waitDecision(id, "本次操作信息不完整");
            return;
        }
        Point screen = AiHud.screen(this);
        AiGeometry geometry = AiHud.geometry(this, screen.x, screen.y);
        String actionKind = action.optString("kind");
        int actionSlot = action.optInt("slot", -1);
        boolean selectAction = "hand_select".equals(actionKind);
        boolean confirmAction = "hand_confirm".equals(actionKind);
        boolean observingLift = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && getSharedPreferences("app", MODE_PRIVATE)
                .getBoolean("hud_follow_lift", false);
        if (resumeCheck && confirmAction && observingLift) {
            if (remainingNow() > AiTiming.URGENT_MS
                    && (!AiHandLift.fresh() || AiHandLift.updated < resumeAt)
                    && now - resumeAt < resumeProbeLimit) {
                return;
            }
            resumeCheck = false;
            if (AiHandLift.fresh() && AiHandLift.selected == -1
                    && recovery.canAttempt(id, nextStep - 1,
                    remainingNow(), plan.length() - nextStep + 1)) {
                nextStep--;
                selectedAt = 0;
                due = now;
                return;
            }
        }
        if (selectAction && observingLift && !urgent && !AiHandLift.fresh()) {
            if (selectionWaitStarted == 0) {
                selectionWaitStarted = now;
                captureWaitLimit = timing.captureWait();
            }
            if (now - selectionWaitStarted < captureWaitLimit) {
                AutoPlayService.status = "自动打牌中 · 等待选牌画面";
                return;
            }
        }
        selectionWaitStarted = 0;
        if (selectAction && AiHandLift.fresh() && AiHandLift.selected == actionSlot) {
            nextStep++;
            selectedAt = now - 200;
            liftWait = timing.liftWait();
            notBefore = due = now + (urgent ? timing.quickGap()
                    : timing.preselectedConfirm());
            return;
        }
        if (confirmAction && observingLift && !urgent && selectedAt > 0) {
            if (!AiHandLift.fresh() || AiHandLift.updated < selectedAt + liftWait.frameAge) {
                if (now - selectedAt < liftWait.fallbackWait) {
                    AutoPlayService.status = "自动打牌中 · 等待抬牌动画";
                    return;
                }
            } else if (AiHandLift.selected == -1) {
                if (now - selectedAt < liftWait.negativeWait
                        || AiHandLift.updated < selectedAt + liftWait.settledAge
                        && now - selectedAt < liftWait.fallbackWait) {
                    AutoPlayService.status = "自动打牌中 · 等待抬牌画面更新";
                    return;
                }
                if (!recovery.canAttempt(id, nextStep - 1,
                        status.optInt("remaining_ms"), plan.length() - nextStep + 1)) {
                    waitDecision(id, "本次选牌未成功，请检查校准");
                    return;
                }
                nextStep--;
                selectedAt = 0;
                notBefore = due = now + (urgent ? timing.quickGap() : timing.retry());
                AutoPlayService.status = "选牌未成功 · 准备补点 " + recovery.count(nextStep) + "/2";
                return;
            }
        }
        if (confirmAction && AiHandLift.fresh()
                && AiHandLift.selected >= 0 && AiHandLift.selected != actionSlot) {
            waitDecision(id, "检测到选牌改变，本次不再点击");
            return;
        }
        if (!recovery.canAttempt(id, nextStep, status.optInt("remaining_ms"),
                plan.length() - nextStep)) {
            waitDecision(id, "本次点击尝试已结束");
            return;
        }
        float tapX;
        float tapY;
        boolean expandMenu = false;
        if ("tenhou_hand".equals(actionKind)) {
            TenhouTiles.Tile tile = TenhouSurface.tile(id, actionSlot);
            expandMenu = false;
            if (tile == null) {
                AutoPlayService.status = "自动已开启 · 等待确认天凤手牌位置";
                return;
            }
            tapX = tile.x;
            tapY = tile.clickY();
        } else if ("tenhou_button".equals(actionKind)) {
            Rect button = TenhouSurface.button(action);
            if (button == null) {
                button = TenhouSurface.expand(action);
                expandMenu = button != null;
            }
            if (button == null) {
                AutoPlayService.status = "自动已开启 · 等待天凤操作按钮";
                return;
            }
            tapX = button.exactCenterX();
            tapY = button.exactCenterY();
        } else if ("hand".equals(actionKind) || selectAction || confirmAction) {
            int slot = action.optInt("slot", -1);
            if (slot < 0 || slot > 13) {
                waitDecision(id, "当前手牌位置未确定");
                return;
            }
            float lift = AiHandLift.offset(id, slot);
            if (lift <= 0) lift = geometry.scale * ConnectionSettings.hud(this)
                    .getInt("hud_lift", 22) / 100f;
            tapX = geometry.handX(slot, action.optBoolean("drawn"));
            tapY = confirmAction ? geometry.confirmY(lift) : geometry.handY();
        } else {
            tapX = geometry.x(action.optDouble("x", Double.NaN));
            tapY = geometry.y(action.optDouble("y", Double.NaN));
        }
        if (!geometry.inside(tapX, tapY) || !Float.isFinite(tapX) || !Float.isFinite(tapY)) {
            waitDecision(id, "位置超出屏幕，请校准");
            return;
        }
        Path path = new Path();
        path.moveTo(tapX, tapY);
        if (selectAction) liftWait = timing.liftWait();
        int hold = urgent ? timing.quickHold()
                : recovery.count(nextStep) == 0 ? plannedHolds[nextStep] : timing.hold();
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, hold))
                .build();
        JSONArray dispatchingPlan = plan;
        final int attemptedStep = nextStep;
        recovery.attempted(attemptedStep);
        this.gesture = true;
        lastExecuted = id;
        int bootCount = Settings.Global.getInt(getContentResolver(),
                Settings.Global.BOOT_COUNT, -1);
        modePrefs.edit().putLong("auto_last_attempted", id)
                .putInt("auto_attempt_boot", bootCount).apply();
        AutoPlayService.status = recovery.count(attemptedStep) > 1 ? "自动打牌中 · 补点 "
                + (recovery.count(attemptedStep) - 1) + "/2" : "自动打牌中 · 正在操作";
        if (!gameForeground()) {
            this.gesture = false;
            waitForState("等待回到已确认的雀魂页面");
            return;
        }
        gestureDecision = id;
        gestureStartedAt = SystemClock.uptimeMillis();
        gestureDetail = actionKind + " slot=" + actionSlot + " step=" + attemptedStep
                + " x=" + Math.round(tapX) + " y=" + Math.round(tapY) + " hold=" + hold;
        final boolean expanding = expandMenu;
        GestureResultCallback callback = new GestureResultCallback() {
            @Override public void onCompleted(GestureDescription done) {
                if (plan != dispatchingPlan || !armed || destroyed) return;
                AutoPlayService.this.gesture = false;
                if (planId != id || plan == null || nextStep != attemptedStep) return;
                if (expanding) {
                    due = SystemClock.uptimeMillis() + 250;
                    return;
                }
                if (selectAction) {
                    selectedAt = SystemClock.uptimeMillis();
                    AiHandLift.predict(id, actionSlot,
                            geometry.scale * ConnectionSettings.hud(AutoPlayService.this)
                            .getInt("hud_lift", 22) / 100f);
                }
                nextStep++;
                lastClickAt = SystemClock.uptimeMillis();
                if (nextStep >= plan.length()) {
                    int ack = timing.acknowledgementWindow(remainingNow(), resumePlan);
                    if (fastPass) ack = Math.min(ack, timing.passAcknowledgement());
                    if (targetTenhou && "tenhou_hand".equals(actionKind)) ack = Math.min(ack, 550);
                    ackDeadline = lastClickAt + ack;
                } else {
                    boolean nextConfirm = "hand_confirm".equals(plan.optJSONObject(nextStep)
                            .optString("kind"));
                    due = lastClickAt + (recovery.count(attemptedStep) > 1
                            ? clickInterval(nextConfirm) : plannedInterval(nextConfirm));
                    notBefore = lastClickAt + minimumGap(nextConfirm);
                }
            }

            @Override public void onCancelled(GestureDescription cancelled) {
                if (plan == dispatchingPlan && armed && !destroyed) {
                    retryInterrupted(id, attemptedStep);
                }
            }
        };
        if (!dispatchGesture(gesture, callback, main)) {
            retryInterrupted(id, attemptedStep);
        }
    }

    private int remainingNow() {
        return Math.max(0, budgetRemaining - (int) (SystemClock.uptimeMillis() - budgetAt));
    }

    private void schedulePoll() {
        main.removeCallbacks(tick);
        main.postDelayed(tick, pollInterval());
    }

    private int pollInterval() {
        return timing.poll(remainingNow() > 0 && (fastPass || urgentPlan || remainingNow() <= AiTiming.URGENT_MS));
    }

    private int minimumGap(boolean confirm) {
        return urgentPlan || remainingNow() <= AiTiming.URGENT_MS ? 60
                : confirm ? AiTiming.MIN_CONFIRM_MS : AiTiming.MIN_BUTTON_GAP_MS;
    }

    private int plannedInterval(boolean confirm) {
        return urgentPlan || remainingNow() <= AiTiming.URGENT_MS || plannedGaps == null || nextStep <= 0
                || nextStep > plannedGaps.length
                ? clickInterval(confirm) : plannedGaps[nextStep - 1];
    }

    private int clickInterval(boolean confirm) {
        return urgentPlan || remainingNow() <= AiTiming.URGENT_MS ? timing.quickGap()
                : timing.interval(confirm, getSharedPreferences("app", MODE_PRIVATE)
                        .getInt("auto_confirm_delay", 1100));
    }

    private void retryInterrupted(long id, int step) {
        gesture = false;
        if (planId != id || plan == null || nextStep != step) return;
        if (recovery.count(step) >= AiClickRecovery.MAX_ATTEMPTS) {
            waitDecision(id, "本次点击被系统多次中断");
            return;
        }
        boolean confirm = "hand_confirm".equals(plan.optJSONObject(step).optString("kind"));
        due = SystemClock.uptimeMillis() + clickInterval(confirm);
        notBefore = SystemClock.uptimeMillis() + minimumGap(confirm);
        selectionWaitStarted = 0;
        status = "点击被中断 · 等待补点 " + recovery.count(step) + "/2";
    }
}
