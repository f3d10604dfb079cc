package io.github.dallevio.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Settings screen that turns the user's FlClash YAML into a compatible copy. The single worker
 * thread runs generation and listener checks one at a time, in order.
 */
public final class CompatActivity extends ThemeActivity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView result;
    private EditText controllerKey;
    private String pending;
    private boolean busy;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps this window, including the controller key field, out of screenshots
        // and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout root = UiKit.page(this, "FlClash 兼容设置");
        label(root, "一份配置兼容国际中文服和日服，支持规则与全局模式。只让 FlClash 使用 VPN；ULTRA 处理游戏连接后，统一通过你选择的 FlClash 节点联网。切换两服无需更换兼容文件。", 15);
        label(root, "旧版配置需要重新生成并导入一次。保存成功后，ULTRA 会同步启用通用节点出口；重新生成前保留旧配置的连接方式。", 14);

        label(root, "1  准备兼容副本\n先在 FlClash 导出正在使用的完整 YAML 配置，再点下面的按钮。选择后自动生成副本，并尝试交给 FlClash 导入。", 15);
        label(root, "自动恢复原节点（首次配对）\n在 FlClash → 工具 → 常规 → 入站，开启「外部控制器」并启动 FlClash。若原配置没有控制器凭据，在下方输入「外部控制器密钥」。ULTRA 仅连接本机控制器。", 14);
        controllerKey = new EditText(this);
        controllerKey.setSingleLine(true);
        controllerKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The key is neither kept in saved instance state nor offered to autofill.
        controllerKey.setSaveEnabled(false);
        controllerKey.setImportantForAutofill(EditText.IMPORTANT_FOR_AUTOFILL_NO);
        controllerKey.setHint("FlClash 本机控制器密钥");
        root.addView(controllerKey);
        Button select = new Button(this);
        select.setText("导入配置并生成兼容副本");
        root.addView(select);
        select.setOnClickListener(view -> {
            // busy is only set and cleared on the UI thread, so this check and the result
            // callbacks do not race.
            if (busy) { toast("正在生成，请稍候"); return; }
            if (!LicenseManager.state(this).active) { toast("请先激活 ULTRA"); return; }
            // Generation is refused while the VPN service is running or changing state.
            if (MaxVpnService.active || MaxVpnService.busy) { toast("请先断开 ULTRA，再生成配置"); return; }
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, 220);
        });
        result = label(root, "仅在手机本地处理。兼容副本包含原配置内容，请自行保存，不要公开分享。", 14);

        label(root, "2  在 FlClash 确认导入并启用副本\n已配置本机控制接口并允许访问时，ULTRA 可以切换出口、断开后恢复分流。手动配置时，在「ULTRA-出口」选原节点，在「GLOBAL」选 ULTRA-local。断开后请切回原配置。", 15);
        label(root, "3  在 FlClash 排除 ULTRA\n应用访问控制 → 绕过 / 排除所选应用 → 勾选“雀魂 ULTRA” → 右上角“✓”保存。雀魂客户端和浏览器必须留在 VPN 接管范围内。保留其他已有选择。\n系统的“阻止未使用 VPN 的连接”需要关闭，否则 ULTRA 的授权和云端连接可能被拦截。\n如果 FlClash 的“安全模式”清除了自定义监听，节点加速无法连接：仅对你自己生成的可信配置关闭此项，再重启 FlClash。", 15);
        label(root, "4  选择客户端并启动\nULTRA → 连接 → FlClash 兼容模式 → 选择这次要玩的国际中文服或日服客户端 → 启动兼容服务。开启 FlClash，完全重启雀魂。安装本机 CA、开启加密处理的要求和原来相同。\n换服时，退出上一客户端，在 ULTRA 断开并选中另一个客户端后重新启动；FlClash 保持同一份通用配置。HUD 和自动操作仍按所选客户端分别校准，不会点击另一个客户端。\n使用手动配置时，停止 ULTRA 前请切回原配置。", 15);
        label(root, "Chrome / Edge 网页\n在 ULTRA 选择“手机浏览器”和对应浏览器。开启无障碍服务用于确认当前网址；即使只看 HUD 也需要页面识别。横屏打开雀魂，露出地址栏完成识别，再校准。地址栏隐藏且系统无法提供网址时，会隐藏牌上提示并等待；重新显示地址栏即可恢复。每次只打开一个雀魂标签。", 15);
        label(root, "配置更新与连接提示\n国际中文服、日服以及 Chrome / Edge 的雀魂域名已一起写入配置；在这些入口之间切换无需重新生成。原订阅保留，节点写在 YAML 内时，订阅更新后需重新生成；proxy-providers 的地址和更新周期保持不变。\n通用出口使用本机 23412；节点或出口不可用时会报告错误，不会自动回退直连。UDP/443 会回退 TCP，其他 UDP 通过节点转发。", 14);
        Button check = new Button(this);
        check.setText("检查 FlClash 配置是否已启用");
        root.addView(check);
        check.setOnClickListener(view -> checkListener(true));
        Button saveFallback = new Button(this);
        saveFallback.setText("导入失败？保存文件后导入");
        root.addView(saveFallback);
        saveFallback.setOnClickListener(view -> {
            if (pending == null) { toast("请先选择原配置"); return; }
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/x-yaml").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "ULTRA-FlClash.yaml"), 221);
        });
        Button open = new Button(this);
        open.setText("打开 FlClash");
        root.addView(open);
        open.setOnClickListener(view -> {
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.follow.clash");
            if (intent == null) { toast("请从手机桌面打开 FlClash"); return; }
            startActivity(intent);
        });
        UiKit.decorate(root);
    }

    private TextView label(LinearLayout root, String text, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setPadding(0, 12, 0, 16);
        UiKit.card(root).addView(view);
        return view;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        // A cancelled picker or save dialog drops any pending copy, so the fallback save button
        // then needs a fresh generation.
        if (code != RESULT_OK || data == null || data.getData() == null) {
            pending = null;
            return;
        }
        if (request == 220) {
            Uri uri = data.getData();
            busy = true;
            result.setText("正在本地生成兼容副本…");
            // Settings and the key are read here on the UI thread before the work moves to the
            // worker.
            String target = ConnectionSettings.target(this);
            boolean browser = ConnectionSettings.browser(this);
            String secret = controllerKey.getText().toString();
            worker.execute(() -> {
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    if (input == null) throw new IOException();
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // This checks against a 5 MiB cap (5,242,880 bytes) before writing, so the
                        // buffer never grows past it. Going over lands in the generic failure
                        // message below.
                        if (out.size() + read > 5 * 1024 * 1024) throw new IOException("too large");
                        out.write(buffer, 0, read);
                    }
                    String yaml = new String(out.toByteArray(), StandardCharsets.UTF_8);
                    boolean restored = Backend.get(this).callAttr("remember_flclash_route", yaml, secret).toBoolean();
                    // A failed pairing only aborts when a key was typed. With an empty key,
                    // generation goes on with restored = false.
                    if (!restored && !secret.isEmpty()) {
                        runOnUiThread(() -> { busy = false; result.setText("配对失败。请核对密钥并确认 FlClash 已启动，再选择原配置重试。"); });
                        return;
                    }
                    String generated = Backend.get(this).callAttr("flclash_config", yaml, target, browser, true, restored).toString();
                    runOnUiThread(() -> {
                        busy = false;
                        // busy is cleared first, so a closed screen cannot leave the button
                        // blocked.
                        if (isFinishing() || isDestroyed()) return;
                        pending = generated;
                        // The key is wiped once it has been used successfully.
                        controllerKey.setText("");
                        // If the link hand-off is not possible, the user is sent straight to the
                        // save dialog.
                        if (!offerFileImport(generated)) {
                            result.setText("此版本 FlClash 需要从文件导入，请保存兼容副本。");
                            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/x-yaml").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "ULTRA-FlClash.yaml"), 221);
                        }
                    });
                } catch (Exception error) {
                    // Any failure ends up here, including the size cap, a null stream and backend
                    // errors.
                    runOnUiThread(() -> { busy = false; pending = null; result.setText("生成失败：请选择 5 MB 以内、包含真实节点的原始完整 YAML。请检查是否有同名 ULTRA-local / ULTRA-出口、23412 端口冲突或循环分流。原文件未修改。"); });
                }
            });
        } else if (request == 221 && pending != null) {
            // The copy is consumed once. A second save needs a new generation.
            String prepared = pending;
            pending = null;
            // "wt" truncates the file, so a shorter copy leaves no tail of older content.
            try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "wt")) {
                if (output == null) throw new IOException();
                output.write(prepared.getBytes(StandardCharsets.UTF_8));
                output.flush();
                result.setText("已保存通用配置。请导入 FlClash，将 ULTRA-出口设为真实节点、GLOBAL 设为 ULTRA-local。之后两服和规则 / 全局均沿用此文件。");
            } catch (IOException error) {
                result.setText("保存未完成，请重新生成并选择可写的位置。");
            }
        }
    }

    private boolean offerFileImport(String yaml) {
        try {
            Uri.Builder uri = new Uri.Builder().scheme("flclash").authority("install-config");
            Intent open = new Intent(Intent.ACTION_VIEW, uri.build()).setPackage("com.follow.clash");
            // This returns before offering the YAML when no FlClash activity handles the scheme.
            if (open.resolveActivity(getPackageManager()) == null) return false;
            String link = LocalProfileImport.offer(yaml);
            open.setData(uri.appendQueryParameter("url", link).appendQueryParameter("name", "ULTRA 兼容配置").build());
            startActivity(open);
            result.setText("请在 FlClash 确认导入并启用兼容配置。导入链接两分钟内有效。");
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending copy means the user may be coming back from FlClash, so the listener is
        // checked silently.
        if (pending != null) {
            checkListener(false);
        }
    }

    private void checkListener(boolean manual) {
        worker.execute(() -> {
            boolean active = false;
            try (Socket socket = new Socket()) {
                // This is a SOCKS5 greeting: version 5, one method, method 0 (no auth). A reply of
                // 5,0 means the listener accepted it. Both the connect and the read time out after
                // 800 ms.
                socket.connect(new InetSocketAddress("127.0.0.1", 23412), 800);
                socket.setSoTimeout(800);
                socket.getOutputStream().write(new byte[]{5, 1, 0});
                active = socket.getInputStream().read() == 5 && socket.getInputStream().read() == 0;
            } catch (IOException ignored) {
                // An unreachable listener counts as not ready.
            }
            final boolean ready = active;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (ready) {
                    // The chained flag and profile version 2 are only recorded after a successful
                    // handshake.
                    ConnectionSettings.prefs(this).edit()
                            .putBoolean("flclash_chained", true)
                            .putInt("flclash_profile_version", 2).apply();
                    result.setText("FlClash 专用出口已就绪。返回首页即可开始游戏。");
                } else if (manual) {
                    result.setText("尚未连接到 FlClash 专用出口。请启用兼容副本并启动 FlClash，然后返回检查。");
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        pending = null;
        // shutdown lets queued tasks finish. Their UI callbacks check whether the activity is
        // finishing.
        worker.shutdown();
        super.onDestroy();
    }
}
