/*
 * Drives the akagi and flyagent account screens under Robolectric and checks what the settings
 * store and the backend end up holding. Every screen is opened from the home screen's button, and
 * the intent that button starts is what builds the screen. Each test registers canned cards, keys
 * or accounts with the maxbridge Runtime. It then types into fields found by hint, taps buttons
 * found by label and waits for the expected toast before reading any state. State is read back
 * through CloudAiSettings, the "cloud_selection" prefs and the last "cloud_update" call Runtime
 * recorded, which is the bundle the backend was last given.
 */
package io.github.dallevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import maxbridge.Runtime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 云策 / 星弈 accounts: the two screens as the home screen opens them, the model picker, the store's rules. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {
    /**
     * Application context shared by the helpers that read prefs, the clipboard and the settings
     * store.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        Fixtures.fresh();
        Fixtures.licence();
    }

    /**
     * Follows one akagi key through its whole life: a card creates it, a second card extends it
     * without replacing it, a refresh updates plan data, a backup copies it and a removal deletes
     * it.
     */
    @Test public void akagiRedeemExtendRefreshBackupRemove() throws Exception {
        // CARD-NEW carries a full account with two models, so the saved entry must list 2 models,
        // while CARD-MORE carries only a new expiry, which the extension must merge into the
        // existing entry.
        Runtime.registerCard("CARD-NEW", account("月卡", "2025-07-01", 0, 200, "3p-a", "4p-b"));
        Runtime.registerCard("CARD-MORE", new JSONObject().put("expires_at", "2025-08-01"));
        Activity screen = open(CloudAiActivity.class, "云策 · 云端模型");

        type(screen, "粘贴 云策 兑换卡密", "CARD-NEW");
        tap(screen, "兑换并保存 Key", "兑换成功，Key 已加密保存");
        JSONObject saved = CloudAiSettings.readAkagi(app);
        String key = saved.getString("key");
        assertTrue(key.startsWith("akg-"));
        assertEquals("https://cloud-ai.example", saved.getString("base_url"));
        assertEquals(2, saved.getJSONArray("models").length());

        // Once a key is saved, the card field sits under a fold and its button reads as an
        // extension rather than a first redeem, so the fold is opened before typing.
        fold(screen, "兑换云端卡密");
        type(screen, "粘贴 云策 兑换卡密", "CARD-MORE");
        tap(screen, "兑换卡密并续期", "兑换成功，Key 已加密保存");
        saved = CloudAiSettings.readAkagi(app);
        // The extension keeps the first key: only expires_at changes, here to the second card's
        // value.
        assertEquals(key, saved.getString("key"));
        assertEquals("2025-08-01", saved.getString("expires_at"));

        // Re-registers the same key with usage 7 and three models, so the refresh has new numbers
        // to show: usage_today 7 and rpd 200 appear as "7 / 200", and the saved list grows from 2
        // to 3.
        Runtime.registerAkagi(key, account("月卡", "2025-08-01", 7, 200, "3p-a", "4p-b", "3p-c"));
        fold(screen, "额度与凭据");
        tap(screen, "刷新有效期和可用模型", "有效期和模型列表已刷新");
        assertTrue(Fixtures.texts(Fixtures.root(screen)).contains("今日用量：7 / 200"));
        assertEquals(3, CloudAiSettings.readAkagi(app).getJSONArray("models").length());

        fold(screen, "额度与凭据");
        // No toast is awaited here because the button first opens a confirmation dialog; confirm
        // then presses its positive button and waits for the toast.
        tap(screen, "备份我的 API Key", null);
        confirm("Key 已复制，请妥善保管");
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals(key, clip.getItemAt(0).getText().toString());
        // Besides the text, the clip must carry the platform's sensitive-content flag in its
        // description extras.
        assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));

        tap(screen, "移除此机云端凭据", null); // the copy left the page (and its fold) as it was
        confirm("已保存并应用，无需断开连接");
        // Removal leaves an empty object (length 0) rather than an error, moves the selection back
        // to local, and pushes an update whose akagi key is the empty string.
        assertEquals(0, CloudAiSettings.readAkagi(app).length());
        assertEquals("local", selection());
        assertEquals("", lastBundle().getJSONObject("akagi").getString("key"));
    }

    /**
     * Imports an existing key, then turns the provider on, picks one model per game and saves,
     * which must close the screen and reach the backend.
     */
    @Test public void akagiImportAndSaveComputation() throws Exception {
        Runtime.registerAkagi("akg-existing", account("年卡", "2026-01-01", 1, 500, "3p-x", "4p-y"));
        Activity screen = open(CloudAiActivity.class, "云策 · 云端模型");
        fold(screen, "导入已有 Key");
        type(screen, "粘贴 API Key，不是 ULTRA 激活卡", "akg-existing");
        tap(screen, "验证并导入 Key", "Key 验证成功并已加密保存");
        assertEquals("akg-existing", CloudAiSettings.readAkagi(app).getString("key"));

        ((Switch) Fixtures.find(Fixtures.root(screen), "接入云策 · 同时保留其他模型")).setChecked(true);
        // Visible spinners come back in view-tree order: the first is the three-player choice and
        // the second the four-player choice. Position 0 in each is the automatic entry, so
        // position 1 picks the first listed model, here "3p-x" and "4p-y".
        List<Spinner> models = spinners(Fixtures.root(screen));
        models.get(0).setSelection(1);
        models.get(1).setSelection(1);
        tap(screen, "保存计算方式", "已保存并应用，无需断开连接");
        assertTrue(screen.isFinishing());
        JSONObject saved = CloudAiSettings.readAkagi(app);
        assertTrue(saved.getBoolean("enabled"));
        assertEquals("3p-x", saved.getString("model3"));
        assertEquals("4p-y", saved.getString("model4"));
        // selection() defaults to akagi when nothing is stored, so this assertion alone would also
        // pass without a write; the bundle's provider below confirms it.
        assertEquals("akagi", selection());
        // LiveSettings handed the backend the saved choice.
        JSONObject bundle = lastBundle();
        assertEquals("akagi", bundle.getString("provider"));
        JSONObject akagi = bundle.getJSONObject("akagi");
        assertTrue(akagi.getBoolean("enabled"));
        assertEquals("akg-existing", akagi.getString("key"));
        assertEquals("https://cloud-ai.example", akagi.getString("base_url"));
        assertEquals("3p-x", akagi.getString("model3"));
        assertEquals("4p-y", akagi.getString("model4"));
    }

    /**
     * Follows a flyagent key through login, a second login with the stored key, a refresh, saving
     * the computation choice, and removal from a freshly opened screen.
     */
    @Test public void flyaLoginReloginRefreshSaveRemove() throws Exception {
        // quota_remaining is given as the string "12.500" and must show as "12.5 / 100", so the
        // screen trims trailing zeros from the remaining quota.
        JSONObject account = new JSONObject().put("plan", "星弈月卡").put("expires_at", "2030-01-01T00:00:00Z")
                .put("quota_remaining", "12.500").put("quota_total", 100)
                .put("models", new JSONArray().put(model("f3", "3p")).put(model("f4", "4p")));
        Runtime.registerFlya("fly-key", account);
        Activity screen = open(FlyaAiActivity.class, "星弈 · 云端模型");
        type(screen, "粘贴 星弈 Key", "fly-key");
        tap(screen, "登录并获取可用模型", "登录成功，凭据已加密保存");
        JSONObject first = CloudAiSettings.readFlya(app);
        assertEquals("fly-key", first.getString("key"));
        assertFalse(first.getString("session_token").isEmpty());
        assertEquals(2, first.getJSONArray("models").length());
        assertTrue(Fixtures.texts(Fixtures.root(screen)).contains("剩余额度：12.5 / 100"));

        fold(screen, "登录 Key");
        tap(screen, "用已保存的 Key 重新登录", "登录成功，凭据已加密保存");
        JSONObject again = CloudAiSettings.readFlya(app);
        // Each login yields a new session token, while the device id stays the same across logins.
        assertNotEquals(first.getString("session_token"), again.getString("session_token"));
        assertEquals(first.getString("device_id"), again.getString("device_id"));

        // JSONObject.put changes and returns the same account object, so the registered account
        // now has quota 3, shown as "3 / 100".
        Runtime.registerFlya("fly-key", account.put("quota_remaining", 3));
        fold(screen, "登录 Key");
        tap(screen, "刷新有效期、额度和模型", "有效期、额度和模型已刷新");
        assertTrue(Fixtures.texts(Fixtures.root(screen)).contains("剩余额度：3 / 100"));

        ((Switch) Fixtures.find(Fixtures.root(screen), "接入星弈 · 同时保留其他模型")).setChecked(true);
        List<Spinner> models = spinners(Fixtures.root(screen));
        models.get(0).setSelection(1);
        models.get(1).setSelection(1);
        tap(screen, "保存计算方式", "已保存并应用，无需断开连接");
        assertTrue(screen.isFinishing());
        assertEquals("flyagent", selection());
        JSONObject flya = lastBundle().getJSONObject("flyagent");
        assertTrue(flya.getBoolean("enabled"));
        // The backend receives the session token from the second login, not the Key itself.
        assertEquals(again.getString("session_token"), flya.getString("session_token"));
        assertEquals(again.getString("device_id"), flya.getString("device_id"));
        assertEquals("f3", flya.getString("model3"));
        assertEquals("f4", flya.getString("model4"));

        // A new screen is opened because saving finished the previous one.
        screen = open(FlyaAiActivity.class, "星弈 · 云端模型");
        fold(screen, "凭据管理");
        tap(screen, "移除此机 星弈 凭据", null);
        confirm("已保存并应用，无需断开连接");
        assertEquals(0, CloudAiSettings.readFlya(app).length());
        assertEquals("local", selection());
        assertEquals("", lastBundle().getJSONObject("flyagent").getString("session_token"));
    }

    /**
     * The model picker built on an application context: a refresh saves the provider's list, and
     * the three-player spinner offers matching models plus the saved one.
     */
    @Test public void pickerRefreshSavesAndListsModels() throws Exception {
        // The registered list has a three-player model, a four-player model and an entry with only
        // an id and no game field.
        Runtime.registerAkagi("akg-p", account("月卡", "2025-07-01", 0, 200, "3p-new", "4p-new")
                .put("models", new JSONArray().put(model("3p-new", "3p")).put(model("4p-new", "4p"))
                        .put(new JSONObject().put("id", "any"))));
        // The saved model3 "3p-old" is not in the provider's list, so the picker has to keep it as
        // an extra row.
        CloudAiSettings.save(app, new JSONObject().put("base_url", "https://cloud-ai.example")
                .put("key", "akg-p").put("model3", "3p-old"));
        // As the overlay opens it: from the service's (non-activity) context.
        new AiModelPicker(app, "akagi", 3, (model3, model4) -> {});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View refresh = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("刷新列表", ((android.widget.Button) refresh).getText().toString());
        // The refresh button is enabled only when no load is running, so waiting before and after
        // the click brackets the initial load and the refresh.
        Fixtures.waitFor(refresh::isEnabled);
        refresh.performClick();
        Fixtures.waitFor(refresh::isEnabled);
        // All three models are saved, including the one with no game field.
        assertEquals(3, CloudAiSettings.readAkagi(app).getJSONArray("models").length());
        Spinner three = spinners(dialog.getWindow().getDecorView()).get(0);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < three.getAdapter().getCount(); i++) rows.add(three.getAdapter().getItem(i));
        // Expected order: the automatic entry, then "3p-new" (game "3p"), then "any" (no game, so
        // not excluded), then the saved model that is no longer listed, marked as saved. "4p-new"
        // is left out of the three-player list.
        assertEquals(List.of("自动选择 · 服务商默认", "3p-new", "any", "3p-old · 已保存"), rows);
    }

    /**
     * Every empty, unknown or non-HTTPS input must end in its own toast, and neither store may
     * gain an entry.
     */
    @Test public void refusalsAndBadInputSaveNothing() throws Exception {
        Activity screen = open(CloudAiActivity.class, "云策 · 云端模型");
        tap(screen, "兑换并保存 Key", "请填写云端卡密");
        fold(screen, "导入已有 Key");
        tap(screen, "验证并导入 Key", "请填写 API Key");
        type(screen, "粘贴 API Key，不是 ULTRA 激活卡", "akg-unknown");
        tap(screen, "验证并导入 Key", "云策 Key 无效或已停用，请检查后重试");
        type(screen, "粘贴 云策 兑换卡密", "CARD-UNKNOWN");
        tap(screen, "兑换并保存 Key", "卡密无效或已被使用");
        fold(screen, "服务地址");
        // With the address switched to http, the redeem is refused locally before any provider
        // call, which is why cloud_manage is called only twice in this test.
        type(screen, "HTTPS 地址", "http://cloud-ai.example");
        type(screen, "粘贴 云策 兑换卡密", "CARD-UNKNOWN");
        tap(screen, "兑换并保存 Key", "服务地址必须使用 HTTPS");

        screen = open(FlyaAiActivity.class, "星弈 · 云端模型");
        tap(screen, "登录并获取可用模型", "请填写 星弈 Key");
        type(screen, "粘贴 星弈 Key", "fly-unknown");
        tap(screen, "登录并获取可用模型", "星弈 Key 无效或已过期");

        assertEquals(0, CloudAiSettings.readAkagi(app).length());
        assertEquals(0, CloudAiSettings.readFlya(app).length());
        // The non-HTTPS address never reached the provider: one refused status, one refused card.
        assertEquals(2, Runtime.calls("cloud_manage").size());
    }

    /**
     * Saved secrets must not appear in any prefs file, the bundle must still carry what the
     * backend needs, and a store whose key is gone must read as the screens expect.
     */
    @Test public void storeKeepsSecretsOutOfPrefsAndUnreadableStoreReadsAsScreensExpect() throws Exception {
        // A snapshot taken before saving, so the later check can show that something was written
        // (after differs) while none of the three secret values appear in it.
        String before = prefsText();
        CloudAiSettings.save(app, new JSONObject().put("base_url", "https://cloud-ai.example")
                .put("key", "akg-secret-1").put("enabled", true).put("model4", "4p-y"));
        CloudAiSettings.saveFlya(app, new JSONObject().put("key", "fly-secret-2")
                .put("session_token", "tok-secret-3").put("device_id", "dev-1").put("enabled", true)
                .put("model3", "f3"));
        String after = prefsText();
        assertNotEquals(before, after);
        for (String secret : new String[]{"akg-secret-1", "fly-secret-2", "tok-secret-3"}) {
            assertFalse(secret, after.contains(secret));
        }

        // The backend gets each provider's address/key or session/device and models; 星弈's Key stays here.
        JSONObject bundle = CloudAiSettings.bundle(app);
        assertEquals("akagi", bundle.getString("provider"));
        JSONObject akagi = bundle.getJSONObject("akagi"), flya = bundle.getJSONObject("flyagent");
        assertEquals("akg-secret-1", akagi.getString("key"));
        assertEquals("https://cloud-ai.example", akagi.getString("base_url"));
        assertEquals("4p-y", akagi.getString("model4"));
        assertTrue(akagi.getBoolean("enabled") && flya.getBoolean("enabled"));
        assertEquals("tok-secret-3", flya.getString("session_token"));
        assertEquals("dev-1", flya.getString("device_id"));
        assertEquals("f3", flya.getString("model3"));
        // The flyagent bundle carries the session token and device id but never the Key.
        assertFalse(flya.toString().contains("fly-secret-2"));

        // The keystore loses its key: the saved ciphertext can't be opened any more.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with a null parameter before its aliases can be listed.
        store.load(null);
        // Collections.list copies the aliases before any entry is deleted, so the deletion does
        // not disturb the iteration.
        for (String alias : Collections.list(store.aliases())) store.deleteEntry(alias);
        // Once the key is gone, both reads throw, while bundle() still answers with an empty akagi
        // key instead of throwing.
        assertThrows(Exception.class, () -> CloudAiSettings.readAkagi(app));
        assertThrows(Exception.class, () -> CloudAiSettings.readFlya(app));
        assertEquals("", CloudAiSettings.bundle(app).getJSONObject("akagi").getString("key"));
        // Clears earlier toasts so that until() can only be satisfied by the toast of the screen
        // opened next.
        ShadowToast.reset();
        open(CloudAiActivity.class, "云策 · 云端模型");
        until("云端凭据无法读取，请重新导入 Key");
        open(FlyaAiActivity.class, "星弈 · 云端模型");
        until("云端凭据无法读取，请重新登录");
    }

    /**
     * Clearing a provider resets the selection to local only when that provider is the selected
     * one.
     */
    @Test public void removalFallsBackToLocalOnlyForTheSelectedProvider() throws Exception {
        CloudAiSettings.save(app, new JSONObject().put("key", "a"));
        CloudAiSettings.saveFlya(app, new JSONObject().put("session_token", "t"));
        CloudAiSettings.select(app, "flyagent");
        // akagi is cleared while flyagent is selected, so the selection stays flyagent; clearing
        // flyagent afterwards drops it to local.
        CloudAiSettings.clear(app);
        assertEquals("flyagent", selection());
        CloudAiSettings.clearFlya(app);
        assertEquals("local", selection());

        CloudAiSettings.saveFlya(app, new JSONObject().put("session_token", "t"));
        CloudAiSettings.select(app, "akagi");
        CloudAiSettings.clearFlya(app);
        assertEquals("akagi", selection());
    }

    // ---- helpers ----

    /** The home screen's button opens the screen; the started intent builds it. */
    private static Activity open(Class<? extends Activity> screen, String button) {
        // A new home screen is built for every call, so each screen opens through the same path a
        // user takes.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.click(Fixtures.root(home), button);
        android.content.Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the captured intent, so any extras the home screen put on it
        // reach the screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens a fold by its title (the click sits on the title's row). */
    private static void fold(Activity screen, String title) {
        ((View) Fixtures.find(Fixtures.root(screen), title).getParent().getParent()).performClick();
    }

    /**
     * Fixtures.field returns null when no field has this hint, so the assertion names the missing
     * hint instead of failing later with a null pointer.
     */
    private static void type(Activity screen, String hint, String value) {
        EditText field = Fixtures.field(Fixtures.root(screen), hint);
        assertTrue("no field " + hint, field != null);
        field.setText(value);
    }


    /**
     * Walks the view tree depth-first and collects only visible spinners. The walk stops at an
     * invisible group, so spinners inside a hidden fold are skipped even when they are visible
     * themselves.
     */
    private static List<Spinner> spinners(View view) {
        List<Spinner> out = new ArrayList<>();
        if (view instanceof Spinner spinner && view.getVisibility() == View.VISIBLE) out.add(spinner);
        if (view instanceof ViewGroup group && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(spinners(group.getChildAt(i)));
        return out;
    }

    /**
     * The toast is reset before the click so that an identical earlier toast cannot satisfy the
     * wait; a null toast skips the wait.
     */
    private static void tap(Activity screen, String button, String toast) throws InterruptedException {
        ShadowToast.reset();
        Fixtures.click(Fixtures.root(screen), button);
        if (toast != null) until(toast);
    }

    /**
     * Presses the positive button of the newest dialog and waits for the toast that follows.
     */
    private static void confirm(String toast) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(toast);
    }

    /**
     * Polls through Fixtures.waitFor until the latest toast is exactly this text.
     */
    private static void until(String toast) throws InterruptedException {
        Fixtures.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Reads the stored provider, treating an empty prefs file as akagi.
     */
    private String selection() {
        return app.getSharedPreferences("cloud_selection", Context.MODE_PRIVATE).getString("provider", "akagi");
    }

    /**
     * Each cloud_update call records the bundle as a JSON string in its first argument; the newest
     * call is the state the backend holds now. With no recorded call, get(-1) throws.
     */
    private static JSONObject lastBundle() throws Exception {
        List<JSONArray> updates = Runtime.calls("cloud_update");
        return new JSONObject(updates.get(updates.size() - 1).getString(0));
    }

    /** Every prefs file the app has, read back through the platform. */
    private String prefsText() {
        StringBuilder out = new StringBuilder();
        String[] files = new File(app.getDataDir(), "shared_prefs").list();
        if (files != null) for (String file : files) if (file.endsWith(".xml")) {
            String name = file.substring(0, file.length() - 4);
            out.append(name).append(app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll());
        }
        return out.toString();
    }

    /**
     * Builds a canned account whose models take their game from the first two characters of the
     * id, so "3p-a" gets game "3p".
     */
    private static JSONObject account(String plan, String expires, int usage, int rpd, String... models)
            throws Exception {
        JSONArray list = new JSONArray();
        for (String id : models) list.put(model(id, id.substring(0, 2)));
        return new JSONObject().put("plan", plan).put("expires_at", expires).put("usage_today", usage)
                .put("rpd", rpd).put("models", list);
    }

    /**
     * A model entry whose display name equals its id.
     */
    private static JSONObject model(String id, String game) throws Exception {
        return new JSONObject().put("id", id).put("name", id).put("game", game);
    }
}
