/*
 * Drives MainActivity through Robolectric the way a user would. Every test starts from
 * Fixtures.fresh(), may add a licence and prepare the phone with ready(), builds the screen with
 * open(), then clicks views by their text and checks texts, toasts, preferences, started intents
 * and notifications. Service starts that the screen asks for are taken from the shadow application
 * and run with run(), which builds MaxVpnService and waits for its active flag. The controller
 * kept in the service field then receives later command intents. Assertions on work done on other
 * threads go through Fixtures.waitFor or poll().
 */
package io.github.dallevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManagerImpl;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.github.dallevio.android.host.VpnDeviceShadow;

import java.io.InputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import maxbridge.Runtime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The home screen's jobs, run from MainActivity the way a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnDeviceShadow.class)
public class HomeScreenTest {
    private static final String CHROME = "com.android.chrome";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The "app" preferences the screen writes its choices to; tests read them directly to check
     * what was stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("app", 0);
    private MainActivity home;
    private View root;
    /**
     * Set by run(). command() and the stop delivery use it, so they only work after a run.
     */
    private ServiceController<MaxVpnService> service;

    @Before public void setUp() throws Exception {
        Fixtures.fresh();
        ShadowVpnService.setPrepareResult(null); // consent given before, unless a test says otherwise
    }

    @Test public void licenceCardConnectionCheckAndDeviceCode() throws Exception {
        // fresh() granted the permission; denying it here makes open() ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open();
        // Asked once the screen opens, so the renewal reminder can post.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // The licence server's address can't be resolved here: the code's own [DNS] refusal.
        String dns = LicenseManager.failureMessage(new UnknownHostException());
        Fixtures.click(root, "检查授权连接");
        Fixtures.waitFor(() -> note(dns));
        EditText card = Fixtures.field(root, "粘贴 ULTRA 卡密");
        card.setText("ULTRA-1234");
        // "ULTRA-1234" is rejected locally with the format message, without a request.
        Fixtures.click(root, "激活");
        Fixtures.waitFor(() -> note("卡密格式错误，请完整复制卡密"));
        // Well formed (pasted with a space, lower case): the request goes out.
        card.setText(" ultra-" + "0a".repeat(20));
        Fixtures.click(root, "激活");
        Fixtures.waitFor(() -> note(dns));
        // The failed request leaves the licence inactive.
        assertFalse(LicenseManager.state(app).active);

        // The screen shows the same code that deviceCode returns, and the copy button puts exactly
        // that string on the clipboard.
        String code = LicenseManager.deviceCode(app);
        assertTrue(shows("设备码：" + code));
        Fixtures.click(root, "复制设备码");
        assertEquals(code, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("设备码已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test public void renewalBannerNotificationAndAlarm() throws Exception {
        Fixtures.licence();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long now = System.currentTimeMillis() / 1000;
        // One second over a day left of a 30-day card: the early stage now, the urgent one next.
        LicenseReminders.record(app, now + 86400 + 1, now, 30 * 86400L);
        open();
        // One day and one second left (86401 s) shows as 2 days, so the remaining time is shown in
        // whole days counted up.
        assertTrue(shows("卡密将在 2 天内到期 · 点击续费"));
        assertEquals("卡密将在 2 天内到期。打开 ULTRA 查看有效期与购买入口。", notice());
        // The notification's tap target is a PendingIntent; its saved intent must open
        // MainActivity with renewal_reminder set.
        Intent opens = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(LicenseReminders.ID).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("renewal_reminder", false));

        // record() also scheduled the next stage as an alarm, whose PendingIntent must target
        // RenewalReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RenewalReceiver.class.getName(), fired.getComponent().getClassName());
        // When the alarm is due, the broadcast it sends reaches the manifest receiver, which moves the notice on.
        ShadowLooper.idleMainLooper(alarm.triggerAtTime - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS);
        // Moving the clock to the trigger time leaves the notice at the early stage; only sending
        // the alarm's PendingIntent moves it on.
        assertTrue(notice().startsWith("卡密将在 2 天内到期"));
        alarm.operation.send();
        // The receiver's work runs on the main looper, so it is idled before the notice is read.
        ShadowLooper.idleMainLooper();
        assertEquals("卡密将在 24 小时内到期。打开 ULTRA 查看有效期与购买入口。", notice());
    }

    @Test public void eachTargetIsStored() {
        open();
        // Each row gives the label to click, the expected connection_target, the preference key
        // that holds the package, and the package expected under that key.
        String[][] picks = {{"国际中文服", "client", "package", ClientPolicy.CN}, {"日服", "client", "package", ClientPolicy.JP},
            {"Chrome 浏览器", "browser", "browser_package", CHROME}, {"Edge 浏览器", "browser", "browser_package", "com.microsoft.emmx"},
            {"Chromium 浏览器", "browser", "browser_package", "com.android.chromium"}};
        for (String[] pick : picks) {
            Fixtures.click(root, pick[0]);
            assertEquals(pick[1], prefs.getString("connection_target", ""));
            assertEquals(pick[3], prefs.getString(pick[2], ""));
        }
        // The client choice survives the switch to a browser.
        assertEquals(ClientPolicy.JP, prefs.getString("package", ""));
    }

    @Test public void startNeedsLicenceThenSetup() throws Exception {
        open();
        Fixtures.click(root, "启动本地连接");
        // Without a lease the start stops at a toast, and neither a service nor an activity is
        // started.
        assertEquals("请先激活 ULTRA，再启动连接", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(home).getNextStartedActivity());

        // With a lease but setup not completed, the start opens SetupActivity for a result,
        // flagged start_when_ready.
        Fixtures.licence();
        Fixtures.click(root, "启动本地连接");
        Intent setup = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("start_when_ready", false));
        // Setup returns done: the start goes on to the service, with this start's own launch token.
        FirstRunSetup.prefs(app).edit().putBoolean("completed", true).commit();
        shadowOf(home).receiveResult(setup, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MaxVpnService.class.getName(), start.getComponent().getClassName());
        // getLongExtra falls back to 0, so a zero would mean no token was attached.
        assertTrue(start.getLongExtra(MaxVpnService.LAUNCH_TOKEN, 0) != 0);
    }

