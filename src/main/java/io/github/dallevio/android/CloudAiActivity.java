/*
 * Lets the user redeem a cloud code or import an existing API key, refresh plan, expiry, usage and
 * model lists, copy or remove the stored key, and choose whether cloud computation is on and which
 * model serves 3- and 4-player games. The shared state is the `config` JSON loaded from
 * `CloudAiSettings`, and `render()` rebuilds the whole form from it. Remote operations go through
 * `call()` on a single worker thread. While they run, the `busy` flag and `lock()` disable the
 * inputs and block back navigation. The results return to the UI thread, which re-renders. Every
 * action that changes settings first passes `editable()`.
 */
package io.github.dallevio.android;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudAiActivity extends ThemeActivity {

    /**
     * `content` is the container the helper methods append to. `render` repoints it at each new
     * fold section, so `text`, `field`, `button` and `selector` add views to whichever section was
     * opened last.
     */
    private LinearLayout form, content;
    private EditText base, code, imported, email;
    private TextView status;
    private Switch enabled;
    private Spinner model3, model4;
    /**
     * In-memory copy of the stored cloud settings. `render`, `showStatus` and `selector` read it,
     * while `exchange`, `loadMetadata`, the save button and the remove button replace or mutate
     * it.
     */
    private JSONObject config;
    /**
     * A single thread runs remote operations one at a time, in submission order. It is shut down
     * in `onDestroy`.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Each list matches its spinner entry by entry: index 0 is "" for the provider default, so a
     * spinner position maps straight to a model id.
     */
    private final List<String> ids3 = new ArrayList<>(), ids4 = new ArrayList<>();
    /**
     * True while a remote operation runs. Button clicks, the `onResume` reload and back navigation
     * are ignored during that time.
     */
    private boolean busy;

    /**
     * Converts dp to pixels, rounding; for example, 8 at density 2.75 gives 22.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void text(String value, int size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(UiNames.display(value)); view.setTextSize(size); view.setTextColor(ThemeColors.get(this).ink);
        view.setPadding(0, dp(8), 0, dp(8)); if (bold) view.setTypeface(null, Typeface.BOLD); content.addView(view);
    }

    /**
     * Autofill is turned off for every field. Secret fields use the password variation and all
     * others, including the email field, use the URI variation.
     */
    private EditText field(String label, String hint, boolean secret) {
        text(label, 14, true); EditText input = new EditText(this); input.setHint(hint); input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_URI));
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); content.addView(input); return input;
    }

    private void button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        content.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Labels starting with one of these three prefixes get the "primary" tag; other buttons
        // get no tag.
        if (label.startsWith("\u4fdd\u5b58") || label.startsWith("\u767b\u5f55\u5e76") || label.startsWith("\u5151\u6362\u5e76")) {
            button.setTag("primary");
        }
        // Clicks while busy are dropped silently, in addition to the buttons being disabled by
        // `lock`.
        button.setOnClickListener(view -> { if (!busy) action.run(); });
    }

    private void notice(String value) { Toast.makeText(this, UiNames.display(value), Toast.LENGTH_LONG).show(); }

    /**
     * Refuses changes while the VPN service reports busy or the license is inactive. It shows a
     * notice and returns false, and each caller then stops.
     */
    private boolean editable() {
        if (MaxVpnService.busy) { notice("\u8bf7\u7b49\u8fde\u63a5\u542f\u52a8\u6216\u65ad\u5f00\u5b8c\u6210\u540e\u518d\u4fee\u6539"); return false; }
        if (!LicenseManager.state(this).active) { notice("\u8bf7\u5148\u6fc0\u6d3b ULTRA"); return false; }
        return true;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the back gesture is routed to `handleBack`; older versions reach
            // it through the `onBackPressed` override.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        // Keep the key out of screenshots and the recents preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // If the stored settings cannot be read, the screen falls back to an empty config, which
        // every check treats as having no key.
        try { config = CloudAiSettings.readAkagi(this); } catch (Exception exception) { config = new JSONObject(); notice("\u4e91\u7aef\u51ed\u636e\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u91cd\u65b0\u5bfc\u5165 Key"); }
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        // `render` builds fresh, enabled controls, so reloading mid-operation would replace the
        // locked form while the worker is still running.
        if (busy) return;
        try {
            config = CloudAiSettings.readAkagi(this);
            render();
        } catch (Exception ignored) {
        }
    }

    /**
     * Must run on the UI thread. Whether a key is stored decides which folds start expanded, the
     * code field's label, whether the address is editable, and whether the email field and backup
     * button appear.
     */
    private void render() {
        form = UiKit.page(this, "\u4e91\u7b56 \u00b7 \u4e91\u7aef\u6a21\u578b");
        content = UiKit.card(form);
        text("\u4f7f\u7528 \u4e91\u7b56 \u670d\u52a1\u5546\u53d1\u653e\u7684\u4e91\u7aef\u5361\u5bc6\u6216\u5df2\u6709 API Key\u3002\u5b83\u4e0e ULTRA \u6fc0\u6d3b\u5361\u4e0d\u540c\uff0cULTRA \u6708\u5361\u4e0d\u5305\u542b\u7b2c\u4e09\u65b9\u4e91\u7aef\u989d\u5ea6\u3002", 14, false);
        status = new TextView(this); status.setTextSize(15); status.setPadding(0, dp(8), 0, dp(12)); content.addView(status); showStatus();

        String key = config.optString("key");
        content = UiKit.fold(form, "\u670d\u52a1\u5730\u5740", "\u4e00\u822c\u65e0\u9700\u66f4\u6539", false);
        // The address can only be changed while no key is stored.
        base = field("\u670d\u52a1\u5730\u5740", "HTTPS \u5730\u5740", false); base.setText(config.optString("base_url", "https://cloud-ai.example")); base.setEnabled(key.isEmpty());
        if (!key.isEmpty()) text("Key \u5df2\u7ed1\u5b9a\u6b64\u5730\u5740\u3002\u66f4\u6362\u670d\u52a1\u5546\u524d\u5148\u79fb\u9664\u6b64\u673a\u51ed\u636e\u3002", 12, false);

        content = UiKit.fold(form, "\u5151\u6362\u4e91\u7aef\u5361\u5bc6", "\u4f7f\u7528\u670d\u52a1\u5546\u63d0\u4f9b\u7684\u5151\u6362\u7801", key.isEmpty());
        code = field(key.isEmpty() ? "1  \u5151\u6362\u4e91\u7aef\u5361\u5bc6" : "1  \u7ed9\u5f53\u524d Key \u7eed\u671f", "\u7c98\u8d34 \u4e91\u7b56 \u5151\u6362\u5361\u5bc6", true);
        // The email field exists only when there is no key. Otherwise it is null, and `exchange`
        // then sends an empty contact.
        email = key.isEmpty() ? field("\u627e\u56de\u90ae\u7bb1\uff08\u53ef\u9009\uff09", "\u7531 \u4e91\u7b56 \u670d\u52a1\u5546\u63a5\u6536\uff0c\u7528\u4e8e\u5173\u8054\u65b0 Key", false) : null;
        button(key.isEmpty() ? "\u5151\u6362\u5e76\u4fdd\u5b58 Key" : "\u5151\u6362\u5361\u5bc6\u5e76\u7eed\u671f", () -> exchange(false));

        content = UiKit.fold(form, "\u5bfc\u5165\u5df2\u6709 Key", "\u5df2\u6709 API Key \u65f6\u4f7f\u7528", false);
        imported = field("\u5df2\u6709 API Key\uff1f\u76f4\u63a5\u5bfc\u5165", "\u7c98\u8d34 API Key\uff0c\u4e0d\u662f ULTRA \u6fc0\u6d3b\u5361", true);
        button("\u9a8c\u8bc1\u5e76\u5bfc\u5165 Key", () -> exchange(true));

        content = UiKit.fold(form, "\u989d\u5ea6\u4e0e\u51ed\u636e", "\u67e5\u8be2\u7528\u91cf\u3001\u5907\u4efd\u4e0e\u79fb\u9664", false);
        button("\u5237\u65b0\u6709\u6548\u671f\u548c\u53ef\u7528\u6a21\u578b", this::refreshRemote);
        if (!key.isEmpty()) button("\u5907\u4efd\u6211\u7684 API Key", () -> new AlertDialog.Builder(this)
            .setTitle("\u590d\u5236\u4e91\u7aef Key\uff1f")
            .setMessage("Key \u53ef\u4f7f\u7528\u4f60\u7684\u4e91\u7aef\u989d\u5ea6\uff0c\u8bf7\u4fdd\u5b58\u5728\u81ea\u5df1\u7684\u5bc6\u7801\u7ba1\u7406\u5668\u4e2d\uff0c\u4e0d\u8981\u53d1\u7ed9\u4ed6\u4eba\u3002")
            .setNegativeButton("\u53d6\u6d88", null)
            .setPositiveButton("\u590d\u5236", (d, w) -> {
                // Reads `config` when the button is tapped, so the key copied is the one current
                // at that moment.
                ClipData clip = ClipData.newPlainText("\u4e91\u7b56 API Key", config.optString("key"));
                PersistableBundle extra = new PersistableBundle();
                // The `IS_SENSITIVE` extra asks the system to hide the clip content in clipboard
                // previews.
                extra.putBoolean("android.content.extra.IS_SENSITIVE", true); clip.getDescription().setExtras(extra);
                getSystemService(ClipboardManager.class).setPrimaryClip(clip);
                notice("Key \u5df2\u590d\u5236\uff0c\u8bf7\u59a5\u5584\u4fdd\u7ba1");
            }).show());
        button("\u79fb\u9664\u6b64\u673a\u4e91\u7aef\u51ed\u636e", () -> {
            if (!editable()) return;
            new AlertDialog.Builder(this).setTitle("\u79fb\u9664\u4e91\u7aef\u51ed\u636e\uff1f")
                .setMessage("\u6b64\u673a\u5c06\u6062\u590d\u672c\u673a\u6a21\u578b\u3002\u6b64\u64cd\u4f5c\u4e0d\u4f1a\u9000\u6b3e\u6216\u64a4\u9500\u670d\u52a1\u5546\u7684 Key\uff1b\u91cd\u65b0\u5bfc\u5165\u9700\u8981\u4f60\u4fdd\u7ba1\u7684 Key \u6216\u901a\u8fc7\u5173\u8054\u90ae\u7bb1\u627e\u56de\u3002")
                .setNegativeButton("\u53d6\u6d88", null)
                .setPositiveButton("\u79fb\u9664", (d, w) -> {
                    // Clears storage first, then resets the in-memory config and re-renders, so
                    // the form shows the no-key layout before the live settings are refreshed.
                    CloudAiSettings.clear(this);
                    config = new JSONObject();
                    render();
                    LiveSettings.cloud(this, this::notice);
                }).show();
        });

        // The computation fold starts expanded only once a key exists.
        content = UiKit.fold(form, "\u8ba1\u7b97\u65b9\u5f0f", "\u4e09\u9ebb / \u56db\u9ebb\u6a21\u578b", !key.isEmpty());
        text("\u5f00\u542f\u4e91\u7aef\u540e\uff0c\u4e3a\u751f\u6210\u5efa\u8bae\uff0c\u5f53\u524d\u5c40\u7684\u533f\u540d\u724c\u5c40\u8bb0\u5f55\u53ca\u4f60\u81ea\u5df1\u7684\u624b\u724c\u4f1a\u53d1\u9001\u5230\u4e0a\u8ff0\u670d\u52a1\u5546\uff1b\u4e0d\u53d1\u9001\u6e38\u620f\u8d26\u53f7\u3001\u5bc6\u7801\u6216\u5176\u4ed6\u73a9\u5bb6\u7684\u9690\u85cf\u624b\u724c\u3002Key \u4ec5\u52a0\u5bc6\u4fdd\u5b58\u5728\u672c\u673a\u3002", 13, false);
        enabled = new Switch(this); enabled.setText("\u63a5\u5165\u4e91\u7b56 \u00b7 \u540c\u65f6\u4fdd\u7559\u5176\u4ed6\u6a21\u578b"); enabled.setChecked(config.optBoolean("enabled")); content.addView(enabled);
        text("\u4e24\u7aef\u5747\u63a5\u5165\u65f6\u4f1a\u5206\u522b\u8ba1\u7b97\u3001\u5206\u522b\u6d88\u8017\u989d\u5ea6\uff0c\u60ac\u6d6e\u7a97\u663e\u793a\u4e24\u7ec4\u5efa\u8bae\u3002\u53ef\u5728\u60ac\u6d6e\u7a97\u9009\u62e9\u4e3b\u63a7\uff0c\u724c\u4e0a\u6982\u7387\u548c\u81ea\u52a8\u64cd\u4f5c\u8ddf\u968f\u4e3b\u63a7\uff1b\u4e91\u7aef\u5f02\u5e38\u65f6\u4ecd\u7531\u672c\u673a\u63a5\u66ff\u3002", 13, false);
        // Fills `ids3` and `ids4`, which the save button below indexes by spinner position.
        model3 = selector("\u4e09\u9ebb\u6a21\u578b", 3, ids3); model4 = selector("\u56db\u9ebb\u6a21\u578b", 4, ids4);
        button("\u4fdd\u5b58\u8ba1\u7b97\u65b9\u5f0f", () -> {
            if (!editable()) return;
            // Turning cloud computation on is refused until a key is stored.
            if (enabled.isChecked() && config.optString("key").isEmpty()) { notice("\u8bf7\u5148\u5151\u6362\u6216\u5bfc\u5165\u4e91\u7aef Key"); return; }
            try {
                // The values are put into `config` before saving, and `saveComputation`'s return
                // value then becomes the new `config`.
                config.put("enabled", enabled.isChecked()); config.put("model3", ids3.get(model3.getSelectedItemPosition())); config.put("model4", ids4.get(model4.getSelectedItemPosition()));
                config = CloudAiSettings.saveComputation(this, "akagi", config, enabled.isChecked(), ids3.get(model3.getSelectedItemPosition()), ids4.get(model4.getSelectedItemPosition()));
                // When enabled, this provider is selected. When disabled, the selection falls back
                // to "local" only if this provider is the current one (an unset preference counts
                // as this provider), so another provider's selection is left untouched.
                if (enabled.isChecked()) CloudAiSettings.select(this, "akagi");
                else if ("akagi".equals(getSharedPreferences("cloud_selection", MODE_PRIVATE).getString("provider", "akagi"))) CloudAiSettings.select(this, "local");
                // The screen closes only after the live-settings callback reports back, and only
                // if the activity still exists.
                LiveSettings.cloud(this, message -> { if (!isDestroyed()) { notice(message); finish(); } });
            } catch (Exception exception) { notice("\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"); }
        });
        UiKit.decorate(form);
    }

    /**
     * Lists model ids for one game size, filling `output` and `labels` in step after the "" auto
     * entry. Empty ids are skipped, "3p" models appear only for 3, "4p" models only for 4, and any
     * other game value appears for both. For example, models `a`(3p), `b`(no game) and `c`(4p)
     * with game 4 give `["", b, c]`. A stored `model4` of "c" selects position 2, while "a" gives
     * `indexOf` -1, clamped to 0.
     */
    private Spinner selector(String label, int game, List<String> output) {
        text(label, 14, true); output.clear(); output.add(""); List<String> labels = new ArrayList<>(); labels.add("自动选择（服务商默认）");
        JSONArray models = config.optJSONArray("models");
        if (models != null) for (int i = 0; i < models.length(); i++) {
            JSONObject item = models.optJSONObject(i); if (item == null) continue;
            String itemGame = item.optString("game"), id = item.optString("id"); if (id.isEmpty() || (itemGame.equals("3p") && game != 3) || (itemGame.equals("4p") && game != 4)) continue;
            output.add(id); labels.add(UiNames.display(id));
        }
        Spinner spinner = new Spinner(this); ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter);
        spinner.setSelection(Math.max(0, output.indexOf(config.optString("model" + game)))); content.addView(spinner); return spinner;
    }


    /**
     * With no key, shows a fixed message; otherwise shows plan, expiry and today's usage against
     * `rpd`, with placeholders for any missing field.
     */
    private void showStatus() {
        boolean noKey = config.optString("key").isEmpty(); status.setText(UiNames.display(noKey ? "尚未配置云端 Key · 可继续使用本机 AI" : "Key 已保存 · " + config.optString("plan", "云端套餐") + "\n有效期：" + config.optString("expires_at", "请刷新查询") + "\n今日用量：" + config.optString("usage_today", "—") + " / " + config.optString("rpd", "—")));
    }

    /**
     * Blocking backend call, used only on the worker thread. The reply text is parsed as JSON, and
     * a missing or false `ok` becomes a `UserError` carrying the server's message or a default
     * one.
     */
    private JSONObject call(String action, String url, String key, String activation, String contact) throws Exception {
        JSONObject result = new JSONObject(Backend.get(this).callAttr("cloud_manage", action, url, key, activation, contact).toString());
        if (!result.optBoolean("ok")) throw new UserError(result.optString("message", "云端操作失败，请稍后重试")); return result;
    }

    /**
     * Nothing calls this with false. The completion handlers clear `busy` directly and re-render,
     * which replaces the locked views with new enabled ones.
     */
    private void setBusy(boolean value) { busy = value; if (value) status.setText(UiNames.display("正在连接 云策 服务，请稍候…")); lock(form, value); }
    /**
     * Walks the view tree recursively and toggles only buttons, text fields, switches and
     * spinners.
     */
    private void lock(View view, boolean locked) {
        if (view instanceof Button || view instanceof EditText || view instanceof Switch || view instanceof Spinner) view.setEnabled(!locked);
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) lock(group.getChildAt(i), locked); }
    }

    /**
     * Validation runs on the UI thread: an empty value or a non-HTTPS address stops before
     * anything is sent. Import checks the typed key with a "status" call. Redeem sends the old key
     * (empty if none), the code and the contact, and takes the new key from the reply.
     */
    private void exchange(boolean importOnly) {
        if (!editable()) return;
        String url = base.getText().toString().trim(), value = (importOnly ? imported : code).getText().toString().trim();
        if (value.isEmpty()) { notice(importOnly ? "请填写 API Key" : "请填写云端卡密"); return; }
        if (!url.startsWith("https://")) { notice("服务地址必须使用 HTTPS"); return; }
        String oldKey = config.optString("key"), contact = email == null ? "" : email.getText().toString().trim(); setBusy(true);
        worker.execute(() -> { String message;
            try { JSONObject result = importOnly ? call("status", url, value, "", "") : call("redeem", url, oldKey, value, contact);
                String key = importOnly ? value : result.getString("key");
                // `next` is copied through `toString` so `config` stays unchanged until the save
                // succeeds. The address, key and any of the four status fields present in the
                // reply are laid over the copy.
                JSONObject next = new JSONObject(config.toString()).put("base_url", url).put("key", key);
                for (String field : new String[]{"plan", "expires_at", "usage_today", "rpd"}) if (result.has(field)) next.put(field, result.get(field));
                CloudAiSettings.save(this, next); config = next;
                message = importOnly ? "Key 验证成功并已加密保存" : "兑换成功，Key 已加密保存";
                // A metadata failure does not undo the saved key; it only adds a note to the
                // message.
                try { loadMetadata(); } catch (Exception ignored) { message += "；模型列表暂未刷新，可稍后重试"; }
            } catch (UserError exception) { message = exception.getMessage(); } catch (Exception exception) { message = "保存或连接失败，请重试；不要重复购买卡密"; }
            // `busy` is cleared even if the activity was destroyed, but rendering, the notice and
            // the live-settings refresh happen only while it is alive.
            final String result = message; runOnUiThread(() -> { busy = false; if (!isDestroyed()) { render(); notice(result); LiveSettings.cloud(this, name -> {}); } }); });
    }

    /**
     * Makes two calls, saving after each so the status fields persist even if the models call
     * fails. `status.opt` returns null for missing fields, and `JSONObject.put` with null removes
     * the mapping, so `showStatus` falls back to its placeholders.
     */
    private void loadMetadata() throws Exception {
        String url = config.getString("base_url"), key = config.getString("key"); JSONObject status = call("status", url, key, "", "");
        for (String field : new String[]{"plan", "expires_at", "usage_today", "rpd"}) config.put(field, status.opt(field)); CloudAiSettings.save(this, config);
        JSONObject models = call("models", url, key, "", ""); config.put("models", models.getJSONArray("models")); CloudAiSettings.save(this, config);
    }

    /**
     * Refuses to start without a stored key, then runs `loadMetadata` on the worker and re-renders
     * on the UI thread, just as `exchange` does.
     */
    private void refreshRemote() {
        if (!editable()) return;
        if (config.optString("key").isEmpty()) { notice("请先兑换或导入 Key"); return; }
        setBusy(true); worker.execute(() -> { String message; try { loadMetadata(); message = "有效期和模型列表已刷新"; } catch (UserError exception) { message = exception.getMessage(); } catch (Exception exception) { message = "刷新失败，请稍后重试"; }
            final String result = message; runOnUiThread(() -> { busy = false; if (!isDestroyed()) { render(); notice(result); } }); });
    }


    /**
     * Back navigation is blocked with a notice while a remote operation runs.
     */
    private void handleBack() {
        if (busy) { notice("正在保存云端凭据，请稍候"); return; }
        finish();
    }

    @Override public void onBackPressed() { handleBack(); }
    /**
     * `shutdown` still lets an already queued task finish; its UI callback checks `isDestroyed`
     * before touching views.
     */
    @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }

    /**
     * Separates messages the server reported, which are shown as they are, from other failures,
     * which get generic text.
     */
    private static final class UserError extends Exception {
        UserError(String value) { super(value); }
    }
}
