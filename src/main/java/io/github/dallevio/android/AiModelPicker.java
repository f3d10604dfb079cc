/*
 * Shows an overlay dialog where the user picks one model id for three-player games and one for
 * four-player games from a single provider's catalog. It reports the choice through Result when
 * the dialog closes. The constructor builds the dialog and starts a load. That load reads the
 * saved provider settings on a single background thread, can refresh the catalog through the
 * backend, and then posts to the main thread to fill both spinners with populate. ids3 and ids4
 * run parallel to the spinner items, so a spinner position maps straight to a model id. The closed
 * flag, set on dismiss, makes pending background and posted work return without touching the
 * views.
 */
package io.github.dallevio.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AiModelPicker {
    /**
     * Called once per dismissal; both arguments stay null unless Apply was pressed, and an empty
     * string selects the provider default.
     */
    interface Result { void complete(String model3, String model4); }

    private final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String provider;
    private final Result result;
    /**
     * Index i of ids3 is the id shown at spinner position i of model3; populate always puts "" at
     * index 0 for the automatic entry.
     */
    private final List<String> ids3 = new ArrayList<>();
    private final List<String> ids4 = new ArrayList<>();

    private AlertDialog dialog;
    private TextView message;
    private Spinner model3;
    private Spinner model4;
    private String picked3;
    private String picked4;
    /**
     * Volatile because the worker thread reads it while the main thread sets it in the dismiss
     * listener.
     */
    private volatile boolean closed;

    AiModelPicker(Context context, String provider, int players, Result result) {
        // A private themed wrapper, so retheme can later call setTheme on it without touching the
        // caller's context.
        this.context = new ContextThemeWrapper(
                context, ThemeColors.get(context).styleRes);
        this.provider = provider;
        this.result = result;
        show(players);
    }

    /**
     * Rounds dp to pixels, e.g. 20 at density 2.0 gives 40.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int size, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(ThemeColors.get(context).ink);
        view.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    private Spinner selector(LinearLayout layout, String title) {
        TextView view = label(title, 14, true);
        view.setPadding(0, dp(10), 0, dp(2));
        layout.addView(view);
        Spinner spinner = new Spinner(context);
        spinner.setContentDescription(title);
        layout.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        return spinner;
    }

    private void show(int players) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(8), dp(20), dp(8));
        // A count of 3 or 4 names the current table size; any other value shows the
        // automatic-matching text.
        layout.addView(label((players == 3 ? "当前为三人对局" : players == 4 ? "当前为四人对局"
                : "按牌局人数自动匹配") + "。两种人数的模型可以分别保存。", 13, false));
        model3 = selector(layout, "三人模型");
        model4 = selector(layout, "四人模型");
        message = label("正在读取可用版本…", 12, false);
        message.setTextColor(ThemeColors.get(context).muted);
        message.setPadding(0, dp(8), 0, 0);
        layout.addView(message);
        // Caps the content height so the dialog stays within the screen.
        android.widget.ScrollView scroll = new android.widget.ScrollView(context) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Caps height at screen y minus 145dp, but never below 120dp; e.g. y = 1000 px at
                // density 2 gives max(240, 710) = 710 px.
                heightSpec = MeasureSpec.makeMeasureSpec(Math.max(dp(120),
                        AiHud.screen(context).y - dp(145)), MeasureSpec.AT_MOST);
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        scroll.addView(layout);
        // Positive and neutral get null listeners here and real ones after show; listeners set
        // through getButton replace AlertDialog's auto-dismiss, so Refresh keeps the dialog open.
        dialog = new AlertDialog.Builder(context)
                .setTitle(UiNames.provider(provider) + " · 模型版本").setView(scroll)
                .setPositiveButton("应用", null).setNeutralButton("刷新列表", null)
                .setNegativeButton("取消", null).create();
        // Overlay window type lets the dialog appear over other apps, which requires the
        // draw-over-apps permission.
        dialog.getWindow().setType(WindowManager.LayoutParams
                .TYPE_APPLICATION_OVERLAY);
        dialog.setCanceledOnTouchOutside(false);
        // Runs for every way the dialog closes (Apply, Cancel, back, close()), so the result is
        // always delivered and the worker accepts no further tasks.
        dialog.setOnDismissListener(item -> {
            closed = true;
            worker.shutdown();
            result.complete(picked3, picked4);
        });
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(UiKit.shape(context,
                ThemeColors.get(context).surface, 14, true));
        // Width is the smaller of 440dp and the screen width minus a 24dp margin.
        dialog.getWindow().setLayout(Math.min(dp(440),
                AiHud.screen(context).x - dp(24)), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(item -> {
            // Spinner positions index the parallel id lists; both picks are set before dismiss so
            // the listener reports them.
            picked3 = ids3.get(model3.getSelectedItemPosition());
            picked4 = ids4.get(model4.getSelectedItemPosition());
            dialog.dismiss();
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(item -> load(true));
        // The first load reads only saved settings; the network catalog is fetched only on
        // Refresh.
        load(false);
    }

    /**
     * Locks the spinners, Apply and Refresh while the lists are rebuilt, so Apply cannot index
     * lists that are being cleared; Cancel stays usable.
     */
    private void busy(boolean active) {
        model3.setEnabled(!active);
        model4.setEnabled(!active);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!active);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(!active);
    }

    /**
     * Rebuilds ids and the visible items in step, then selects fallback or, if fallback is empty,
     * the automatic entry.
     */
    private void populate(Spinner spinner, List<String> ids, int players,
                          JSONObject config, String fallback) {
        ids.clear();
        ids.add("");
        List<String> items = new ArrayList<>();
        items.add("自动选择 · 服务商默认");
        JSONArray models = config.optJSONArray("models");
        if (models != null) for (int i = 0; i < models.length(); i++) {
            JSONObject model = models.optJSONObject(i);
            if (model == null) continue;
            String id = model.optString("id");
            String game = model.optString("game");
            // For akagi, an entry with no game tag counts unless its id prefix names the other
            // size; e.g. for 3 players, "4p-x" is skipped and "mortal" is kept.
            boolean unknown = "akagi".equals(provider) && game.isEmpty()
                    && !id.startsWith(players == 3 ? "4p" : "3p");
            if (!game.equals(players + "p") && !unknown) continue;
            // Drops empty ids and duplicates, which also keeps a catalog entry from colliding with
            // the "" automatic slot.
            if (id.isEmpty() || ids.contains(id)) continue;
            ids.add(id);
            String name = model.optString("desc");
            // Shows "desc · id", or just the id when desc is empty or equals it.
            if (name.isEmpty() || name.equals(id)) name = id;
            else name += " · " + id;
            items.add(UiNames.display(name));
        }
        // A saved id missing from the catalog is appended and marked as saved, so the earlier
        // choice stays selectable.
        if (!fallback.isEmpty() && !ids.contains(fallback)) {
            ids.add(fallback);
            items.add(UiNames.display(fallback) + " · 已保存");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(Math.max(0, ids.indexOf(fallback)));
    }

    private void load(boolean refresh) {
        // On Refresh this keeps the current selection through the rebuild; on the first load the
        // lists are empty, so null makes populate use the saved model3/model4.
        String oldId3 = ids3.isEmpty() ? null : ids3.get(model3.getSelectedItemPosition());
        String oldId4 = ids4.isEmpty() ? null : ids4.get(model4.getSelectedItemPosition());
        busy(true);
        message.setText(refresh ? "正在刷新可用版本…" : "正在读取已保存的版本…");
        worker.execute(() -> {
            // Skips the work when the dialog was dismissed before this task started.
            if (closed) return;
            JSONObject answer = null;
            String error = "";
            try {
                answer = CloudAiSettings.readProvider(context, provider);
                // flyagent receives the whole settings JSON, other providers only base_url and
                // key; a response without ok throws, and answer keeps the settings already read.
                if (refresh) {
                    String response;
                    if ("flyagent".equals(provider)) {
                        response = Backend.get(context).callAttr("flya_manage",
                                "models", answer.toString()).toString();
                    } else {
                        response = Backend.get(context).callAttr("cloud_manage", "models",
                                answer.getString("base_url"), answer.getString("key"),
                                "", "").toString();
                    }
                    JSONObject status = new JSONObject(response);
                    // The stored result replaces answer, so the spinners show the freshly saved
                    // catalog.
                    if (status.optBoolean("ok")) answer = CloudAiSettings.saveCatalog(
                            context, provider, status.getJSONArray("models"));
                    else throw new Exception("models");
                }
            } catch (Exception ignored) {
                error = "刷新失败，可使用已保存的版本，或稍后重试。";
            }
            // Effectively-final copies for capture by the main-thread lambda.
            JSONObject saved = answer;
            String refreshError = error;
            main.post(() -> {
                if (closed) return;
                // Settings could not be read: only Refresh is re-enabled so the user can retry,
                // while Apply stays disabled.
                if (saved == null) {
                    message.setText("无法读取模型设置，请回到 AI 页面重新登录该云端。");
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                    return;
                }
                populate(model3, ids3, 3, saved,
                        oldId3 == null ? saved.optString("model3") : oldId3);
                populate(model4, ids4, 4, saved,
                        oldId4 == null ? saved.optString("model4") : oldId4);
                busy(false);
                message.setText(refreshError.isEmpty()
                        ? "切换当前对局的版本会重新计算，可能增加一次用量。已开始的自动动作完成后生效；另一种人数的设置留到对应牌局使用。"
                        : refreshError);
            });
        });
    }

    /**
     * Safe to call before or after the dialog is shown; dismissing triggers the same listener as
     * the buttons.
     */
    void close() { if (dialog != null && dialog.isShowing()) dialog.dismiss(); }

    /**
     * Reapplies the current palette to an open dialog and does nothing when it is not showing.
     */
    void retheme() {
        if (dialog == null || !dialog.isShowing()) return;
        ThemeColors palette = ThemeColors.get(context);
        context.setTheme(palette.styleRes);
        dialog.getWindow().setBackgroundDrawable(UiKit.shape(
                context, palette.surface, 14, true));
        // Tint sets every TextView to ink first; message is recoloured to muted afterwards, so
        // this order matters.
        tint(dialog.getWindow().getDecorView(), palette);
        message.setTextColor(palette.muted);
        Spinner[] selectors = {model3, model4};
        for (Spinner selector : selectors) selector.setBackgroundTintList(
                ColorStateList.valueOf(palette.muted));
        int[] buttons = {DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        // The disabled state gets quiet and everything else gets accent; the empty state array
        // must come last because the first matching state wins.
        for (int button : buttons) dialog.getButton(button).setTextColor(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, new int[0]},
                new int[]{palette.quiet, palette.accent}));
    }

    /**
     * Walks the view tree depth-first and colours every TextView, including the button labels,
     * with ink.
     */
    private void tint(android.view.View view, ThemeColors palette) {
        if (view instanceof TextView) ((TextView) view).setTextColor(palette.ink);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view)
                .getChildCount(); i++) tint(((ViewGroup) view).getChildAt(i), palette);
    }
}
