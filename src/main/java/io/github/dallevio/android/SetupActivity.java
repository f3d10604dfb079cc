package io.github.dallevio.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.KeyChain;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SetupActivity extends ThemeActivity {
    private FirstRunSetup.CertificateInfo certificate;
    private boolean prepared, working;
    private String error = "", location = "";
    private FirstRunSetup.Trust trust = FirstRunSetup.Trust.UNKNOWN;
    private SetupChecks.Step step = SetupChecks.Step.PREPARE;
    private TextView summary, checks, title, detail;
    private Button next, confirm, withoutAi;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Setup needs an active license. Finishing here leaves the views unset, which render and
        // onResume check for.
        if (!LicenseManager.state(this).active) {
            Toast.makeText(this, "请先激活 ULTRA，再进行首次准备", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        FirstRunSetup.defaults(this);
        LinearLayout root = UiKit.page(this, "快速设置");
        TextView intro = UiKit.label(this, "功能数据与本机证书会自动准备。跟着下方按钮完成系统授权，以后无需重复设置。",
                14, ThemeColors.get(this).muted, false);
        intro.setPadding(0, 0, 0, UiKit.dp(this, 14));
        root.addView(intro);

        LinearLayout status = UiKit.card(root);
        summary = UiKit.label(this, "正在准备…", 19, ThemeColors.get(this).ink, true);
        status.addView(summary);
        checks = UiKit.label(this, "", 14, ThemeColors.get(this).muted, false);
        checks.setPadding(0, UiKit.dp(this, 10), 0, 0);
        status.addView(checks);

        LinearLayout actionCard = UiKit.card(root);
        title = UiKit.label(this, "", 19, ThemeColors.get(this).accent, true);
        actionCard.addView(title);
        detail = UiKit.label(this, "", 14, ThemeColors.get(this).muted, false);
        detail.setPadding(0, UiKit.dp(this, 12), 0, UiKit.dp(this, 12));
        actionCard.addView(detail);
        next = button(actionCard, "正在准备…", this::advance, true);
        confirm = button(actionCard, "系统已安装，但这里未识别", this::manualConfirmation, false);
        withoutAi = button(actionCard, "暂不使用 AI 提示", () -> {
            // Turning AI off changes the ai input to SetupChecks.next. render recomputes the step
            // and shows the AI line as off.
            ConnectionSettings.prefs(this).edit().putBoolean("ai", false).apply();
            render();
        }, false);

        LinearLayout optionsCard = UiKit.card(root);
        // Created with a no-op action because the real listener refers to toggle itself, which
        // isn't assigned until this call returns.
        Button toggle = button(optionsCard, "更多选项  ＋", () -> {}, false);
        LinearLayout options = new LinearLayout(this);
        options.setOrientation(LinearLayout.VERTICAL);
        options.setVisibility(LinearLayout.GONE);
        optionsCard.addView(options);
        toggle.setOnClickListener(v -> {
            boolean open = options.getVisibility() != LinearLayout.VISIBLE;
            options.setVisibility(open ? LinearLayout.VISIBLE : LinearLayout.GONE);
            toggle.setText(open ? "更多选项  −" : "更多选项  ＋");
        });
        button(options, "检查已授予的权限", this::prepare, false);
        button(options, "自动操作 / 网页识别授权",
                () -> openSettings(Settings.ACTION_ACCESSIBILITY_SETTINGS), false);
        options.addView(UiKit.label(this, "只看官方客户端的候选卡片，无需无障碍权限。使用自动打牌时仍需自行校准并点击“开始自动”。",
                13, ThemeColors.get(this).muted, false));
        button(options, "与 FlClash 一起使用", () -> {
            // Mode changes are refused while a connection is active or starting.
            if (!stopped()) return;
            new AlertDialog.Builder(this)
                    .setTitle("切换为 FlClash 兼容模式")
                    .setMessage("会保留 FlClash 的 VPN。需要在兼容配置页面导入自己的配置，并在 FlClash 启用生成的副本。")
                    .setPositiveButton("继续设置", (dialog, which) -> {
                        ConnectionSettings.prefs(this).edit().putString("connection_mode", "flclash").apply();
                        startActivity(new Intent(this, CompatActivity.class));
                    }).setNegativeButton("取消", null).show();
        }, false);
        button(options, "使用独立连接", () -> {
            if (!stopped()) return;
            ConnectionSettings.prefs(this).edit().putString("connection_mode", "independent").apply();
            render();
        }, false);
        button(options, "返回首页选择客户端 / 浏览器", () -> { setResult(RESULT_CANCELED); finish(); }, false);
        button(root, "稍后设置，返回首页", () -> { setResult(RESULT_CANCELED); finish(); }, false);
        UiKit.decorate(root);
        render();
    }

    private Button button(LinearLayout parent, String text, Runnable action, boolean primary) {
        Button value = new Button(this);
        value.setText(text);
        if (primary) value.setTag("primary");
        parent.addView(value, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        value.setOnClickListener(v -> action.run());
        return value;
    }

    private boolean stopped() {
        if (!MaxVpnService.active && !MaxVpnService.busy) return true;
        Toast.makeText(this, "请先断开连接，再进行首次设置", Toast.LENGTH_LONG).show();
        return false;
    }

    private boolean stoppedForPreparation() {
        return !MaxVpnService.active && !MaxVpnService.busy;
    }

    private void prepare() {
        // working blocks overlapping runs. The executor is single-threaded, but repeated onResume
        // calls would otherwise queue duplicates.
        if (working || isFinishing()) return;
        if (!LicenseManager.state(this).active) {
            finish();
            return;
        }
        if (MaxVpnService.active || MaxVpnService.busy) {
            error = "请先断开连接，再进行设置。";
            render();
            return;
        }
        working = true;
        error = "";
        render();
        worker.execute(() -> {
            FirstRunSetup.Trust resultTrust = FirstRunSetup.Trust.UNKNOWN;
            String resultError = "";
            String resultLocation = "";
            FirstRunSetup.CertificateInfo resultCertificate = null;
            try {
                FirstRunSetup.selectTarget(this);
                resultCertificate = FirstRunSetup.certificate(this);
                resultTrust = FirstRunSetup.trust(resultCertificate);
                // The system trust check can't be done by the installer on API 30+, so an
                // uninstalled certificate is also saved as a file. The location text is the only
                // record of whether this save worked, and installCertificate later checks its
                // prefix.
                if (resultTrust != FirstRunSetup.Trust.INSTALLED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) try {
                    FirstRunSetup.saveCertificate(this, resultCertificate);
                    resultLocation = "下载 / ULTRA / " + resultCertificate.name;
                } catch (Exception ignored) {
                    resultLocation = "点击安装时选择证书保存位置";
                }
                // 只有系统已信任证书时才自动开启加密处理。
                if (resultTrust == FirstRunSetup.Trust.INSTALLED && stoppedForPreparation()) {
                    ConnectionSettings.prefs(this).edit().putBoolean("tls", true).apply();
                }
            } catch (Exception ignored) {
                resultError = "准备未完成，请检查授权状态后重试。";
            }
            FirstRunSetup.CertificateInfo finalCertificate = resultCertificate;
            FirstRunSetup.Trust finalTrust = resultTrust;
            String finalError = resultError;
            String finalLocation = resultLocation;
            // Results are applied on the UI thread and dropped if the activity is finishing or
            // destroyed. In that case working stays true, which is harmless because the screen is
            // going away.
            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    certificate = finalCertificate;
                    trust = finalTrust;
                    // A failed preparation leaves certificate null, so prepared is false and the
                    // PREPARE step shows the error text instead of its description.
                    prepared = finalCertificate != null;
                    error = finalError;
                    location = finalLocation;
                    working = false;
                    render();
                }
            });
        });
    }

    private void render() {
        if (summary == null) return;
        // The certificate counts as handled when the system says installed. If trust can't be
        // determined, it also counts when the user has confirmed this exact certificate.
        boolean cert = trust == FirstRunSetup.Trust.INSTALLED
                || (trust == FirstRunSetup.Trust.UNKNOWN && FirstRunSetup.confirmed(this, certificate));
        boolean target = FirstRunSetup.targetInstalled(this);
        boolean tls = ConnectionSettings.prefs(this).getBoolean("tls", false);
        boolean ai = ConnectionSettings.prefs(this).getBoolean("ai", false);
        boolean overlay = Settings.canDrawOverlays(this);
        boolean browser = ConnectionSettings.browser(this);
        boolean accessibility = FirstRunSetup.accessibility(this);
        SetupChecks.Step current = SetupChecks.next(prepared, target, cert, tls, ai, overlay, browser, accessibility);
        step = current;

        summary.setText(working ? "正在自动准备…" : current == SetupChecks.Step.START ? "基础准备已完成" : "还有系统授权需要确认");
        String trustText = trust == FirstRunSetup.Trust.INSTALLED ? "已在系统安装"
                : cert ? "你已确认安装，待游戏连接验证" : "等待系统安装";
        checks.setText((prepared ? "✓  功能数据与本机证书已准备" : "○  正在准备功能数据与证书") + "\n"
                + (target ? "✓  已选择 " + FirstRunSetup.targetLabel(this) : "○  请先安装或选择雀魂客户端") + "\n"
                + (cert ? "✓  " : "○  ") + trustText + "\n"
                + (tls ? "✓  加密处理已开启" : "○  加密处理待开启") + "\n"
                + (!ai ? "—  AI 提示已关闭" : overlay ? "✓  AI 悬浮窗已授权" : "○  AI 悬浮窗待授权"));
        // Manual confirmation is offered only when trust can't be read. A definite answer from the
        // system is not overridden.
        confirm.setVisibility(step == SetupChecks.Step.CERTIFICATE
                && trust == FirstRunSetup.Trust.UNKNOWN && certificate != null
                ? Button.VISIBLE : Button.GONE);
        withoutAi.setVisibility(step == SetupChecks.Step.OVERLAY ? Button.VISIBLE : Button.GONE);
        next.setEnabled(!working);
        confirm.setEnabled(!working);
        switch (step) {
            case PREPARE -> {
                title.setText("自动准备");
                detail.setText(error.isEmpty() ? "准备内置功能数据、本机 AI 模型和这台手机专用的证书，不需要填写服务器地址。" : error);
                next.setText(working ? "正在准备…" : "重新准备");
            }
            case TARGET -> {
                title.setText("选择雀魂入口");
                detail.setText("没有找到已选择的客户端。请先安装官方雀魂，或返回首页在连接设置里选择客户端 / 浏览器。");
                next.setText("返回首页选择");
            }
            case CERTIFICATE -> {
                title.setText("安装本机证书");
                detail.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? "证书位置：" + location + "\n\n点下方按钮进入系统设置，找到“安装证书 → CA 证书”，选择这个文件并按系统提示确认。返回 ULTRA 后会自动检查并开启加密处理。\n\n证书用于读取雀魂的加密游戏消息；保存文件不等于已安装。"
                        : "下一步会打开系统证书安装页面。确认安装后返回，ULTRA 会自动检查并开启加密处理。");
                next.setText("安装加密证书");
            }
            case TLS -> {
                title.setText("开启加密处理");
                detail.setText("证书已准备就绪，开启后可处理加密游戏线路。进入游戏后会继续验证连接是否成功。");
                next.setText("开启并继续");
            }
            case OVERLAY -> {
                title.setText("允许显示 AI 提示");
                detail.setText("下一步打开系统悬浮窗设置。允许“雀魂 ULTRA 显示在其他应用上层”，再返回这里。");
                next.setText("允许悬浮窗");
            }
            case ACCESSIBILITY -> {
                title.setText("允许识别雀魂网页");
                detail.setText("浏览器模式需要无障碍服务确认雀魂页面与位置。下一步在系统中找到“ULTRA 自动打牌”并允许。授权本身不会开启自动操作。");
                next.setText("开启网页识别");
            }
            case START -> {
                title.setText("可以开始使用");
                detail.setText(ConnectionSettings.compatible(this)
                        ? "请确认 FlClash 已启用兼容副本、排除了 ULTRA。节点加速需选择 ULTRA-出口；全局模式还需把 GLOBAL 选为 ULTRA-local。先完全退出雀魂，再启动兼容服务并打开游戏。"
                        : "先完全退出雀魂，点下方按钮启动连接并打开游戏。首次启动还需确认 Android 的 VPN 授权；通知权限可按需允许。");
                next.setText("开始游戏");
            }
        }
        // Auto-continues only for callers that asked with start_when_ready. The
        // stoppedForPreparation check comes first so advance's toast never fires here. Returning
        // skips the busy override below, since advance finishes the activity.
        if (current == SetupChecks.Step.START && !working && !isFinishing()
                && stoppedForPreparation()
                && getIntent().getBooleanExtra("start_when_ready", false)) {
            advance();
            return;
        }
        // Must run after the switch, because it overrides the step text and the enabled state the
        // switch just set.
        if (MaxVpnService.active || MaxVpnService.busy) {
            next.setEnabled(false);
            detail.setText("请先返回首页断开当前连接，再进行设置。");
        }
    }

    private void advance() {
        // Every step is blocked while the connection is active or busy. The toast explains why
        // nothing happened.
        if (!stopped()) return;
        switch (step) {
            case PREPARE -> prepare();
            case TARGET -> { setResult(RESULT_CANCELED); finish(); }
            case CERTIFICATE -> installCertificate();
            case TLS -> {
                ConnectionSettings.prefs(this).edit().putBoolean("tls", true).apply();
                render();
            }
            case OVERLAY -> {
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception unavailable) {
                    openSettings(Settings.ACTION_SETTINGS);
                }
            }
            case ACCESSIBILITY -> openSettings(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            case START -> {
                // Marks setup done and clears the offer flag in one edit.
                FirstRunSetup.prefs(this).edit().putBoolean("completed", true)
                        .putBoolean("offer", false).apply();
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void installCertificate() {
        if (certificate == null) return;
        // Android 11 以下先尝试系统凭据安装器，失败时回到手动保存流程。
        FirstRunSetup.prefs(this).edit()
                .putString("pending_tls_fingerprint", certificate.fingerprint).apply();
        // Below Android 11 the KeyChain installer is used. Its result (202) needs no handling
        // because onResume re-checks trust. If launching it throws, the R check below fails and
        // the file picker is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) try {
            Intent intent = KeyChain.createInstallIntent();
            intent.putExtra(KeyChain.EXTRA_CERTIFICATE, certificate.encoded);
            intent.putExtra(KeyChain.EXTRA_NAME, "ULTRA 本机证书");
            startActivityForResult(intent, 202);
            return;
        } catch (Exception ignored) { }
        // This prefix is only set when prepare managed to save the file, so the user can go
        // straight to security settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && location.startsWith("下载 /")) {
            // 证书已保存到下载目录，直接打开系统安全设置。
            openSettings(Settings.ACTION_SECURITY_SETTINGS);
            return;
        }
        // Otherwise the user picks where to save, and onActivityResult (201) writes the bytes.
        try {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/x-x509-ca-cert")
                    .putExtra(Intent.EXTRA_TITLE, certificate.name), 201);
        } catch (Exception unavailable) {
            Toast.makeText(this, "系统文件选择器不可用，请在诊断页导出证书后安装", Toast.LENGTH_LONG).show();
        }
    }

    private void showInstallGuide() {
        new AlertDialog.Builder(this)
                .setTitle("在系统中安装 CA 证书")
                .setMessage("文件：" + certificate.name + "\n位置：" + location
                        + "\n\n进入“安全 / 更多安全设置 → 加密与凭据 → 安装证书 → CA 证书”。不同手机名称可能不同，可在系统设置搜索“CA 证书”。\n\n完成后返回 ULTRA，会自动检查安装结果。")
                .setPositiveButton("打开系统安全设置", (dialog, value) -> openSettings(Settings.ACTION_SECURITY_SETTINGS))
                .setNegativeButton("稍后", null).show();
    }

    private void manualConfirmation() {
        if (certificate == null || !stopped()) return;
        new AlertDialog.Builder(this)
                .setTitle("仅在已安装后确认")
                .setMessage("请先在系统的“受信任凭据 → 用户”中确认本机 ULTRA 证书。\nSHA-256：\n"
                        + certificate.fingerprint + "\n\n仅保存文件不算安装。手动确认后仍需在游戏中验证是否接受此证书。")
                .setPositiveButton("已核对本机证书，继续", (dialog, value) -> {
                    // Saving the fingerprint ties the manual confirmation to this certificate. A
                    // regenerated one would no longer count as confirmed.
                    FirstRunSetup.prefs(this).edit().putString("confirmed_fingerprint", certificate.fingerprint).apply();
                    ConnectionSettings.prefs(this).edit().putBoolean("tls", true).apply();
                    render();
                }).setNegativeButton("返回检查", null).show();
    }

    private void openSettings(String action) {
        try { startActivity(new Intent(action)); }
        catch (Exception unavailable) { Toast.makeText(this, "请在手机系统设置中完成对应授权，再返回 ULTRA", Toast.LENGTH_LONG).show(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and after each return from system settings, so trust is re-checked
        // every time. summary is null when onCreate exited early for an inactive license.
        if (summary != null) prepare();
    }

    /**
     * shutdown doesn't cancel a running preparation. Its UI callback is skipped by the isDestroyed
     * check.
     */
    @Override
    protected void onDestroy() { worker.shutdown(); super.onDestroy(); }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 把证书写入用户选择的位置，再提示在系统设置中安装。
        if (request == 201 && result == RESULT_OK && data != null && data.getData() != null && certificate != null) {
            // A null stream is treated as a failed write. location changes only after the bytes
            // are written.
            try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "w")) {
                if (output == null) throw new IOException();
                output.write(certificate.encoded);
                location = "你刚选择的保存位置";
                showInstallGuide();
            } catch (Exception ignored) {
                Toast.makeText(this, "证书保存失败，请重新选择位置", Toast.LENGTH_LONG).show();
            }
        }
    }
}
