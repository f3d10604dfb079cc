/*
 * Drives first-run setup under Robolectric, from the home screen through the setup screen, and
 * checks the step rules on their own. The scenario keeps one SetupActivity controller and calls
 * pause, then resume, after each change to storage, permissions or preferences, so the screen
 * rechecks and moves to its next step. Buttons are pressed only once they are found and enabled.
 * Results are read back from two preference stores, the connection settings and the first-run
 * store, and from the intents, dialogs and streams the shadows record.
 */
package io.github.dallevio.android;

import static io.github.dallevio.android.Fixtures.click;
import static io.github.dallevio.android.Fixtures.root;
import static io.github.dallevio.android.Fixtures.texts;
import static io.github.dallevio.android.SetupChecks.Step.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * Both stores are read and written directly, so assertions see what the activities saved and a
     * test can force a step back, as the TLS switch does below.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ConnectionSettings.prefs(app), firstRun = FirstRunSetup.prefs(app);

    @Before public void before() throws Exception { Fixtures.fresh(); Fixtures.licence(); }

    /** Each step in turn as the checks move on, from the home screen's "首次设置". */
    @Test public void setupFromHome() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        SetupActivity setup = open(home).get();
        // With no client package installed, the setup screen offers only a way back, and pressing
        // it finishes with RESULT_CANCELED.
        press(setup, "返回首页选择");  // no game client installed
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());

        // Registering a package under a browser's package name in the shadow package manager makes
        // it choosable on the home screen, and setup then reports it as chosen.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(app.getPackageManager()).installPackage(chrome);
        click(root(home), "Chrome 浏览器");
        // Download/ULTRA can't be written at first (the shadow numbers the inserts).
        ByteArrayOutputStream written = new ByteArrayOutputStream(), saved = new ByteArrayOutputStream();
        // A one-element array lets the supplier lambdas see the flag flip later. While it is true,
        // every insert into downloads throws, which forces the file picker path.
        boolean[] full = {true};
        // Ids 1 to 9 cover the first nine inserted rows and all resolve to the same supplier, so
        // once the flag is false any of them writes into saved.
        for (int id = 1; id < 10; id++)
            shadowOf(app.getContentResolver()).registerOutputStreamSupplier(
                    Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + id), () -> {
                        if (full[0]) throw new IllegalStateException("storage full");
                        return saved;
                    });
        ActivityController<SetupActivity> controller = open(home);
        setup = controller.get();
        assertTrue(texts(root(setup)).contains("✓  已选择 Chrome"));
        // The user picks where to save it (201).
        press(setup, "安装加密证书");
        assertTrue(texts(root(setup)).contains("点击安装时选择证书保存位置"));
        // The document URI returned for request 201 becomes the place the certificate is saved.
        var picker = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(201, picker.requestCode);
        Uri picked = Uri.parse("content://documents/ULTRA_CA.crt");
        // The stream must be registered before the result arrives, since receiving the result is
        // what writes the certificate.
        shadowOf(app.getContentResolver()).registerOutputStream(picked, written);
        shadowOf(setup).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The expected bytes are the stored CA certificate parsed and re-encoded, so the written
        // file must be its DER form however ca.crt is stored.
        byte[] der = CertificateFactory.getInstance("X.509").generateCertificate(
                new FileInputStream(new File(app.getFilesDir(), "max/ca/ca.crt"))).getEncoded();
        assertArrayEquals(der, written.toByteArray());
        assertEquals("在系统中安装 CA 证书", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Back from the system: Download/ULTRA can be written now.
        full[0] = false;
        // After resuming, a second press inserts into downloads, writes the same DER into saved
        // and opens the security settings.
        controller.pause().resume();
        press(setup, "安装加密证书");
        assertTrue(texts(root(setup)).contains("证书位置：下载 / ULTRA / ULTRA_CA.crt"));
        assertArrayEquals(der, saved.toByteArray());
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(setup).getNextStartedActivity().getAction());
        // These are uppercase hex pairs joined by colons over the SHA-256 of the DER, so a digest
        // starting 0xAB, 0x01 reads "AB:01…". The value stays pending until it is confirmed.
        String fingerprint = HexFormat.ofDelimiter(":").withUpperCase()
                .formatHex(MessageDigest.getInstance("SHA-256").digest(der));
        assertEquals(fingerprint, firstRun.getString("pending_tls_fingerprint", ""));

        // No AndroidCAStore here: trust is unknown, so the user confirms by hand.
        press(setup, "系统已安装，但这里未识别");
        // Confirming by hand copies the pending fingerprint to confirmed_fingerprint and switches
        // TLS on.
        positive();
        assertEquals(fingerprint, firstRun.getString("confirmed_fingerprint", ""));
        assertTrue(prefs.getBoolean("tls", false));

        // Turning TLS off brings its step back on resume, and its button turns TLS on again
        // without a new certificate.
        prefs.edit().putBoolean("tls", false).apply();
        controller.pause().resume();
        press(setup, "开启并继续");
        assertTrue(prefs.getBoolean("tls", false));

        press(setup, "允许悬浮窗");
        Intent overlay = shadowOf(setup).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        press(setup, "开启网页识别");  // browser mode
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(setup).getNextStartedActivity().getAction());
        // The next resume reads this component in the enabled accessibility services as the
        // service being on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AutoPlayService.class).flattenToString());
        controller.pause().resume();
        ready(setup, "开始游戏");
        assertTrue(texts(root(setup)).contains("✓  AI 悬浮窗已授权"));

        // Once the overlay is revoked the AI step returns. Declining it stores ai as false, and
        // start becomes ready without the overlay.
        ShadowSettings.setCanDrawOverlays(false);
        controller.pause().resume();
        press(setup, "暂不使用 AI 提示");
        ready(setup, "开始游戏");
        assertTrue(texts(root(setup)).contains("—  AI 提示已关闭"));
        assertFalse(prefs.getBoolean("ai", true));

        // Starting before setup is completed asks setup to carry on by itself when ready.
        click(root(home), "启动本地连接");
        Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
        assertTrue(ask.getBooleanExtra("start_when_ready", false));
        // Built from that intent, setup finishes by itself with RESULT_OK, marks the first run
        // completed and stops offering setup.
        SetupActivity auto = Robolectric.buildActivity(SetupActivity.class, ask).setup().get();
        Fixtures.waitFor(auto::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auto).getResultCode());
        assertTrue(firstRun.getBoolean("completed", false));
        assertFalse(firstRun.getBoolean("offer", true));
    }

    /** The FlClash and independent mode buttons are refused while connected. */
    @Test public void modes() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This static flag marks a connection as active. While it is true, both mode buttons only
        // warn and store nothing.
        MaxVpnService.active = true;
        SetupActivity setup = open(home).get();
        assertTrue(texts(root(setup)).contains("请先返回首页断开当前连接，再进行设置。"));
        click(root(setup), "更多选项  ＋");
        click(root(setup), "与 FlClash 一起使用");
        assertEquals("请先断开连接，再进行首次设置", ShadowToast.getTextOfLatestToast());
        click(root(setup), "使用独立连接");
        assertFalse(prefs.contains("connection_mode"));

        // With the flag cleared, the independent mode is stored at once. The other mode first asks
        // for confirmation, then stores its value and opens CompatActivity.
        MaxVpnService.active = false;
        click(root(setup), "使用独立连接");
        assertEquals("independent", prefs.getString("connection_mode", ""));
        click(root(setup), "与 FlClash 一起使用");
        positive();
        assertEquals("flclash", prefs.getString("connection_mode", ""));
        assertEquals(CompatActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void rules() {
        // The cases show the order next() follows over its eight flags: a false first flag gives
        // PREPARE whatever follows, then the first false among flags two to four gives TARGET,
        // CERTIFICATE or TLS.
        assertEquals(PREPARE, SetupChecks.next(false, true, true, true, true, true, true, true));
        assertEquals(TARGET, SetupChecks.next(true, false, false, false, true, false, true, false));
        assertEquals(CERTIFICATE, SetupChecks.next(true, true, false, false, true, false, true, false));
        assertEquals(TLS, SetupChecks.next(true, true, true, false, true, false, true, false));
        // With the first four true, flag five true and six false gives OVERLAY, flag seven true
        // and eight false gives ACCESSIBILITY, and the remaining cases shown, all eight true
        // included, give START.
        assertEquals(OVERLAY, SetupChecks.next(true, true, true, true, true, false, true, false));
        assertEquals(ACCESSIBILITY, SetupChecks.next(true, true, true, true, false, false, true, false));
        assertEquals(START, SetupChecks.next(true, true, true, true, false, false, false, false));
        assertEquals(START, SetupChecks.next(true, true, true, true, true, true, true, true));

        // confirmed() compares the stored fingerprint with the certificate's fingerprint field, so
        // "AA:01" matches and "BB:02" does not.
        firstRun.edit().putString("confirmed_fingerprint", "AA:01").apply();
        assertTrue(FirstRunSetup.confirmed(app, new FirstRunSetup.CertificateInfo("a", "AA:01", new byte[0])));
        assertFalse(FirstRunSetup.confirmed(app, new FirstRunSetup.CertificateInfo("b", "BB:02", new byte[0])));

        // selectTarget resets a stored package that is not installed to an empty string, and
        // targetInstalled then reports false.
        prefs.edit().putString("package", ClientPolicy.CN).apply();  // chosen, but not installed
        FirstRunSetup.selectTarget(app);
        assertEquals("", prefs.getString("package", null));
        assertFalse(FirstRunSetup.targetInstalled(app));
    }

    /**
     * Clicks the home screen's setup button and builds SetupActivity from the intent that click
     * started, returning the controller after setup().
     */
    private static ActivityController<SetupActivity> open(MainActivity home) {
        click(root(home), "首次设置");
        return Robolectric.buildActivity(SetupActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Once the preparation is over and the button can be used. */
    private static void ready(Activity activity, String text) throws InterruptedException {
        // Polls until the labelled view exists and is enabled, because a button can be shown
        // disabled while preparation is still running.
        Fixtures.waitFor(() -> {
            View view = Fixtures.find(root(activity), text);
            return view != null && view.isEnabled();
        });
    }

    private static void press(Activity activity, String text) throws InterruptedException {
        ready(activity, text);
        click(root(activity), text);
    }

    private static void positive() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted to the main thread before the
        // caller asserts.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
