/*
 * Manages card-key activation and short signed leases from an HTTPS service, keeping the current
 * lease in static memory. activate stores the key as pending and refresh either retries that
 * pending key or renews the saved card. Both go through request under REQUEST_LOCK, which posts
 * JSON, checks the RSA-signed token with verify, and updates lease, message and nextRefresh. state
 * judges the lease by elapsed realtime rather than the wall clock. tick queues at most one
 * background refresh once nextRefresh has passed, and requireActive uses tick and state to throw
 * unless a lease is currently valid.
 */
package io.github.dallevio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseManager {
    /**
     * Applied separately to connecting and to reading, so one call can wait up to 20 s for each.
     */
    private static final int NETWORK_TIMEOUT_MS = 20000;
    /**
     * A single worker thread runs background refreshes one at a time.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    /**
     * tick sets this with compareAndSet and the queued task clears it in finally, so at most one
     * tick-started refresh is pending or running.
     */
    private static final AtomicBoolean refreshing = new AtomicBoolean();
    private static final Object REQUEST_LOCK = new Object();
    /**
     * Written under REQUEST_LOCK, possibly on the network thread, and read without a lock by
     * state, so it must be volatile.
     */
    private static volatile Lease lease;
    /**
     * An elapsedRealtime time in milliseconds. It starts at 0, so the first tick refreshes at
     * once.
     */
    private static volatile long nextRefresh;
    /**
     * Filled lazily by the synchronized key method and reused afterwards.
     */
    private static PublicKey publicKey;
    /**
     * Shown by state only while no lease is held. Failures and denials replace it.
     */
    private static volatile String message = "未激活，请输入卡密";
    static final String PREFS = "ultra_activation";
    static final String CARD = "card";
    static final String PRODUCT = "quehun-ultra";

    /**
     * The time fields are epoch seconds from the signed body. anchor is the elapsedRealtime in
     * milliseconds when the request was sent.
     */
    static final class Lease {
        final long serverTime;
        final long activatedAt;
        final long expiresAt;
        final long until;
        final long anchor;

        Lease(long serverTime, long expiresAt, long until, long anchor) {
            // Without an explicit activation time, the server time stands in as activatedAt.
            this(serverTime, expiresAt, until, anchor, serverTime);
        }

        Lease(long serverTime, long expiresAt, long until, long anchor, long activatedAt) {
            this.serverTime = serverTime;
            this.activatedAt = activatedAt;
            this.expiresAt = expiresAt;
            this.until = until;
            this.anchor = anchor;
        }

        /**
         * Estimates the server clock from local elapsed time. For example, serverTime 1000, anchor
         * 50000 and elapsed 110000 give 1000 + 60000 / 1000 = 1060. The max clamps readings taken
         * before anchor.
         */
        long now(long elapsed) { return serverTime + Math.max(0, elapsed - anchor) / 1000; }

        /**
         * elapsed below anchor, as after a reboot resets elapsedRealtime, is always invalid. until
         * is the short lease end and expiresAt is the key's end; both must lie ahead.
         */
        boolean valid(long elapsed) { return elapsed >= anchor && now(elapsed) < until && now(elapsed) < expiresAt; }
    }

    /**
     * Snapshot for callers. expiresAt is 0 whenever no lease backs the answer.
     */
    public static final class State {
        public final boolean active;
        public final String message;
        public final long expiresAt;

        State(boolean active, String message, long expiresAt) {
            this.active = active;
            this.message = message;
            this.expiresAt = expiresAt;
        }
    }

    private LicenseManager() {}

    /**
     * ServiceException, the timeout, TLS, DNS and connect cases are all IOException subclasses, so
     * they must be tested before the generic IOException branch, or they would get its message.
     */
    static String failureMessage(Exception e) {
        if (e instanceof ServiceException) return e.getMessage();
        if (e instanceof UnknownHostException)
            return "无法解析授权域名 [DNS]，请切换 Wi-Fi/移动网络后重试";
        if (e instanceof SocketTimeoutException)
            return "连接授权服务超时 [TIMEOUT]，请检查手机能否打开授权连接检查页面";
        if (e instanceof SSLException)
            return "HTTPS 安全连接失败 [TLS]，请检查手机日期时间和网络；不会跳过证书验证";
        if (e instanceof ConnectException)
            return "无法连接授权服务器 [CONNECT]，请切换网络后重试";
        if (e instanceof SecurityException || e instanceof GeneralSecurityException)
            return "授权签名校验失败 [SIGNATURE]，请联系发卡方";
        if (e instanceof JSONException)
            return "服务器未返回有效的授权数据 [RESPONSE]，可能被网络登录页或网关拦截";
        if (e instanceof IOException)
            return "授权连接中断 [NETWORK]，请检查网络后重试";
        return "授权校验发生异常 [CLIENT]，请联系发卡方并提供此提示";
    }

    /**
     * Joins the path to the fixed base and refuses any URL whose scheme is not https.
     */
    private static URL endpoint(String path) throws Exception {
        String base = "https://activation.example";
        if (base.isEmpty())
            throw new ServiceException("授权服务尚未配置 [CONFIG]，请联系发卡方");
        URL url = new URL(base + path);
        if (!url.getProtocol().equals("https"))
            throw new ServiceException("授权服务必须使用 HTTPS [CONFIG]");
        return url;
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reaches the caller as an ordinary non-200 code and
        // is reported as a failure.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(NETWORK_TIMEOUT_MS);
        conn.setReadTimeout(NETWORK_TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", "Quehun-ULTRA/0.7.3 (Android)");
        conn.setRequestProperty("Accept", "application/json");
        return conn;
    }

    /**
     * Sends no key or device code. Any exception becomes a message, so this never throws. It
     * succeeds only on HTTP 200 with a body of at most 16 KiB containing "ok": true.
     */
    public static String checkConnection() {
        HttpURLConnection conn = null;
        try {
            conn = open(endpoint("/health"));
            int code = conn.getResponseCode();
            if (code != 200)
                throw new ServiceException("授权连接检查失败 [HTTP " + code + "]，服务或网络网关拒绝访问");
            try (InputStream input = conn.getInputStream()) {
                JSONObject root = new JSONObject(new String(readLimited(input, 16 * 1024), StandardCharsets.UTF_8));
                if (!root.optBoolean("ok", false))
                    throw new ServiceException("授权服务暂不可用 [HEALTH]");
            }
            return "授权连接正常 [OK]，可以输入卡密激活；此检查不会消耗卡密";
        } catch (Exception e) {
            return failureMessage(e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Hashes a fixed prefix, the package name and ANDROID_ID with SHA-256 and keeps the first 16
     * bytes as 32 uppercase hex digits. The same app and ID always yield the same code. The signed
     * lease must repeat it.
     */
    public static String deviceCode(Context context) {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty())
            throw new IllegalStateException("无法获取设备码，请重启应用后重试");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    ("quehun-ultra|" + context.getPackageName() + "|" + androidId)
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder("ULTRA-");
            // Masking with 0xff stops sign extension, so byte -1 prints as "FF" rather than a
            // longer negative form.
            for (int i = 0; i < 16; i++) out.append(String.format(Locale.ROOT, "%02X", digest[i] & 0xff));
            return out.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses the DER X.509 RSA key from assets on first use. Being synchronized keeps two first
     * calls from racing on the cache.
     */
    private static synchronized PublicKey key(Context context) throws Exception {
        if (publicKey == null)
            try (InputStream input = context.getAssets().open("activation/public_key.der")) {
                publicKey = KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(readLimited(input, 4096)));
            }
        return publicKey;
    }

    /**
     * Reads to end of stream, but fails before writing any chunk that would pass the limit. With
     * limit 16384 and 16000 bytes held, a 2048-byte read throws, so the output never exceeds the
     * limit.
     */
    private static byte[] readLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (output.size() + read > limit) throw new IOException("授权响应过大");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Carries text meant for the user, which failureMessage returns unchanged.
     */
    private static final class ServiceException extends IOException {
        ServiceException(String message) { super(message); }
    }

    /**
     * The token has the form ULTRA1.payload.signature. The signature over the first two parts is
     * checked before the payload is parsed. Version, product, device and nonce must then match
     * this request, or a token from another device or call is refused.
     */
    static Lease verify(String token, String deviceCode, String nonce, PublicKey key, long anchor)
            throws Exception {
        if (token == null || token.length() > 8192)
            throw new SecurityException("授权响应无效");
        // The -1 limit keeps trailing empty parts, so "a.b." yields three parts and fails the
        // regex instead of silently becoming two.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3 || !parts[0].equals("ULTRA1")
                || !parts[1].matches("[A-Za-z0-9_-]+")
                || !parts[2].matches("[A-Za-z0-9_-]+"))
            throw new SecurityException("授权响应格式错误");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(Base64.decode(parts[2], Base64.URL_SAFE)))
            throw new SecurityException("授权签名无效");

        JSONObject body = new JSONObject(new String(Base64.decode(
                parts[1], Base64.URL_SAFE),
                StandardCharsets.UTF_8));
        if (body.getInt("v") != 1 || !PRODUCT.equals(body.getString("product"))
                || !deviceCode.equals(body.getString("device"))
                || !nonce.equals(body.getString("nonce")))
            throw new SecurityException("授权不属于此次请求或设备");

        long server = body.getLong("server_time");
        long key_expires_at = body.getLong("expires_at");
        long hard = body.getLong("lease_until");
        // For example, server 1000, lease_until 1900 and expires_at 5000 pass, since the lease is
        // 900 s, the 15-minute maximum. lease_until 1901 fails, as does any lease_until beyond
        // expires_at.
        if (server <= 0 || key_expires_at <= server || hard <= server
                || hard > key_expires_at || hard - server > 15 * 60)
            throw new SecurityException("授权有效期无效");
        // anchor is the send time, taken before the server stamped server_time. now therefore runs
        // slightly ahead of the true server clock, and the lease ends no later than granted.
        return new Lease(
                server, key_expires_at, hard, anchor, body.getLong("activated_at"));
    }

    /**
     * Works offline. A lapsed lease is kept, so the message can tell key expiry apart from a lease
     * that only needs an online renewal.
     */
    public static State state(Context context) {
        Lease current = lease;
        if (current != null) {
            long elapsed = SystemClock.elapsedRealtime();
            if (current.valid(elapsed))
                return new State(true, "已激活 · 到期 " + formatTime(current.expiresAt),
                        current.expiresAt);
            // After a reboot, now clamps to serverTime, so unless the key had already expired this
            // reports that online verification is needed.
            return new State(false, current.now(elapsed) >= current.expiresAt
                    ? "卡密已到期，请使用新的卡密续期"
                    : "需要联网校验，请检查网络后重试", current.expiresAt);
        }
        return new State(false, message, 0);
    }

    public static String formatTime(long epochSeconds) {
        // A new formatter is built on each call. The zone is fixed, so output does not depend on
        // the device's zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date(epochSeconds * 1000)) + "（北京时间）";
    }

    public static State activate(Context context, String rawKey) {
        // Null becomes empty and lowercase is accepted by uppercasing, so " ultra-ab…" matches as
        // long as 40 hex digits follow.
        String key = rawKey == null ? "" : rawKey.trim().toUpperCase(Locale.ROOT);
        if (!key.matches("ULTRA-[A-F0-9]{40}"))
            return new State(false, "卡密格式错误，请完整复制卡密", 0);
        synchronized (REQUEST_LOCK) {
            String current = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(CARD, "");
            // The key is saved as pending with a synchronous commit before any network call, so an
            // interrupted activation is retried by refresh. pending_from keeps the previously
            // saved card only when it differs from the new key.
            if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString("pending_card", key)
                    .putString("pending_from", current.equals(key) ? "" : current)
                    .commit())
                return new State(false, "无法保存待激活卡密，请重试", 0);
            return request(context, key, true);
        }
    }

    /**
     * A pending activation takes priority over renewing the saved card. With neither, the state
     * resets and the next tick waits 30 s.
     */
    public static State refresh(Context context) {
        synchronized (REQUEST_LOCK) {
            String pending = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("pending_card", "");
            if (!pending.isEmpty()) return request(context, pending, true);
            String key = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(CARD, "");
            if (key.isEmpty()) {
                lease = null;
                LicenseReminders.clear(context);
                message = "未激活，请输入卡密";
                nextRefresh = SystemClock.elapsedRealtime() + 30000;
                return state(context);
            }
            return request(context, key, false);
        }
    }

    /**
     * Callers already hold REQUEST_LOCK, and Java monitors are reentrant. Pushing nextRefresh 30 s
     * ahead first stops ticks during this call from queueing another request.
     */
    private static State request(Context context, String key, boolean activating) {
        synchronized (REQUEST_LOCK) {
        nextRefresh = SystemClock.elapsedRealtime() + 30000;
        HttpURLConnection conn = null;
        try {
            URL url = endpoint(activating ? "/v1/activate" : "/v1/refresh");
            // The random nonce must come back inside the signed body, tying the token to this
            // call.
            String nonce = UUID.randomUUID().toString();
            JSONObject payload = new JSONObject()
                    .put("product", PRODUCT)
                    .put("key", key)
                    .put("device", deviceCode(context))
                    .put("nonce", nonce);
            if (activating) {
                SharedPreferences preferences =
                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String previous = preferences.getString("pending_from", "");
                // renew_from is sent only for a distinct earlier card, so re-entering the saved
                // key is a plain activation.
                if (!previous.isEmpty() && !previous.equals(key))
                    payload.put("renew_from", previous);
            }
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Captured before connecting and later used as the lease anchor.
            long sent = SystemClock.elapsedRealtime();
            conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = conn.getOutputStream()) {
                output.write(body);
            }
            int response = conn.getResponseCode();
            if (response == 200 || response == 403) {
                JSONObject root;
                try (InputStream input = response == 200
                        ? conn.getInputStream()
                        : conn.getErrorStream()) {
                    if (input == null)
                        throw new ServiceException("授权服务没有返回数据 [HTTP " + response + "]");
                    try {
                        root = new JSONObject(new String(
                                readLimited(input, 16 * 1024), StandardCharsets.UTF_8));
                    } catch (JSONException e) {
                        throw new ServiceException(
                                "授权服务返回非 JSON 数据 [HTTP " + response + "]，可能被网络网关拦截");
                    }
                }
                // A rejected activation drops the pending values so refresh stops retrying it, but
                // the saved card and current lease stay. A rejected refresh clears the lease;
                // reminders survive only when the code is "expired".
                if (response == 403) {
                    if (activating)
                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .edit()
                                .remove("pending_card")
                                .remove("pending_from")
                                .apply();
                    String denied =
                            root.optString("message", "授权请求被拒绝 [HTTP 403]，请检查授权连接");
                    if (!activating) {
                        lease = null;
                        message = denied;
                        if (!root.optString("code").equals("expired"))
                            LicenseReminders.clear(context);
                    }
                    return new State(false, denied, 0);
                }

                Lease next = verify(root.getString("lease"), deviceCode(context),
                        nonce, key(context), sent);
                // A lease already lapsed on arrival, for example after a reboot during the call,
                // is treated as a failure.
                if (!next.valid(SystemClock.elapsedRealtime()))
                    throw new IOException("授权已到期，请重新验证");
                // The card is stored and the pending values removed in one commit, done only after
                // verification. A failed commit throws, and the lease is not set.
                if (activating && !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putString(CARD, key)
                        .remove("pending_card")
                        .remove("pending_from")
                        .commit())
                    throw new IOException("无法保存卡密，请重试");
                lease = next;
                message = "已激活";
                // Five minutes, well inside the 15-minute lease cap, leaves room for several
                // retries before the lease lapses.
                nextRefresh = SystemClock.elapsedRealtime() + 5 * 60 * 1000L;
                try {
                    // Passes expiry, the estimated current server time and the key's total
                    // duration. Its runtime errors are ignored so they cannot undo a successful
                    // renewal.
                    LicenseReminders.record(context, next.expiresAt,
                            next.now(SystemClock.elapsedRealtime()),
                            next.expiresAt - next.activatedAt);
                } catch (RuntimeException ignored) {
                }
                return state(context);
            }
            // Reached for every code other than 200 and 403, including redirects.
            throw new ServiceException("授权服务返回异常 [HTTP " + response + "]，请联系发卡方");
        } catch (Exception e) {
            // On failure the existing lease is kept; only the message and a 30 s retry change.
            message = failureMessage(e);
            nextRefresh = SystemClock.elapsedRealtime() + 30000;
            return new State(false, message, 0);
        } finally {
            if (conn != null) conn.disconnect();
        }
        }
    }

    /** Starts at most one background refresh once the next refresh time has passed. */
    public static void tick(Context context) {
        if (SystemClock.elapsedRealtime() >= nextRefresh
                && refreshing.compareAndSet(false, true)) {
            // The application context lets the queued task outlive the caller without holding it.
            Context app = context.getApplicationContext();
            NETWORK.execute(() -> {
                try {
                    refresh(app);
                } finally {
                    refreshing.set(false);
                }
            });
        }
    }

    public static void requireActive(Context context) {
        // The refresh started here runs asynchronously, so this check sees the lease as it was
        // before that refresh.
        tick(context);
        State current = state(context);
        if (!current.active)
            throw new SecurityException("请先激活雀魂 ULTRA：" + current.message);
    }
}
