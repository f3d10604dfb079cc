/*
 * Tests the home screen's update flow against a local HTTP server that serves whatever bytes the
 * test puts in body, optionally stalling halfway or ignoring Range. AppUpdates keeps its state in
 * static fields, so setUp resets them before each test. Tests wait for the busy flag to drop and
 * the phase to settle before reading the screen. A release is offered by storing its JSON as the
 * last check's result, with auto checking off. The unsigned and signed APKs and the signer
 * certificate are built once and shared.
 */
package io.github.dallevio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.View;

import com.android.apksig.ApkSigner;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Job 15: app updates from the home screen. The feed is unreachable; a local server serves the APK. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private static final String OFFLINE = "无法连接更新服务，请检查网络后重试";
    // Release 62 / 0.7.4 of this package, built once: aapt's manifest, signed by a key of the test's own.
    private static byte[] signed, unsigned, signer;
    /**
     * Each request's Range header is stored, or "null" when it is absent. The server thread
     * appends while the test thread reads, hence the copy-on-write list.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * These are volatile because the test thread sets them and the server thread reads them on
     * each request.
     */
    private volatile byte[] body;
    private volatile boolean honour = true;
    private volatile CountDownLatch gate;
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        Fixtures.fresh();
        // The private flags are cleared by reflection and the other statics reset directly, or one
        // test's download state would carry into the next.
        for (String flag : new String[] {"loaded", "busy", "cancel"}) Fixtures.set(AppUpdates.class, flag, false);
        AppUpdates.latest = null;
        AppUpdates.ready = null;
        AppUpdates.phase = "idle";
        AppUpdates.downloaded = AppUpdates.total = 0;
        app = RuntimeEnvironment.getApplication();
        if (signed == null) build();
        // Port 0 lets the system pick a free port, which release() reads back into the APK URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // The offset is the Range header with its non-digits stripped, so "bytes=1500-" gives
            // 1500. With no header, or honour off, it is 0 and the whole body goes out with 200.
            // Otherwise the reply is 206 with the remaining length.
            int from = range != null && honour ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            x.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = x.getResponseBody()) {
                // The gate is taken and cleared together, so only the first request after the test
                // sets it stalls.
                CountDownLatch wait = gate;
                gate = null;
                // With a gate, half the body goes out, the rest once the test opens it.
                int half = wait == null ? from : body.length / 2;
                out.write(body, from, half - from);
                out.flush();
                // The wait is capped at 60 seconds and an interrupt is ignored; either way the
                // rest of the body is still sent.
                if (wait != null) try { wait.await(60, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
                out.write(body, half, body.length - half);
            }
        });
        server.start();
    }

    @After
    public void tearDown() { server.stop(0); }

    @Test
    public void checkFailsOfflineAndWaitsAnHour() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // The resume ran the auto check (on by default) against the fixed feed address.
        Fixtures.waitFor(() -> !AppUpdates.busy());
        assertTrue(screen(home).contains(OFFLINE));
        SharedPreferences prefs = AppUpdates.prefs(app);
        // early and late sit 59 and 61 minutes before the recorded attempt, on either side of the
        // hour the automatic check waits.
        long last = prefs.getLong("last_attempt", 0), early = last - 59 * 60000L, late = last - 61 * 60000L;
        prefs.edit().putLong("last_attempt", early).apply();
        home.pause().resume();
        assertEquals(early, prefs.getLong("last_attempt", 0));
        prefs.edit().putLong("last_attempt", late).apply();
        // The first click turns the on-by-default switch off, so even past the hour the resume
        // skips the check. The second click turns it back on, and the next resume checks.
        Fixtures.click(Fixtures.root(home.get()), "自动检查更新");
        home.pause().resume();
        assertEquals(late, prefs.getLong("last_attempt", 0));
        Fixtures.click(Fixtures.root(home.get()), "自动检查更新");
        home.pause().resume();
        assertNotEquals(late, prefs.getLong("last_attempt", 0));
        Fixtures.waitFor(() -> !AppUpdates.busy());
        // The button checks at once, whatever the switch and the hour.
        prefs.edit().putLong("last_attempt", 0).apply();
        Fixtures.click(Fixtures.root(home.get()), "检查更新");
        // last_attempt has already changed when the click returns, before the wait for busy below.
        assertNotEquals(0, prefs.getLong("last_attempt", 0));
        Fixtures.waitFor(() -> !AppUpdates.busy());
        assertTrue(screen(home).contains(OFFLINE));
    }

    @Test
    public void downloadPausesResumesAndVerifies() throws Exception {
        signers(signer);
        body = signed;
        CountDownLatch open = new CountDownLatch(1);
        // The first download request stalls at half the body until open is counted down.
        gate = open;
        ActivityController<MainActivity> home = offer(release(62, 26, signed));
        View root = Fixtures.root(home.get());
        assertTrue(screen(home).contains("发现新版本 0.7.4"));
        Fixtures.click(root, "下载更新");
        int half = signed.length / 2;
        Fixtures.waitFor(() -> AppUpdates.downloaded == half);
        // The percentage uses integer division: a 3001-byte APK stalls at 1500 bytes and shows
        // 49%.
        assertTrue(screen(home).contains("正在下载 0.7.4\n" + half * 100 / signed.length + "% · "));
        Fixtures.click(root, "暂停下载");
        // Pause is pressed while the server is holding the connection, and only then is the rest
        // let through; the job still ends paused.
        open.countDown();
        settled("paused");
        assertTrue(screen(home).contains("下载已暂停，可继续下载"));
        Fixtures.click(root, "继续下载");
        settled("ready");
        // The first request carried no Range, and the resumed one starts at the byte where the
        // paused file ended.
        assertEquals(List.of("null", "bytes=" + half + "-"), ranges);
        assertTrue(screen(home).contains("安装包已验证，可以安装"));
        assertNotNull(Fixtures.find(root, "安装更新"));
    }

    @Test
    public void badFilesAreDeletedAndUnfitReleasesNotOffered() throws Exception {
        signers(signer);
        // Each case fails one check. A wrong digest, or a declared size one byte too large, fails
        // integrity. The unsigned APK fails signature verification, and a different installed
        // signer fails the signer match. Every time, the final file is gone afterwards.
        rejected(signed, release(62, 26, signed).put("sha256", "0".repeat(64)), "安装包完整性校验失败");
        rejected(signed, release(62, 26, signed).put("bytes", signed.length + 1), "安装包完整性校验失败");
        rejected(unsigned, release(62, 26, unsigned), "安装包签名验证失败");
        signers(new byte[] {1, 2, 3});
        rejected(signed, release(62, 26, signed), "安装包签名与已安装版本不同");
        // Version 61 is not offered as newer, and min_sdk 36 is refused as too high for this run,
        // so neither case shows a download button.
        ActivityController<MainActivity> home = offer(release(61, 26, signed));
        assertTrue(screen(home).contains("当前已是最新版本"));
        assertNull(Fixtures.find(Fixtures.root(home.get()), "下载更新"));
        home = offer(release(62, 36, signed));
        assertTrue(screen(home).contains("新版本需要更高的 Android 系统"));
        assertNull(Fixtures.find(Fixtures.root(home.get()), "下载更新"));
    }

    @Test
    public void installHandsTheVerifiedFileToTheInstaller() throws Exception {
        // A verified file is placed where downloads end and published through AppUpdates.ready, so
        // the install button shows without a download.
        File apk = new File(app.getFilesDir(), "app-updates/62.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), signed);
        AppUpdates.ready = apk;
        ActivityController<MainActivity> home = offer(release(62, 26, signed));
        Fixtures.click(Fixtures.root(home.get()), "安装更新");
        String install = "io.github.dallevio.UPDATE_INSTALL";
        // Robolectric's installer takes the committed session at once and answers the app's receiver.
        Fixtures.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> install.equals(i.getAction())));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getMySessions().size());
        // When the installer asks the user, the home screen opens its confirmation screen.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A broadcast carrying the installer's confirmation intent makes the home screen start
        // that intent.
        app.sendBroadcast(new Intent(install).setPackage(app.getPackageName()).putExtra(Intent.EXTRA_INTENT, confirm));
        ShadowLooper.idleMainLooper();
        assertEquals(confirm.getAction(), shadowOf(home.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void parseRefusesWrongSchemaAndNumbers() throws Exception {
        // Each case overrides one field of a valid release. Schema 2 is unsupported, 62.5 and the
        // string "100" are refused as numbers, and -1 and 2^31, one past Integer.MAX_VALUE, are
        // out of range.
        Object[][] cases = {{"schema", 2, "不支持此更新信息格式"}, {"version_code", 62.5, "版本信息数值不正确"},
                {"bytes", "100", "版本信息数值不正确"}, {"min_sdk", -1, "版本信息数值越界"},
                {"version_code", 1L << 31, "版本信息数值越界"}};
        for (Object[] c : cases) {
            JSONObject feed = release(62, 26, signed).put((String) c[0], c[1]);
            assertEquals(c[2], assertThrows(IOException.class, () -> AppUpdates.parse(feed)).getMessage());
        }
    }

    @Test
    public void fetchStartsOverWithoutRangeAndCapsTheSize() throws Exception {
        // A stale three-byte partial file makes fetch ask for bytes=3-.
        File dir = new File(app.getFilesDir(), "fetch");
        dir.mkdirs();
        File part = new File(dir, "62.apk.part");
        Files.write(part.toPath(), new byte[] {9, 9, 9});
        UpdateRelease release = AppUpdates.parse(release(62, 26, signed));
        // A server that ignores the range sends the whole body: the partial file is not appended to.
        body = signed;
        honour = false;
        // The cancel check always answers false and progress is ignored, so fetch runs to
        // completion on this thread.
        File file = UpdateTransfer.fetch(release, dir, UpdateTransfer::open, () -> false, (d, t) -> {});
        assertEquals(List.of("bytes=3-"), ranges);
        // The server ignored the range and sent the whole body. The result equals the APK, so the
        // stale bytes were replaced, not kept in front.
        assertArrayEquals(signed, Files.readAllBytes(file.toPath()));
        file.delete();
        // This body is one byte more than the release declares. Fetch fails, and the partial file
        // is left no larger than the declared size.
        body = Arrays.copyOf(signed, signed.length + 1);
        assertEquals("安装包大小超出版本信息", assertThrows(IOException.class,
                () -> UpdateTransfer.fetch(release, dir, UpdateTransfer::open, () -> false, (d, t) -> {})).getMessage());
        assertTrue(part.length() <= signed.length);
    }

    /** The home screen with this release stored as a successful check leaves it; no auto check. */
    private ActivityController<MainActivity> offer(JSONObject release) throws Exception {
        // commit() writes synchronously, so the new activity reads this release. With auto_check
        // off, no feed request runs against the test, and clearing loaded makes AppUpdates read
        // the stored release again.
        AppUpdates.prefs(app).edit().putString("release", release.toString()).putBoolean("auto_check", false).commit();
        Fixtures.set(AppUpdates.class, "loaded", false);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void rejected(byte[] served, JSONObject release, String message) throws Exception {
        // Serves the given bytes, starts a download, waits for the error phase, then checks that
        // no final file is kept and the message is shown.
        body = served;
        ActivityController<MainActivity> home = offer(release);
        Fixtures.click(Fixtures.root(home.get()), "下载更新");
        settled("error");
        assertFalse(new File(app.getFilesDir(), "app-updates/62.apk").exists());
        assertTrue(screen(home).contains(message));
    }

    /** The phase is set before the job lets go of busy. */
    private static void settled(String phase) throws InterruptedException {
        Fixtures.waitFor(() -> phase.equals(AppUpdates.phase) && !AppUpdates.busy());
    }

    private JSONObject release(int code, int minSdk, byte[] apk) throws Exception {
        // %064x pads the digest to 64 lowercase hex digits, so a digest with leading zero bytes
        // keeps its full length.
        return new JSONObject().put("schema", 1).put("version_code", code).put("version_name", "0.7.4")
                .put("package_name", "io.github.dallevio.android").put("min_sdk", minSdk)
                .put("apk_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update.apk")
                .put("sha256", String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk))))
                .put("bytes", apk.length).put("notes", "");
    }

    /** The installed app's signers, which Robolectric leaves unset. */
    private void signers(byte[] certificate) {
        // Sets the package's signing info in the shadow package manager, so the installed app
        // appears signed by that certificate.
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(certificate)});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = info;
    }

    /** Runs the home screen's one-second poll, then reads the screen. */
    private static String screen(ActivityController<MainActivity> home) {
        // Advancing the main looper by one second lets the poll redraw from the current update
        // state.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return Fixtures.texts(Fixtures.root(home.get()));
    }

    private static void build() throws Exception {
        // Writes a minimal manifest for this package at version 62, packs it with aapt into
        // raw.apk, then signs a copy with a fresh key.
        File dir = Files.createTempDirectory("update").toFile();
        File manifest = new File(dir, "AndroidManifest.xml"), raw = new File(dir, "raw.apk"), apk = new File(dir, "62.apk");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"io.github.dallevio.android\" android:versionCode=\"62\" android:versionName=\"0.7.4\">"
                + "<uses-sdk android:minSdkVersion=\"26\"/><application/></manifest>");
        // The build's own aapt and framework resources (pom.xml).
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", raw.getPath()).inheritIO().start().waitFor());
        // The key is a fresh 2048-bit RSA pair, and the certificate is self-signed, with issuer
        // and subject the same name, valid from the epoch.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=update test");
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(0), new Date(4102444800000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        new ApkSigner.Builder(List.of(new ApkSigner.SignerConfig.Builder("update", pair.getPrivate(),
                List.of(certificate)).build())).setInputApk(raw).setOutputApk(apk).build().sign();
        // raw.apk was never signed and serves as the unsigned case, while 62.apk is the signed
        // one.
        unsigned = Files.readAllBytes(raw.toPath());
        signed = Files.readAllBytes(apk.toPath());
        signer = certificate.getEncoded();
    }
}
