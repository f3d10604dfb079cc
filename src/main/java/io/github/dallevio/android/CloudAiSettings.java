package io.github.dallevio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two cloud providers' configs ("akagi", "flyagent"), each kept as one JSON encrypted with an
 * AES-GCM key that only the Android keystore holds, so prefs never see a Key or session token.
 * Synchronized because the screens, the overlay and CloudSessions read and write from their own
 * threads.
 */
final class CloudAiSettings {
    private static final String STORE = "cloud_ai", ALIAS = "cloud_ai";

    static JSONObject readAkagi(Context c) throws Exception { return readProvider(c, "akagi"); }
    static JSONObject readFlya(Context c) throws Exception { return readProvider(c, "flyagent"); }

    /**
     * Nothing saved reads as an empty object. Ciphertext the key can't open (a lost or replaced
     * keystore key) throws, which the screens show as unreadable credentials.
     */
    static synchronized JSONObject readProvider(Context c, String provider) throws Exception {
        SharedPreferences p = prefs(c);
        String data = p.getString(provider, null), iv = p.getString(provider + "_iv", null);
        if (data == null || iv == null) return new JSONObject();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false),
                new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)),
                StandardCharsets.UTF_8));
    }

    static void save(Context c, JSONObject config) throws Exception { write(c, "akagi", config); }
    static void saveFlya(Context c, JSONObject config) throws Exception {
        write(c, "flyagent", config);
    }
    static void clear(Context c) { remove(c, "akagi"); }
    static void clearFlya(Context c) { remove(c, "flyagent"); }

    static synchronized JSONObject saveComputation(Context c, String provider, JSONObject config,
            boolean enabled, String model3, String model4) throws Exception {
        config.put("enabled", enabled).put("model3", model3).put("model4", model4);
        write(c, provider, config);
        return config;
    }

    /** The ids picked in the overlay; the rest of the stored config stays as it is. */
    static synchronized void saveModels(Context c, String provider, String model3, String model4)
            throws Exception {
        write(c, provider, readProvider(c, provider).put("model3", model3).put("model4", model4));
    }

    static synchronized JSONObject saveCatalog(Context c, String provider, JSONArray models)
            throws Exception {
        JSONObject config = readProvider(c, provider).put("models", models);
        write(c, provider, config);
        return config;
    }

    static void select(Context c, String provider) {
        c.getSharedPreferences("cloud_selection", Context.MODE_PRIVATE).edit()
                .putString("provider", provider).apply();
    }

    /**
     * What the backend receives (configure_cloud, cloud_update). 星弈 goes by its session token,
     * so its Key stays here for CloudSessions' re-login. An unreadable store is sent as not
     * configured, so a connection still starts on the local model.
     */
    static JSONObject bundle(Context c) throws Exception {
        JSONObject akagi, flya;
        try { akagi = readAkagi(c); } catch (Exception e) { akagi = new JSONObject(); }
        try { flya = readFlya(c); } catch (Exception e) { flya = new JSONObject(); }
        return new JSONObject().put("provider", selected(c))
                .put("akagi", new JSONObject().put("enabled", akagi.optBoolean("enabled"))
                        .put("base_url", akagi.optString("base_url"))
                        .put("key", akagi.optString("key"))
                        .put("model3", akagi.optString("model3"))
                        .put("model4", akagi.optString("model4")))
                .put("flyagent", new JSONObject().put("enabled", flya.optBoolean("enabled"))
                        .put("session_token", flya.optString("session_token"))
                        .put("device_id", flya.optString("device_id"))
                        .put("model3", flya.optString("model3"))
                        .put("model4", flya.optString("model4")));
    }

    /** Unset counts as 云策, as the screens read it. */
    private static String selected(Context c) {
        return c.getSharedPreferences("cloud_selection", Context.MODE_PRIVATE)
                .getString("provider", "akagi");
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * The keystore cipher picks a fresh IV each time. Committed, so a new session token survives
     * the process being killed.
     */
    private static synchronized void write(Context c, String provider, JSONObject config)
            throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        byte[] data = cipher.doFinal(config.toString().getBytes(StandardCharsets.UTF_8));
        prefs(c).edit().putString(provider, Base64.encodeToString(data, Base64.NO_WRAP))
                .putString(provider + "_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .commit();
    }

    /**
     * A removed provider can't stay selected: the selection falls back to local, as the screens
     * promise ("此机将恢复本机模型").
     */
    private static synchronized void remove(Context c, String provider) {
        prefs(c).edit().remove(provider).remove(provider + "_iv").commit();
        if (provider.equals(selected(c))) select(c, "local");
    }

    /** Reads never create a key: a missing one makes the stored ciphertext unreadable. */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey key = (SecretKey) store.getKey(ALIAS, null);
        if (key != null || !create) return key;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    private CloudAiSettings() {}
}
