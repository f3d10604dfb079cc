/*
 * Builds a vertical panel of labelled sliders that save HUD offsets and sizes in the preferences
 * returned by ConnectionSettings.hud. The sliders shown depend on the connection target: the
 * TENHOU target gets only the text-size slider, and every other target gets the hand, spacing,
 * label, lift and button offsets. Each move the user makes is written at once, sets the stored
 * calibration width to 0, puts AutoPlayService into a waiting state and then runs the caller's
 * onChanged callback.
 */
package io.github.dallevio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class AiCalibration extends LinearLayout {
    private final SharedPreferences prefs;

    AiCalibration(Context context, Runnable onChanged) {
        super(context);
        setOrientation(VERTICAL);
        prefs = ConnectionSettings.hud(context);
        // For the TENHOU target, hand and buttons are located automatically, so only text size can
        // be changed and the constructor returns early.
        if (ClientPolicy.TENHOU.equals(ConnectionSettings.target(context))) {
            label("天凤会自动识别手牌与操作按钮，不使用雀魂的坐标配置。保持横屏，开启 ULTRA 无障碍服务；牌上概率和自动操作需要 Android 11 或以上。无法确定位置时会等待，不会点击猜测位置。");
            slider("概率文字大小", "hud_size", 10, 28, 22, "", onChanged);
            return;
        }
        if (ConnectionSettings.browser(context)) {
            label("网页位置单独保存。保持地址栏可识别、横屏进入雀魂；圆圈按网页内容区域计算。Chrome 和 Edge 分别校准。检测不到当前网址时隐藏标注并等待。");
        } else {
            label(ClientPolicy.JP.equals(ConnectionSettings.target(context))
                    ? "当前为日服位置配置，与国际中文服分开保存。请在日服横屏牌局对齐手牌和操作按钮后保存。"
                    : "当前为国际中文服位置配置，原有校准继续保留。日服使用另一套位置配置。");
        }
        label("在雀魂横屏中对齐圆圈：1 对准最左手牌，末尾圆圈对准最右手牌。已同步时按进入校准时的手牌数量显示；否则预览 13 张手牌加摸牌。操作圈对准出现的按钮。"
                + (ConnectionSettings.browser(context) ? "网页 HUD 需要无障碍页面识别。" : "客户端的牌上概率无需开启无障碍。"));
        slider("手牌左右", "hud_x", -160, 160, 0, "", onChanged);
        slider("手牌上下", "hud_y", -90, 45, 0, "", onChanged);
        slider("手牌间距", "hud_spacing", 80, 120, 100, "%", onChanged);
        slider("摸牌额外间距", "hud_gap", 0, 200, 100, "%", onChanged);
        slider("概率标注上下", "hud_label_y", -60, 60, 0, "", onChanged);
        slider("概率文字大小", "hud_size", 10, 28, 22, "", onChanged);
        slider("自动选牌抬起高度", "hud_lift", 8, 45, 22, "", onChanged);
        slider("操作按钮左右", "hud_button_x", -120, 120, 0, "", onChanged);
        slider("操作按钮上下", "hud_button_y", -120, 120, 0, "", onChanged);
        label("庄家开局 14 张牌连在一起；其他摸牌与手牌有间隔。保持默认自动理牌。默认先选牌、再点一次出牌；仅在游戏确实单击出牌时关闭 AI 页面中的二次点击。手动抬牌跟随需另行开启画面检测；未开启时，自动选牌按上述高度预估跟随。切换分辨率或横屏方向后重新校准。");
    }

    private TextView label(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(11);
        view.setTextColor(ThemeColors.get(getContext()).ink);
        addView(view);
        return view;
    }

    private void slider(String name, String key, int min, int max, int fallback, String suffix, Runnable changed) {
        // A stored value outside min..max is clamped, and a missing key uses fallback; for
        // example, a saved hud_x of 200 with the range -160..160 is shown as 160.
        int current = Math.max(min, Math.min(max, prefs.getInt(key, fallback)));
        TextView caption = label(name + "  " + current + suffix);
        SeekBar bar = new SeekBar(getContext());
        // SeekBar progress starts at 0, so values are shifted by min: for hud_y (-90..45) the bar
        // max is 135 and a value of 0 sits at progress 90.
        bar.setMax(max - min);
        bar.setProgress(current - min);
        bar.setContentDescription(name);
        addView(bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                caption.setText(name + "  " + (min + progress) + suffix);
                if (fromUser) {
                    // Only changes made by the user are saved; other progress changes just update
                    // the caption. Writing hud_calibrated_w as 0 together with the new value
                    // resets the stored calibration width.
                    prefs.edit().putInt(key, min + progress).putInt("hud_calibrated_w", 0).apply();
                    AutoPlayService.waitForState("等待保存校准位置");
                    changed.run();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
