package io.github.dallevio.android;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Locale;

final class FirstRunSetup {
    enum Trust { INSTALLED, NOT_INSTALLED, UNKNOWN }

    static final class CertificateInfo {
        final String name, fingerprint;
        final byte[] encoded;

        CertificateInfo(String name, String fingerprint, byte[] encoded) {
            this.name = name;
            this.fingerprint = fingerprint;
            this.encoded = encoded;
        }
    }

    private static final String[] CLIENTS = {ClientPolicy.CN, ClientPolicy.JP};
    private static final String[] BROWSERS = {"com.android.chrome", "com.microsoft.emmx", "com.android.chromium"};

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("first_run", Context.MODE_PRIVATE); }

    /**
     * Only keys never written are set, so a choice the user made ("暂不使用 AI 提示") survives.
     */
    static void defaults(Context context) {
        SharedPreferences app = ConnectionSettings.prefs(context);
        if (!app.contains("ai")) app.edit().putBoolean("ai", true).apply();
    }

    /**
     * A usable target is kept. Otherwise the first installed supported package of the current
     * mode is saved; with none installed the target is left empty.
     */
    static void selectTarget(Context context) {
        if (targetInstalled(context)) return;
        boolean browser = ConnectionSettings.browser(context);
        String found = "";
        for (String candidate : browser ? BROWSERS : CLIENTS) {
            if (installed(context, candidate)) { found = candidate; break; }
        }
        ConnectionSettings.prefs(context).edit()
                .putString(browser ? "browser_package" : "package", found).apply();
    }

    static boolean targetInstalled(Context context) {
        String target = ConnectionSettings.target(context);
        boolean supported = ConnectionSettings.browser(context)
                ? BrowserPolicy.supported(target) : ClientPolicy.supported(target);
        return supported && installed(context, target);
    }

    static String targetLabel(Context context) {
        String target = ConnectionSettings.target(context);
        switch (target) {
            case ClientPolicy.CN: return "国际中文服";
            case ClientPolicy.JP: return "日服";
            case "com.android.chrome": return "Chrome";
            case "com.microsoft.emmx": return "Edge";
            case "com.android.chromium": return "Chromium";
            default: return target;
        }
    }

    /** Whether AutoPlayService is on in the system's accessibility settings. */
    static boolean accessibility(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) return false;
        ComponentName own = new ComponentName(context, AutoPlayService.class);
        for (String item : enabled.split(":")) {
            if (own.equals(ComponentName.unflattenFromString(item))) return true;
        }
        return false;
    }

    /**
     * Preparing the backend copies its data and lets it create the CA in its data directory; the
     * file may be PEM or DER, which the X.509 factory both reads.
     */
    static CertificateInfo certificate(Context context) throws Exception {
        Backend.get(context);
        File file = new File(context.getFilesDir(), "max/ca/ca.crt");
        byte[] encoded;
        try (InputStream input = new FileInputStream(file)) {
            encoded = CertificateFactory.getInstance("X.509").generateCertificate(input).getEncoded();
        }
        StringBuilder fingerprint = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(encoded)) {
            if (fingerprint.length() > 0) fingerprint.append(':');
            fingerprint.append(String.format(Locale.ROOT, "%02X", value & 0xff));
        }
        return new CertificateInfo("ULTRA_CA.crt", fingerprint.toString(), encoded);
    }

    /**
     * The system CA store holds both system and user CAs. A store that can't be read gives
     * UNKNOWN, which lets the user confirm by hand.
     */
    static Trust trust(CertificateInfo certificate) {
        try {
            Certificate value = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate.encoded));
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null);
            return store.getCertificateAlias(value) != null ? Trust.INSTALLED : Trust.NOT_INSTALLED;
        } catch (Exception unreadable) {
            return Trust.UNKNOWN;
        }
    }

    /**
     * Saves to Download/ULTRA/. Preparation runs on every return to the screen, so an earlier
     * entry of the same name is overwritten rather than numbered copies piling up.
     */
    static void saveCertificate(Context context, CertificateInfo certificate) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw new IOException("系统版本不支持保存到下载目录");
        ContentResolver resolver = context.getContentResolver();
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String folder = Environment.DIRECTORY_DOWNLOADS + "/ULTRA/";
        Uri target = null;
        try (Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{folder, certificate.name}, null)) {
            if (cursor != null && cursor.moveToFirst()) target = ContentUris.withAppendedId(collection, cursor.getLong(0));
        }
        if (target == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, certificate.name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/x-x509-ca-cert");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            target = resolver.insert(collection, values);
        }
        if (target == null) throw new IOException("无法保存证书");
        try (OutputStream output = resolver.openOutputStream(target, "wt")) {
            if (output == null) throw new IOException("无法保存证书");
            output.write(certificate.encoded);
        }
    }

    /** The manual confirmation counts only for the certificate whose fingerprint was confirmed. */
    static boolean confirmed(Context context, CertificateInfo certificate) {
        return certificate != null
                && certificate.fingerprint.equals(prefs(context).getString("confirmed_fingerprint", ""));
    }

    private static boolean installed(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException missing) {
            return false;
        }
    }

    private FirstRunSetup() {}
}
