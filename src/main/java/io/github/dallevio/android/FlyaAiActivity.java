/*
 * Builds a settings screen for signing in to a cloud AI provider with a user Key, showing the
 * session's plan, expiry and quota, picking three- and four-player models, and switching that
 * provider on or off. The screen is rebuilt from the JSON config by render on create, on resume
 * when idle, and after each background operation. Each rebuild makes new views and refills the id
 * lists that the spinners index into. Login and refresh run on a single-thread worker: they set
 * busy and disable the inputs, then call done, which clears busy on the UI thread and renders
 * again. Backend calls go through call, which turns a response without ok into a UserError whose
 * message is shown as-is.
 */
package io.github.dallevio.android;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FlyaAiActivity extends ThemeActivity {
    private TextView status;
    private EditText input;
    private LinearLayout form;
    private LinearLayout content;
    private Switch enabled;
    /**
     * The spinners are rebuilt on each render. Their selected positions index into ids3 and ids4.
     */
    private Spinner model3, model4;
    private JSONObject config;
    /**
     * The single worker thread runs login and refresh one after another, so two backend sequences
     * from this screen never overlap. It is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Position 0 of each list is always the empty id, which stands for the provider default. A
     * spinner position can therefore be used directly as an index into the list.
     */
    private final List<String> ids3 = new ArrayList<>(), ids4 = new ArrayList<>();
    /**
     * Set on the UI thread by startBusy and cleared on the UI thread by done. While it is true,
     * button clicks are ignored, onResume skips reloading and back is refused.
     */
    private boolean busy;

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        // FLAG_SECURE keeps the Key field and session details out of screenshots and the recents
        // thumbnail.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // On API 33 and later, back gestures go through the dispatcher. Older versions reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        // If the read fails, config is left empty, so the screen renders as signed out.
        try { config = CloudAiSettings.readFlya(this); }
        catch (Exception e) { config = new JSONObject(); notice("云端凭据无法读取，请重新登录"); }
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloading is skipped while busy, so stored state cannot replace config while the worker
        // is using it. Read errors keep the current config.
        if (!busy) try { config = CloudAiSettings.readFlya(this); render(); }
        catch (Exception ignored) {}
    }

    private void render() {
        form = UiKit.page(this, "星弈 · 云端模型");
        content = UiKit.card(form);
        text("使用你自己的 星弈 Key。它与 ULTRA 激活卡、云策 Key 分开管理，额度由 "
                + "星弈 服务商提供。", 14, false);
        status = new TextView(this); status.setTextSize(15); status.setPadding(0, dp(8), 0, dp(12));
        content.addView(status);
        // Signed-in state depends only on a non-empty session_token. A stored Key alone does not
        // count.
        boolean loggedIn = !config.optString("session_token").isEmpty();
        status.setText(UiNames.display(loggedIn ? "登录凭据已加密保存 · " + config.optString("plan", "星弈")
                + "\n有效期：" + expiry(config.optString("expires_at", "请刷新查询"))
                + "\n剩余额度：" + amount(config.optString("quota_remaining", "—")) + " / "
                + amount(config.optString("quota_total", "—"))
                : "尚未登录 星弈 · 可继续使用本机 AI"));

        content = UiKit.fold(form, "登录 Key", "一个 Key 同时使用一台设备", !loggedIn);
        text("进入对战或断线重连时会自动检查已保存的 Key，复用有效会话，失效后自动恢复"
                + "并继续当前牌局，无需切回本页。同一个 Key 同时只支持一台设备；频繁被"
                + "其他设备替换时会限制重复登录。", 13, false);
        input = new EditText(this); input.setSingleLine(true); input.setHint("粘贴 星弈 Key");
        // The password input type masks the Key, and autofill is turned off for this field.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); content.addView(input);
        button("登录并获取可用模型", () -> login(false));
        // The re-login button appears only when a Key is already stored.
        if (!config.optString("key").isEmpty())
            button("用已保存的 Key 重新登录", () -> login(true));
        button("刷新有效期、额度和模型", this::refresh);

        content = UiKit.fold(form, "计算方式", "三麻 / 四麻模型", loggedIn);
        // Each selector clears and refills its list, so the lists match the adapters built in this
        // render.
        model3 = selector("三麻模型", 3, ids3); model4 = selector("四麻模型", 4, ids4);
        text("只显示该 Key 当前可用的模型。不同模型消耗的额度可能不同，按服务商"
                + "套餐计费；模型采用服务商默认风格。", 13, false);

        enabled = new Switch(this); enabled.setText("接入星弈 · 同时保留其他模型");
        enabled.setChecked(config.optBoolean("enabled")); content.addView(enabled);
        text("开启后，当前局的匿名记录和你自己的手牌会发到 星弈 计算。不发送游戏账号、"
                + "密码或对手隐藏手牌。Key 与登录凭据只加密保存在本机。", 13, false);
        text("两端均接入时会分别计算、分别消耗额度，悬浮窗显示两组建议。可直接切换"
                + "主控，无需退出牌局或重新登录；云端失败时本机接替并标明来源。", 13, false);
        button("保存计算方式", () -> { if (!editable()) return;
            // Enabling requires a session token. Disabling does not.
            if (enabled.isChecked() && config.optString("session_token").isEmpty())
            { notice("请先登录 星弈 Key"); return; }
            try {
                config.put("enabled", enabled.isChecked()).put("provider", "flyagent");
                config.put("model3", ids3.get(model3.getSelectedItemPosition()));
                config.put("model4", ids4.get(model4.getSelectedItemPosition()));
                // The config returned by saveComputation replaces the in-memory copy that was just
                // updated.
                config = CloudAiSettings.saveComputation(this, "flyagent", config,
                        enabled.isChecked(), ids3.get(model3.getSelectedItemPosition()),
                        ids4.get(model4.getSelectedItemPosition()));
                // Enabling makes this provider the selection. Disabling switches the selection to
                // local only if the stored selection is this provider. A missing selection is read
                // with a different default, so it is left alone.
                if (enabled.isChecked()) CloudAiSettings.select(this, "flyagent");
                else if ("flyagent".equals(getSharedPreferences("cloud_selection", MODE_PRIVATE)
                        .getString("provider", "akagi")))
                    CloudAiSettings.select(this, "local");
                // The callback finishes the screen only if the activity is not destroyed.
                LiveSettings.cloud(this, msg -> { if (!isDestroyed()) { notice(msg); finish(); } });
            } catch (Exception e) { notice("保存失败，请重试"); }
        });

        content = UiKit.fold(form, "凭据管理", "仅清除此机保存的信息", false);
        button("移除此机 星弈 凭据", () -> { if (!editable()) return;
            new AlertDialog.Builder(this).setTitle("移除 星弈 凭据？")
                    .setMessage("仅清除这台手机保存的 Key 和登录信息，不退款、不注销服务商的 Key。"
                            + "重新使用时需要再次输入 Key。")
                    .setNegativeButton("取消", null).setPositiveButton("移除", (d, w) -> {
                // Resetting config to empty and rendering again shows the signed-out state at
                // once.
                CloudAiSettings.clearFlya(this); config = new JSONObject(); render();
                LiveSettings.cloud(this, this::notice);
            }).show();
        });
        UiKit.decorate(form);
    }

    private Spinner selector(String label, int game, List<String> ids) {
        // Example: with models [{game "3p", id "a"}, {game "4p", id "b"}] and a saved model3 of
        // "a", the three-player ids become ["", "a"] and position 1 is selected.
        text(label, 14, true); ids.clear(); ids.add(""); List<String> names = new ArrayList<>();
        names.add("自动选择（服务商默认）");
        String saved = config.optString("model" + game);
        JSONArray models = config.optJSONArray("models");
        if (models != null) for (int i = 0; i < models.length(); i++) {
            JSONObject m = models.optJSONObject(i);
            // Entries with a different game tag ("4p" when game is 3), null entries and entries
            // with empty ids are skipped.
            if (m == null || !m.optString("game").equals(game + "p")) continue;
            String id = m.optString("id");
            if (!id.isEmpty()) { ids.add(id); names.add(UiNames.display(m.optString("desc", id)
                    + " · " + id)); }
        }
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // An unknown saved id gives indexOf -1, and an empty saved id gives 0. Math.max turns both
        // into the automatic entry.
        spinner.setAdapter(adapter); spinner.setSelection(Math.max(0, ids.indexOf(saved)));
        content.addView(spinner); return spinner;
    }

    /**
     * The backend reply is parsed as JSON, so a malformed reply throws a plain exception rather
     * than UserError. A missing or false ok becomes a UserError carrying the server's message or a
     * generic one.
     */
    private JSONObject call(String operation, JSONObject request) throws Exception {
        JSONObject response = new JSONObject(Backend.get(this)
                .callAttr("flya_manage", operation, request.toString()).toString());
        if (!response.optBoolean("ok")) throw new UserError(response.optString(
                "message", "星弈 操作失败，请稍后重试"));
        return response;
    }

    private void button(String label, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false);
        content.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Buttons whose labels start with these prefixes get the "primary" tag. Other buttons get
        // no tag.
        if (label.startsWith("保存") || label.startsWith("登录并") || label.startsWith("兑换并"))
            b.setTag("primary");
        b.setOnClickListener(v -> { if (!busy) action.run(); });
    }
    /**
     * Converts dp to pixels. Example: at density 2.75, dp(8) rounds 22.0 to 22 pixels.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private void text(String value, int sp, boolean strong) { TextView t = new TextView(this);
        t.setText(UiNames.display(value)); t.setTextSize(sp); t.setTextColor(ThemeColors.get(this).ink);
        t.setPadding(0, dp(8), 0, dp(8));
        if (strong) t.setTypeface(null, android.graphics.Typeface.BOLD); content.addView(t); }
    private void notice(String value) { Toast.makeText(this, UiNames.display(value),
            Toast.LENGTH_LONG).show(); }
    /**
     * Only ISO-8601 instants ending in Z or an offset parse. Any other text, including the
     * placeholder default, is returned unchanged.
     */
    private String expiry(String raw) {
        try { Instant time = Instant.parse(raw);
            return time.atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter
                            .ofPattern("yyyy-MM-dd HH:mm")) + "（本地时间）";
        } catch (Exception ignored) { return raw; }
    }
    /**
     * Example: "12.500" becomes "12.5" and "1E+2" becomes "100". Non-numeric text such as the dash
     * is returned unchanged.
     */
    private String amount(String raw) {
        try { return new BigDecimal(raw).stripTrailingZeros().toPlainString(); }
        catch (Exception ignored) { return raw; }
    }
    /**
     * Refuses edits while the VPN service is starting or stopping, or while the license state is
     * not active. Each refusal shows a toast.
     */
    private boolean editable() {
        if (MaxVpnService.busy) { notice("请等连接启动或断开完成后再修改"); return false; }
        if (!LicenseManager.state(this).active) { notice("请先激活 ULTRA"); return false; }
        return true;
    }
    private void handleBack() { if (busy) notice("正在保存云端凭据，请稍候"); else finish(); }
    @Override public void onBackPressed() { handleBack(); }
    @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }

    /**
     * Disables inputs recursively. Nothing re-enables them; render replaces them with new views,
     * which start enabled.
     */
    private void lock(View view, boolean value) {
        if (view instanceof Button || view instanceof EditText
                || view instanceof Switch || view instanceof Spinner) view.setEnabled(!value);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            lock(((ViewGroup) view).getChildAt(i), value);
    }
    private void startBusy() { busy = true; status.setText(UiNames.display("正在连接 星弈，请稍候…"));
        lock(form, true); }
    /**
     * Runs on the UI thread. If the activity is already destroyed, only busy is cleared.
     */
    private void done(String message) { runOnUiThread(() -> {
        busy = false; if (!isDestroyed()) { render(); notice(message); } }); }
    private void login(boolean reuseStoredKey) { if (!editable()) return;
        // The typed Key is trimmed, so input made only of whitespace counts as empty.
        String raw = reuseStoredKey ? config.optString("key") : input.getText().toString().trim();
        if (raw.isEmpty()) { notice("请填写 星弈 Key"); return; }
        // Synchronizing on CloudSessions.flySessionLock keeps this login from running at the same
        // time as other code that locks the same object.
        startBusy(); worker.execute(() -> { synchronized (CloudSessions.flySessionLock) {
            String message;
            try {
                // The login works on a copy, and config is replaced only after the session is
                // saved. A failed login leaves config untouched.
                JSONObject next = new JSONObject(config.toString());
                /* A different Key starts from a fresh config but keeps the stored device id. */
                if (!raw.equals(next.optString("key"))) {
                    next = new JSONObject().put("device_id", config.optString(
                            "device_id", "ultra-" + UUID.randomUUID()));
                }
                // Covers a config for the same Key whose device_id is empty.
                if (next.optString("device_id").isEmpty())
                    next.put("device_id", "ultra-" + UUID.randomUUID());
                next.put("key", raw).put("app_version", BuildConfig.VERSION_NAME)
                        .put("provider", "flyagent");
                JSONObject login = call("login", next);
                // getString throws if session_token is missing. The catch below turns that into
                // the generic failure message.
                next.put("session_token", login.getString("session_token"));
                CloudAiSettings.saveFlya(this, next); config = next; message = "登录成功，凭据已加密保存";
                // A metadata failure does not undo the login. The saved session stays and only the
                // message changes.
                try { metadata(); } catch (Exception e) { message = "登录成功，凭据已加密保存；模型暂未刷新，请点击刷新"; }
            } catch (UserError e) { message = e.getMessage(); }
            catch (Exception e) { message = "连接或保存失败，请稍后重试"; }
            // LiveSettings.cloud is posted to the UI thread whatever the outcome, and its result
            // is ignored.
            runOnUiThread(() -> LiveSettings.cloud(this, ignored -> {}));
            done(message);
        } });
    }

    /**
     * Reads and writes the config field, so after login it works on the session that was just
     * saved. Plan and quota are saved before models are requested, so a models failure still keeps
     * them. status.get throws if any of the four keys is missing.
     */
    private void metadata() throws Exception {
        JSONObject status = call("status", config);
        for (String key : new String[]{"plan", "expires_at", "quota_remaining", "quota_total"})
            config.put(key, status.get(key));
        CloudAiSettings.saveFlya(this, config);
        JSONObject models = call("models", config);
        config.put("models", models.getJSONArray("models"));
        CloudAiSettings.saveFlya(this, config);
    }

    private void refresh() { if (!editable()) return;
        if (config.optString("session_token").isEmpty()) { notice("请先登录 星弈 Key"); return; }
        // The message starts as the generic failure. It stays that way for errors that are not
        // UserError.
        startBusy(); worker.execute(() -> { String message = "刷新失败，请稍后重试";
            try { metadata(); message = "有效期、额度和模型已刷新"; }
            catch (UserError e) { message = e.getMessage(); }
            catch (Exception ignored) { }
            done(message); }); }

    /**
     * Marks failures whose message is meant for the user. Transport and parse errors get a generic
     * message instead.
     */
    private static final class UserError extends Exception {
        UserError(String value) { super(value); }
    }
}
