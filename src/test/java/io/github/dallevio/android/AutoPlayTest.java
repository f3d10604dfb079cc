/*
 * Drives auto-play end to end under Robolectric. The home screen turns on AI hints, connect starts
 * MaxVpnService so it adds the overlay panel, and AutoPlayService is created and connected by
 * hand. Game states are pushed through Runtime.game. The test then checks the overlay's status
 * text and the gestures the service dispatches, completing each gesture as the system would. The
 * clock moves only through advance and pass, which idle the main looper in 25 ms steps. A separate
 * test checks AiClickRecovery's retry cap.
 */
package io.github.dallevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import io.github.dallevio.android.host.VpnDeviceShadow;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import maxbridge.Runtime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Auto-play from the overlay button through AutoPlayService, as the system binds it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnDeviceShadow.class, qualifiers = "w640dp-h360dp-land-mdpi")
public class AutoPlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Destroyed after each test, so a service bound by one test does not carry into the next.
     */
    private ServiceController<AutoPlayService> bound;

    @Before public void setUp() throws Exception {
        Fixtures.fresh();
        Fixtures.licence();
    }

    @After public void unbind() {
        if (bound != null) bound.destroy();
    }

    @Test public void playsHandedPlansFromTheOverlayButton() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.click(Fixtures.root(home), "显示 AI 提示");
        connect(app);
        View overlay = overlay(app);
        bound = Robolectric.buildService(AutoPlayService.class).create();
        AutoPlayService service = bound.get();
        service.onServiceConnected();
        ShadowAccessibilityService system = shadowOf(service);

        // Not allowed on the home screen: the overlay offers no auto button.
        assertNull(Fixtures.find(overlay, "开始自动"));
        Fixtures.click(Fixtures.root(home), "允许自动打牌");
        // The button appears only after the overlay has caught up with the new permission on a
        // later tick, so the test waits for it.
        advance(() -> Fixtures.find(overlay, "开始自动") != null);
        Fixtures.click(overlay, "开始自动");
        // Decision 1 asks to discard hand slot 4, but no gesture follows while no client window is
        // focused.
        Runtime.game(discard(1, 4));
        advance(() -> Fixtures.texts(overlay).contains("自动已开启 · 等待回到游戏"));
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(ClientPolicy.CN);
        // A focused application window whose root names the client package is what moves the
        // status past waiting for the game.
        AccessibilityWindowInfo game = AccessibilityWindowInfo.obtain();
        shadowOf(game).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(game).setFocused(true);
        shadowOf(game).setRoot(root);
        system.setWindows(List.of(game));
        advance(() -> Fixtures.texts(overlay).contains("自动已开启 · 等待横屏或重新校准"));
        // There is no calibration for this screen yet, so nothing has been tapped.
        assertTrue(system.getGesturesDispatched().isEmpty());

        // Calibrated for this screen, as the overlay's save leaves it.
        ConnectionSettings.hud(app).edit().putInt("hud_calibrated_w", 640).putInt("hud_calibrated_h", 360)
                .putInt("hud_calibrated_rotation", app.getSystemService(WindowManager.class)
                        .getDefaultDisplay().getRotation()).commit();
        AiGeometry at = new AiGeometry(640, 360, 0, 0, 100, 100, 0, 0, 0);
        // A discard: select the tile, then confirm it above the lifted tile.
        tap(system, 0, at.handX(4, false), at.handY());
        // The confirm point sits 0.22 of a unit above the tile. tap completed the first gesture
        // before this one is awaited.
        tap(system, 1, at.handX(4, false), at.confirmY(at.scale * 0.22f));
        // A button action at its layout position.
        Runtime.game(state(2, new JSONObject().put("kind", "button").put("x", 12.5).put("y", 7.0), "none"));
        tap(system, 2, at.x(12.5), at.y(7.0));

        Fixtures.click(overlay, "切回手动");
        // Switching back to manual also stores auto_mode_enabled as false.
        assertFalse(app.getSharedPreferences("app", 0).getBoolean("auto_mode_enabled", true));
        Runtime.game(discard(3, 2));
        // Five seconds with the new decision 3 pass without a fourth gesture, and the start button
        // is offered again.
        pass(5_000);
        assertEquals(3, system.getGesturesDispatched().size());
        assertTrue(Fixtures.find(overlay, "开始自动") != null);
    }

    @Test public void retriesStopAtTheCap() {
        AiClickRecovery recovery = new AiClickRecovery();
        // reset, then MAX_ATTEMPTS tries of step 0 for decision 5, each one allowed.
        recovery.reset(5, 2);
        for (int i = 0; i < AiClickRecovery.MAX_ATTEMPTS; i++) {
            assertTrue(recovery.canAttempt(5, 0, 10_000, 2));
            recovery.attempted(0);
        }
        // Step 0 has used up its attempts for decision 5.
        assertFalse(recovery.canAttempt(5, 0, 10_000, 2));
        // Each step has its own count, within its own decision, while time for the taps is left.
        assertTrue(recovery.canAttempt(5, 1, 10_000, 1));
        // Refused in turn: a different decision (6), only 279 ms left, and step 2 under reset(5,
        // 2).
        assertFalse(recovery.canAttempt(6, 1, 10_000, 1));
        assertFalse(recovery.canAttempt(5, 1, 279, 1));
        assertFalse(recovery.canAttempt(5, 2, 10_000, 1));
        // Resetting to a new decision starts the counts again.
        recovery.reset(6, 2);
        assertTrue(recovery.canAttempt(6, 0, 10_000, 2));
    }

    /** Starts the connection as the home screen does, for an installed client. */
    static ServiceController<MaxVpnService> connect(Application app) throws Exception {
        PackageInfo client = new PackageInfo();
        client.packageName = ClientPolicy.CN;
        // The client must be installed on the device, and the prefs name it and turn AI on before
        // the service starts.
        shadowOf(app.getPackageManager()).installPackage(client);
        app.getSharedPreferences("app", 0).edit().putBoolean("ai", true)
                .putString("package", ClientPolicy.CN).commit();
        // Overlay permission is granted up front, so the service can add its panel.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<MaxVpnService> vpn = Robolectric.buildService(MaxVpnService.class,
                new Intent(app, MaxVpnService.class).putExtra(MaxVpnService.LAUNCH_TOKEN, 1L));
        vpn.create().startCommand(0, 1);
        Fixtures.waitFor(() -> MaxVpnService.active);
        return vpn;
    }

    /** The panel MaxVpnService added for the run. */
    static View overlay(Application app) {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // Takes the last view added, so it must be called right after connect, before any other
        // window is added.
        return windows.getViews().get(windows.getViews().size() - 1);
    }

    /** Moves the clock in small steps (the services poll on it) until the condition holds, for up to a minute of real time. */
    static void advance(BooleanSupplier done) throws InterruptedException {
        // Each round idles 25 ms on the looper clock and sleeps 5 ms of real time. This gives
        // background threads time to post their results before the condition is checked.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    /** Lets that much time pass on the clock, the services' background work included. */
    static void pass(long ms) throws InterruptedException {
        // SystemClock uptime is the clock that idleFor moves, so the loop in advance brings it to
        // end.
        long end = SystemClock.uptimeMillis() + ms;
        advance(() -> SystemClock.uptimeMillis() >= end);
    }

    private static void tap(ShadowAccessibilityService system, int index, float x, float y)
            throws InterruptedException {
        advance(() -> system.getGesturesDispatched().size() > index);
        GestureDispatch dispatch = system.getGesturesDispatched().get(index);
        RectF point = new RectF();
        // A tap is a one-stroke path whose bounds' top-left is the tapped point, compared within
        // half a pixel.
        dispatch.description().getStroke(0).getPath().computeBounds(point, true);
        assertEquals(x, point.left, 0.5f);
        assertEquals(y, point.top, 0.5f);
        // Reports the gesture as completed, as the system would; without this the service's
        // callback never runs.
        dispatch.callback().onCompleted(dispatch.description());
    }

    private static JSONObject discard(long decision, int slot) throws Exception {
        return state(decision, new JSONObject().put("kind", "hand").put("slot", slot), "dahai");
    }

    private static JSONObject state(long decision, JSONObject step, String type) throws Exception {
        // A recommendation with a single-step auto_plan, 20 s remaining and one candidate of
        // weight 0.9 on tile 5m.
        return new JSONObject().put("phase", "recommendation").put("decision_id", decision)
                .put("players", 4).put("remaining_ms", 20_000).put("auto_plan", new JSONArray().put(step))
                .put("candidates", new JSONArray().put(new JSONObject().put("weight", 0.9)
                        .put("action", new JSONObject().put("type", type).put("pai", "5m"))));
    }
}