    @Test public void independentRunOpensGameOnceGuidesAndStops() throws Exception {
        Fixtures.licence();
        ready(ClientPolicy.CN);
        // Registers a launcher activity for the client package, so the screen can resolve and open
        // the game once the connection is up.
        ComponentName game = new ComponentName(ClientPolicy.CN, "Launcher");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        Intent consent = new Intent("android.net.vpn.SETUP_VPN");
        // A non-null prepare result means consent is still needed. The start opens this intent
        // first and starts no service until RESULT_OK comes back.
        ShadowVpnService.setPrepareResult(consent);
        open();
        Fixtures.click(root, "国际中文服");
        Fixtures.click(root, "启动本地连接");
        assertEquals(consent, shadowOf(home).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(home).receiveResult(consent, Activity.RESULT_OK, null);
        // The service runs the intent that the screen sent after consent, so it carries the
        // screen's pending launch token.
        run(shadowOf(app).getNextStartedService());
        assertTrue(shows("独立连接已启动 · 等待游戏消息") && shows("断开连接"));
        // The game is opened on the first report that the run is active.
        assertEquals(game, shadowOf(home).getNextStartedActivity().getComponent());
        // Another change of the same run doesn't open the game again.
        app.sendBroadcast(new Intent("io.github.dallevio.CONNECTION_CHANGED").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(home).getNextStartedActivity());

        // Traffic events change the guidance; the diagnostics carry the counters and the trace.
        assertTrue(shows("连接已启动，请打开雀魂") && button("打开雀魂"));
        // The screen only sees the new counters on its next one-second refresh, hence poll()
        // rather than a single idle.
        Runtime.traffic("handshake");
        poll(() -> shows("检测到加密握手失败") && button("设置加密处理"));
        Fixtures.click(root, "设置加密处理");
        assertEquals(SetupActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Runtime.traffic("game");
        poll(() -> shows("本次连接已处理功能消息") && button("复制线路诊断"));
        Fixtures.click(root, "复制诊断");
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text starts with the status line, then the counters as JSON, and includes the
        // trace's start_requested stage.
        assertTrue(copied, copied.startsWith("状态：独立连接已启动 · 等待游戏消息\n计数：{"));
        assertTrue(copied, copied.contains("\"handshake\":1") && copied.contains("\"game\":1")
                && copied.contains("\"stage\":\"start_requested\""));
        assertEquals("线路诊断已复制", ShadowToast.getTextOfLatestToast());

        Fixtures.click(root, "断开连接");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(MaxVpnService.STOP, stop.getAction());
        // The stop goes to the controller kept by run(), with start id 2 after the first start's
        // 1.
        service.withIntent(stop).startCommand(0, 2);
        // Stopping finishes on another thread, so the test waits for busy to clear and for the
        // disconnected text.
        Fixtures.waitFor(() -> !MaxVpnService.busy && shows("已断开"));
        assertTrue(shows("启动本地连接") && shows("尚未连接") && shows("VPN 已释放 · "));
    }

    @Test public void flclashRunSkipsConsentAndOpensBrowser() throws Exception {
        Fixtures.licence();
        ready(CHROME);
        // The mode is stored before open(), so the screen reads it when it is built.
        prefs.edit().putString("connection_mode", "flclash").commit();
        // A consent intent is set, yet the run below starts without receiving a result for it.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN"));
        open();
        Fixtures.click(root, "Chrome 浏览器");
        assertTrue(shows("连接方式：FlClash 兼容模式"));
        startAndRun();
        assertTrue(shows("FlClash 兼容服务已启动 · 直连出口"));
        // The backend's first configure_transport call got the argument list [true,false].
        assertEquals("[true,false]", Runtime.calls("configure_transport").get(0).toString());
        // The first screen opened is the game, not the VPN consent.
        Intent game = shadowOf(home).getNextStartedActivity();
        // With a browser target, the game is GAME_URL opened in the chosen browser package, not a
        // launcher activity.
        assertEquals(Uri.parse(ConnectionSettings.GAME_URL), game.getData());
        assertEquals(CHROME, game.getPackage());
    }

    @Test public void gameOpensOnlyForItsOwnLaunchToken() throws Exception {
        Fixtures.licence();
        ready(CHROME);
        prefs.edit().putString("connection_target", "browser").commit();
        open();
        Fixtures.click(root, "启动本地连接");
        // This is the start the screen asked for, carrying its pending token.
        Intent start = shadowOf(app).getNextStartedService();
        // A run some other start asked for: this screen's pending start is not it.
        run(start.putExtra(MaxVpnService.LAUNCH_TOKEN, start.getLongExtra(MaxVpnService.LAUNCH_TOKEN, 0) + 1));
        assertTrue(shows("独立连接已启动 · 等待游戏消息"));
        // The run shows as connected, but no game is opened because the token isn't the screen's.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test public void aiSwitchesScreensAndOverlayCommands() throws Exception {
        Fixtures.licence();
        ready(CHROME);
        prefs.edit().putString("connection_target", "browser").commit();
        open();
        for (String name : new String[]{"显示 AI 提示", "允许自动打牌", "二次点击出牌", "手动抬牌跟随"}) Fixtures.click(root, name);
        // The default of true in the next check means auto_double_tap must have been written as
        // false by its click.
        assertTrue(prefs.getBoolean("ai", false) && prefs.getBoolean("auto_play", false) && prefs.getBoolean("hud_follow_lift", false));
        assertFalse(prefs.getBoolean("auto_double_tap", true));
        Fixtures.click(root, "云策 · 云端模型");
        assertEquals(CloudAiActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Fixtures.click(root, "星弈 · 云端模型");
        assertEquals(FlyaAiActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Without the overlay permission the run's panel stays away until 显示 AI 面板 asks again.
        startAndRun();
        // After the toggles above, the backend's first start call gets true as its second
        // argument.
        assertEquals(true, Runtime.calls("start").get(0).get(1));
        assertFalse(overlay("校准"));
        ShadowSettings.setCanDrawOverlays(true);
        // SHOW_AI reaches the service through command(), which needs the controller that
        // startAndRun() stored.
        command("显示 AI 面板", MaxVpnService.SHOW_AI);
        assertTrue(overlay("校准"));
        // Calibration swaps the panel's controls, which are recognised by the save button's text.
        command("校准", MaxVpnService.CALIBRATE_AI);
        assertTrue(overlay("保存校准"));
    }

    @Test public void themePickedAndLicencesShown() throws Exception {
        open();
        Fixtures.click(root, "界面主题");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((View) Fixtures.find(picker.getWindow().getDecorView(), "稿纸").getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // Picking closes the dialog and applies at once: the status bar and the title take PAPER's
        // colours.
        assertFalse(picker.isShowing());
        assertEquals("paper", ThemeColors.get(app).id);
        assertEquals(ThemeColors.PAPER.bg, home.getWindow().getStatusBarColor());
        assertEquals(ThemeColors.PAPER.ink, ((TextView) Fixtures.find(root, "雀魂 ULTRA")).getCurrentTextColor());

        Fixtures.click(root, "开源许可");
        Intent intent = shadowOf(home).getNextStartedActivity();
        // LicensesActivity is built from the intent the screen started. Its visible text must hold
        // every file under assets/licenses, trimmed, and no read-failure message.
        String shown = Fixtures.texts(Fixtures.root(Robolectric.buildActivity(LicensesActivity.class, intent).setup().get()));
        assertFalse(shown.contains("读取失败"));
        for (String file : app.getAssets().list("licenses"))
            try (InputStream in = app.getAssets().open("licenses/" + file)) {
                assertTrue(file, shown.contains(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim()));
            }
    }

    private void open() {
        // setup() creates, starts and resumes a new MainActivity, replacing the one from any
        // earlier open(); root then points at its decor view.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = Fixtures.root(home);
    }

    /**
     * A substring search over all visible text, so a phrase can span several labels joined by
     * newlines.
     */
    private boolean shows(String text) { return Fixtures.texts(root).contains(text); }

    /**
     * A visible label with the same text that isn't a Button gives false.
     */
    private boolean button(String text) { return Fixtures.find(root, text) instanceof Button; }

    /** The licence card's result line, below its last button. */
    private boolean note(String text) { return shows("检查授权连接\n" + text + "\n"); }

    /** Setup done and the target installed, as the first-run setup leaves the phone. */
    private void ready(String target) {
        // Marks first-run setup done and installs a package with the target's name, so the screen
        // finds the target present.
        FirstRunSetup.prefs(app).edit().putBoolean("completed", true).commit();
        PackageInfo info = new PackageInfo();
        info.packageName = target;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Starts from the home screen and runs the service start it asked for until it is active. */
    private void startAndRun() throws Exception {
        Fixtures.click(root, "启动本地连接");
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getLongExtra(MaxVpnService.LAUNCH_TOKEN, 0) != 0);
        run(start);
    }

    private void run(Intent start) throws Exception {
        // Start id 1. The service works on real threads, so this waits for active and then idles
        // so the screen has handled the change.
        service = Robolectric.buildService(MaxVpnService.class, start).create().startCommand(0, 1);
        Fixtures.waitFor(() -> MaxVpnService.active);
        ShadowLooper.idleMainLooper();
    }

    /** The button sends the command; the service gets it as the system would deliver it. */
    private void command(String button, String action) {
        Fixtures.click(root, button);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(action, sent.getAction());
        // Delivered with start id 3, after the run's first start.
        service.withIntent(sent).startCommand(0, 3);
        ShadowLooper.idleMainLooper();
    }

    /** The home screen re-reads the backend's counters each second while connected. */
    private void poll(BooleanSupplier shown) throws Exception {
        Fixtures.waitFor(() -> {
            // Each check moves the main clock on by one second, so the screen's per-second refresh
            // runs between checks.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return shown.getAsBoolean();
        });
    }

    private boolean overlay(String text) {
        // Every view added through the window manager. The home window is skipped, so only overlay
        // windows can match.
        ShadowWindowManagerImpl windows = Shadow.extract((WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) if (view != root && Fixtures.find(view, text) != null) return true;
        return false;
    }

    private String notice() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(LicenseReminders.ID);
        // The body text of the notification posted under LicenseReminders.ID.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
