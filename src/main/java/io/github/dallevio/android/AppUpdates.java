/*
 * Fetches a JSON release description, saves it in shared preferences, and downloads and checks a
 * newer APK on one background thread. Progress is published through static volatile fields (phase,
 * message, downloaded, total, latest, ready) that callers poll. The busy flag lets only one check
 * or download run at a time, and the synchronized starters set it before queuing work. autoCheck
 * loads the saved release first and then spaces network requests using the last_attempt and
 * last_success timestamps. A download moves through downloading and verifying to ready, or ends as
 * paused or error.
 */
package io.github.dallevio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.android.apksig.ApkVerifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Checks for, downloads and verifies app updates. */
final class AppUpdates {
    static final String FEED = "https://updates.example/updates/android.json";
    /**
     * One worker thread, so queued tasks run one after another and never in parallel.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Read and written only inside the synchronized load, so it needs no volatile.
     */
    private static boolean loaded;
    private static volatile boolean busy;
    private static volatile boolean cancel;
    /**
     * latest holds the last release that passed parse; ready holds the APK that passed verify and
     * is reset to null whenever a new release is fetched or a download starts.
     */
    static volatile UpdateRelease latest;
    static volatile File ready;
    /**
     * Phases set in this class are idle, checking, available, current, error, downloading,
     * verifying, ready and paused; message is the user-facing text for the current phase.
     */
    static volatile String phase = "idle", message = "检查是否有可用的新版本";
    /**
     * Updated from the transfer's progress callback; total starts as the byte count declared by
     * the release.
     */
    static volatile long downloaded, total;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
    }

    static synchronized void load(Context c) {
        // Only the first call reads preferences; later calls return at once, even if that first
        // read failed.
        if (loaded) return;
        loaded = true;
        try {
            // With nothing saved, the empty default makes the JSONObject constructor throw, so
            // latest stays null and phase stays idle.
            latest = parse(new JSONObject(prefs(c).getString("release", "")));
            classify();
        } catch (Exception ignored) {}
    }

    static UpdateRelease parse(JSONObject o) throws Exception {
        // All eight fields are required, and schema must be exactly 1.
        if (integer(o, "schema") != 1) throw new IOException("不支持此更新信息格式");
        return new UpdateRelease(integer(o, "version_code"), string(o, "version_name"),
                string(o, "package_name"), integer(o, "min_sdk"), string(o, "apk_url"),
                string(o, "sha256"), number(o, "bytes"), string(o, "notes"));
    }

    private static String string(JSONObject o, String key) throws Exception {
        // JSONObject.get throws when the key is absent; numbers or JSON null are rejected rather
        // than converted to text.
        Object v = o.get(key);
        if (!(v instanceof String)) throw new IOException("版本信息不完整");
        return (String) v;
    }

    private static long number(JSONObject o, String key) throws Exception {
        Object v = o.get(key);
        // Only Integer or Long values pass, so a decimal such as 1.5, which parses as Double, is
        // rejected.
        if (!(v instanceof Integer || v instanceof Long)) throw new IOException("版本信息数值不正确");
        return ((Number) v).longValue();
    }

    private static int integer(JSONObject o, String key) throws Exception {
        long v = number(o, key);
        // Limits values to 0..Integer.MAX_VALUE; for example, version_code 3000000000 passes
        // number but fails here.
        if (v < 0 || v > Integer.MAX_VALUE) throw new IOException("版本信息数值越界");
        return (int) v;
    }

    private static void classify() {
        // Requires latest to be non-null; a newer but incompatible release still sets phase to
        // available, and only the message differs.
        if (latest.newerThan(BuildConfig.VERSION_CODE)) {
            phase = "available";
            message = latest.compatibleWith(Build.VERSION.SDK_INT)
                    ? "发现新版本 " + latest.name : "新版本需要更高的 Android 系统";
        } else {
            phase = "current";
            message = "当前已是最新版本";
        }
    }

    static boolean busy() { return busy; }
    /**
     * Checks only the version code; the SDK requirement is checked separately by download.
     */
    static boolean available() { return latest != null && latest.newerThan(BuildConfig.VERSION_CODE); }

    static void autoCheck(Context c) {
        load(c);
        // The auto_check setting defaults to on; no check starts while the VPN service is active
        // or busy.
        if (!prefs(c).getBoolean("auto_check", true)
                || MaxVpnService.active || MaxVpnService.busy) return;
        long now = System.currentTimeMillis();
        long last = prefs(c).getLong("last_attempt", 0);
        // Equal timestamps mean the last attempt succeeded (or neither was ever stored), so the
        // wait is 24 hours; otherwise a failed attempt is retried after 1 hour, for example a
        // failure at 10:00 allows the next automatic check at 11:00.
        long minimum = last == prefs(c).getLong("last_success", 0)
                ? 24L * 60 * 60 * 1000 : 60 * 60 * 1000;
        // If the clock has moved back so that now is before last, the check runs instead of
        // waiting.
        if (now >= last && now - last < minimum) return;
        check(c);
    }

    static synchronized void check(Context c) {
        // Returns without effect while a check or download is running.
        if (busy) return;
        busy = true;
        phase = "checking";
        message = "正在检查新版本…";
        Context app = c.getApplicationContext();
        long now = System.currentTimeMillis();
        // The attempt is recorded before any network work, so failures also count toward the
        // one-hour spacing; on success the same now is stored as last_success, which makes the two
        // timestamps equal.
        prefs(app).edit().putLong("last_attempt", now).apply();
        WORK.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = UpdateTransfer.open(new URL(FEED));
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Accept", "application/json");
                int code = conn.getResponseCode();
                // The status code goes into the message, which error() passes on because it is an
                // IOException.
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("更新服务暂不可用 [HTTP " + code + "]");
                JSONObject json;
                try (InputStream in = conn.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Caps the body at 32768 bytes, failing before a read that would exceed it
                        // is written.
                        if (out.size() + read > 32768) throw new IOException("更新信息过大");
                        out.write(buffer, 0, read);
                    }
                    json = new JSONObject(out.toString("UTF-8"));
                }
                latest = parse(json);
                // A file verified for an earlier release is no longer reported as ready.
                ready = null;
                classify();
                // The release is saved only after parse succeeds, so load later re-parses JSON
                // that passed once.
                prefs(app).edit().putString("release", json.toString())
                        .putLong("last_success", now).apply();
            } catch (Exception e) {
                // latest keeps its previous value on failure; only phase and message change.
                phase = "error";
                message = error(e, "检查更新失败，稍后可重试");
            } finally {
                if (conn != null) conn.disconnect();
                // Runs on every outcome, so a new check or download can start afterward.
                busy = false;
            }
        });
    }

    static synchronized void download(Context c) {
        // Ignores the call unless idle, a newer release is known and this device meets its SDK
        // requirement.
        if (busy || !available() || !latest.compatibleWith(Build.VERSION.SDK_INT)) return;
        // The worker uses this snapshot for both fetching and verifying.
        UpdateRelease release = latest;
        Context app = c.getApplicationContext();
        busy = true;
        // Clears any earlier pause request so it cannot stop this download.
        cancel = false;
        ready = null;
        phase = "downloading";
        message = "正在下载 " + release.name;
        downloaded = 0;
        total = release.bytes;
        WORK.execute(() -> {
            File file = null;
            try {
                // Writes under filesDir/app-updates; the transfer polls the cancel supplier and
                // reports progress through the last callback.
                file = UpdateTransfer.fetch(release, new File(app.getFilesDir(), "app-updates"),
                        UpdateTransfer::open, () -> cancel, (done, bytes) -> {
                            downloaded = done;
                            total = bytes;
                        });
                phase = "verifying";
                message = "正在验证安装包…";
                verify(app, file, release);
                // A pause that arrived after the last cancel poll still ends as paused, and the
                // file is not marked ready.
                if (cancel) throw new UpdateTransfer.Paused();
                ready = file;
                phase = "ready";
                message = "安装包已验证，可以安装";
            } catch (UpdateTransfer.Paused ignored) {
                phase = "paused";
                message = "下载已暂停，可继续下载";
            } catch (Exception e) {
                // file is still null when fetch itself threw, so there is nothing to delete in
                // that case.
                if (file != null) file.delete();
                phase = "error";
                message = error(e, "下载失败，可点击继续下载");
            } finally {
                busy = false;
            }
        });
    }

    static void pause() {
        // Has an effect only during downloading; once phase is verifying, pause is ignored.
        if ("downloading".equals(phase)) {
            cancel = true;
            message = "正在暂停下载…";
        }
    }

    /**
     * Timeouts and unknown hosts get fixed texts; an IOException or IllegalArgumentException with
     * a message shows that message, such as the ones thrown by parse; anything else, for example a
     * JSONException, gets the fallback.
     */
    private static String error(Exception e, String fallback) {
        if (e instanceof SocketTimeoutException) return "网络连接超时，请检查网络后重试";
        if (e instanceof UnknownHostException) return "无法连接更新服务，请检查网络后重试";
        return (e instanceof IOException || e instanceof IllegalArgumentException)
                && e.getMessage() != null ? e.getMessage() : fallback;
    }

    static void verify(Context c, File file, UpdateRelease release) throws Exception {
        // The size is compared before hashing, so a wrong-length file is rejected without
        // computing its hash; the hash must match release.sha256 exactly as a string.
        if (file.length() != release.bytes || !UpdateTransfer.hash(file).equals(release.sha256))
            throw new IOException("安装包完整性校验失败");
        // Setting both the minimum and maximum to the running SDK checks only the signature
        // schemes that apply to this device.
        ApkVerifier.Result sig = new ApkVerifier.Builder(file)
                .setMinCheckedPlatformVersion(Build.VERSION.SDK_INT)
                .setMaxCheckedPlatformVersion(Build.VERSION.SDK_INT)
                .build().verify();
        if (!sig.isVerified()) throw new IOException("安装包签名验证失败");
        PackageManager pm = c.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (info == null || !BuildConfig.APPLICATION_ID.equals(info.packageName))
            throw new IOException("安装包不是雀魂 ULTRA");
        // Uses the long version code on Android P and later, and the int versionCode before that.
        long actualCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        if (actualCode != release.code
                || !release.name.equals(info.versionName)
                || actualCode < BuildConfig.VERSION_CODE)
            throw new IOException("安装包版本不匹配或低于当前版本");
        // The archive's minSdk must equal the value declared in the release, besides this device
        // meeting it.
        if (info.applicationInfo == null
                || info.applicationInfo.minSdkVersion != release.minSdk
                || !release.compatibleWith(Build.VERSION.SDK_INT))
            throw new IOException("安装包不兼容当前系统");
        // P and later read signing certificates through signingInfo; older versions use the
        // signatures field.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = pm.getPackageInfo(c.getPackageName(), flags);
        Signature[] raw = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        Set<String> expected = new HashSet<>();
        Set<String> actual = new HashSet<>();
        // Both sides are compared as Base64 of the encoded certificates in sets, so order and
        // duplicates do not matter; an empty installed set is rejected so that two empty sets
        // cannot match.
        for (Signature s : raw) expected.add(Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP));
        for (X509Certificate cert : sig.getSignerCertificates())
            actual.add(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP));
        if (expected.isEmpty() || !expected.equals(actual))
            throw new IOException("安装包签名与已安装版本不同");
    }
}
