package io.github.dallevio.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.chaquo.python.PyObject;

import hev.htproxy.TProxyService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground VPN service that runs at most one Run at a time. The static fields publish connection
 * state to other components, and every state change is made on the main looper.
 */
public final class MaxVpnService extends VpnService {
    public static final String STOP = "io.github.dallevio.STOP";
    public static final String SHOW_AI = "io.github.dallevio.SHOW_AI";
    public static final String CALIBRATE_AI = "io.github.dallevio.CALIBRATE_AI";
    public static final String LAUNCH_TOKEN = "launch_token";
    public static volatile boolean active;
    public static volatile boolean busy;
    public static volatile String status = "未连接";
    public static volatile long launchToken;
    private static volatile MaxVpnService owner;
    /**
     * Each background queue is single-threaded, so its tasks run in order. Backend start and stop
     * share worker, so a stop task always runs after any start task already queued.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * establish() and the tunnel teardown share this queue, so teardown never runs before a
     * pending establish has finished.
     */
    private static final ExecutorService tunnelWorker = Executors.newSingleThreadExecutor();
    /**
     * Kept separate so Backend.cancel is not stuck behind a worker task that is blocked in start.
     */
    private static final ExecutorService canceller = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;
    private Run current;
    private final Runnable monitor = new Runnable() {
        @Override public void run() {
            Run run = current;
            // Stops rescheduling itself once the run is stale or stopping. Otherwise it re-checks
            // the licence and the native tunnel every 2000 ms.
            if (run == null || !owns(run) || !active || run.stopping) return;
            LicenseManager.tick(MaxVpnService.this);
            if (!LicenseManager.state(MaxVpnService.this).active) {
                requestStop(run, "授权已到期", "license_inactive");
            } else if (run.vpn && (run.nativeTunnel == null || !run.nativeTunnel.TProxyIsRunning())) {
                requestStop(run, "隧道意外退出，请查看诊断", "tunnel_exited");
            } else {
                handler.postDelayed(this, 2000);
            }
        }
    };
    private final Runnable cloudMonitor = new Runnable() {
        @Override public void run() {
            Run run = current;
            // Polls every 750 ms, and only for runs started with AI enabled.
            if (run == null || !owns(run) || !active || run.stopping || !run.ai) return;
            CloudSessions.poll(MaxVpnService.this, run.token);
            handler.postDelayed(this, 750);
        }
    };
    private AiOverlay aiOverlay;

    /**
     * Settings are read once when the run is created, so changing preferences mid-run does not
     * affect it. The token is unique per run and tags its backend work and trace entries.
     */
    private static final class Run {
        final String token = Long.toString(SystemClock.elapsedRealtimeNanos());
        int startId;
        final String pkg;
        final boolean vpn;
        final boolean browser;
        final boolean chained;
        final boolean tls;
        final boolean ai;
        ParcelFileDescriptor tun;
        TProxyService nativeTunnel;
        volatile boolean stopping;
        volatile boolean backendStarted;
        String stopStatus;
        long stopAt;

        Run(MaxVpnService service, int startId) {
            this.startId = startId;
            pkg = ConnectionSettings.target(service);
            vpn = !ConnectionSettings.compatible(service);
            browser = ConnectionSettings.browser(service);
            chained = ConnectionSettings.chained(service);
            tls = service.getSharedPreferences("app", MODE_PRIVATE).getBoolean("tls", false);
            ai = service.getSharedPreferences("app", MODE_PRIVATE).getBoolean("ai", false);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        ConnectionTrace.initialize(this);
    }

    /**
     * Callbacks posted for an older run, or from an old service instance, check this and then do
     * nothing.
     */
    private boolean owns(Run run) {
        return owner == this && current == run && !destroyed;
    }

    /**
     * Other components use this to reject work carrying the token of a run that has ended or been
     * replaced.
     */
    static boolean currentRun(String token) {
        MaxVpnService service = owner;
        Run run = service == null ? null : service.current;
        return run != null && service.owns(run) && active && !run.stopping && run.token.equals(token);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Every command raises the start id, so the run's own stop must carry the latest one.
        if (current != null) current.startId = id;
        if (intent != null && STOP.equals(intent.getAction())) {
            Run run = current;
            // With no run in progress, only this start request is dropped.
            if (run != null) requestStop(run, "已断开", "stop_intent");
            else stopSelfResult(id);
            return START_NOT_STICKY;
        }
        if (intent != null && (SHOW_AI.equals(intent.getAction()) || CALIBRATE_AI.equals(intent.getAction()))) {
            if (active && aiOverlay != null) {
                aiOverlay.show();
                if (CALIBRATE_AI.equals(intent.getAction())) aiOverlay.calibrate();
            }
            return START_NOT_STICKY;
        }
        // A new start is ignored while any run is live, in this instance or another one. A run
        // that is already stopping may be replaced.
        if (destroyed || (current != null && !current.stopping)
                || (owner != null && owner != this && owner.current != null && !owner.current.stopping)) {
            return START_NOT_STICKY;
        }
        final Run run = new Run(this, id);
        current = run;
        owner = this;
        ConnectionTrace.add(run.token, "start_requested", 0, run.vpn ? "independent" : "flclash");
        // Without the extra, the token is 0, the same value a stop resets it to.
        launchToken = intent != null ? intent.getLongExtra(LAUNCH_TOKEN, 0) : 0;
        active = false;
        busy = true;
        status = "正在启动本地代理…";
        // Goes into the foreground before any slow work and before a possible early stop.
        notification(status);
        if (!LicenseManager.state(this).active) {
            requestStop(run, "未激活或授权已到期", "license_inactive");
            return START_NOT_STICKY;
        }
        worker.execute(() -> {
            try {
                // The stopping flag is checked again after each blocking step, because a stop can
                // arrive while this task waits.
                if (run.stopping) return;
                if (run.pkg.isEmpty() || run.pkg.equals(getPackageName())) throw new IOException("请选择已安装的雀魂客户端");
                getPackageManager().getApplicationInfo(run.pkg, 0);
                if (run.browser && !BrowserPolicy.supported(run.pkg)) throw new IOException("请选择 Chrome 或 Edge 浏览器");
                PyObject python = Backend.get(this);
                if (run.stopping) return;
                python.callAttr("configure_cloud", run.ai ? CloudAiSettings.bundle(this).toString() : "{}");
                python.callAttr("configure_transport", run.browser, run.chained);
                // This is set before the stopping check, so the stop task queued on worker knows
                // to call Backend.stop.
                run.backendStarted = true;
                if (run.stopping) { Backend.cancel(run.token); return; }
                python.callAttr("start", run.tls, run.ai, run.token);
                tunnelWorker.execute(() -> establish(run));
            } catch (Exception | LinkageError e) {
                handler.post(() -> {
                    if (!run.stopping) requestStop(run, "启动失败：" + e.getMessage(), "start_failed_" + e.getClass().getSimpleName());
                });
            }
        });
        return START_NOT_STICKY;
    }

    private void establish(Run run) {
        try {
            if (run.stopping) return;
            LicenseManager.requireActive(this);
            if (run.vpn) {
                // Only the target package is routed into the tunnel, for all IPv4 and IPv6
                // traffic. The addresses and DNS server must match tunnel.yml below.
                Builder builder = new Builder().setSession("雀魂 ULTRA · 仅雀魂").setMtu(1500)
                        .addAddress("198.18.0.1", 30).addRoute("0.0.0.0", 0)
                        .addAddress("fd00:6d61:7800::1", 126).addRoute("::", 0)
                        .addDnsServer("198.18.0.2").addAllowedApplication(run.pkg)
                        .setConfigureIntent(PendingIntent.getActivity(this, 0, new Intent(this,
                                MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false);
                run.tun = builder.establish();
                // establish() returns null when VPN permission has been withdrawn.
                if (run.tun == null) throw new IOException("VPN 授权已撤销");
                File config = new File(getFilesDir(), "tunnel.yml");
                try (OutputStream out = new FileOutputStream(config)) {
                    out.write(("tunnel:\n  mtu: 1500\n  ipv4: 198.18.0.1\n"
                            + "  ipv6: 'fd00:6d61:7800::1'\nsocks5:\n  address: 127.0.0.1\n"
                            + "  port: 23410\n  udp: udp\nmapdns:\n  address: 198.18.0.2\n"
                            + "  port: 53\n  network: 100.64.0.0\n  netmask: 255.192.0.0\n"
                            + "  cache-size: 10000\nmisc:\n  log-level: warn\n"
                            + "  connect-timeout: 15000\n  tcp-read-write-timeout: 300000\n")
                            .getBytes(StandardCharsets.UTF_8));
                }
                run.nativeTunnel = new TProxyService();
                if (!run.nativeTunnel.TProxyStartService(config.getAbsolutePath(), run.tun.getFd()))
                    throw new IOException("原生隧道启动失败");
            }
            // The result is applied on the main thread. It is dropped if the run was stopped or
            // replaced in the meantime.
            handler.post(() -> {
                if (owns(run) && !run.stopping) {
                    active = true;
                    busy = false;
                    status = run.vpn
                            ? "独立连接已启动 · 等待游戏消息"
                            : run.chained ? "FlClash 节点加速已启用 · 等待游戏消息" : "FlClash 兼容服务已启动 · 直连出口";
                    notification(status);
                    handler.postDelayed(monitor, 2000);
                    if (run.ai) {
                        aiOverlay = new AiOverlay(this);
                        aiOverlay.show();
                        handler.post(cloudMonitor);
                    }
                    changed();
                }
            });
        } catch (Exception | LinkageError e) {
            handler.post(() -> { if (!run.stopping) requestStop(run, "启动失败：" + e.getMessage(), "start_failed_" + e.getClass().getSimpleName()); });
        }
    }

    private void notification(String text) {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("vpn",
                "本地连接服务", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, MaxVpnService.class)
                .setAction(STOP), PendingIntent.FLAG_IMMUTABLE);
        // Every call reuses notification id 42, so the single ongoing notification is updated in
        // place.
        startForeground(42, new Notification.Builder(this, "vpn").setContentTitle("雀魂 ULTRA")
                .setContentText(text).setSmallIcon(R.drawable.ic_max).setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "断开", stop).build())
                .setOngoing(true).build());
    }

    private void changed() {
        sendBroadcast(new Intent("io.github.dallevio.CONNECTION_CHANGED").setPackage(getPackageName()));
    }

    private void requestStop(Run run, String nextStatus, String reason) {
        // This hops to the main thread so run and static state change on one thread only. The
        // stopping flag makes repeat calls no-ops.
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(() -> requestStop(run, nextStatus, reason)); return; }
        if (run.stopping) return;
        run.stopping = true;
        run.stopStatus = nextStatus;
        run.stopAt = SystemClock.elapsedRealtime();
        ConnectionTrace.add(run.token, "stop_requested", 0, reason);
        if (current == run) {
            handler.removeCallbacks(monitor);
            handler.removeCallbacks(cloudMonitor);
            if (aiOverlay != null) { aiOverlay.close(); aiOverlay = null; }
        }
        if (owns(run)) {
            active = false;
            busy = true;
            launchToken = 0;
            status = "正在释放连接…";
            BrowserSurface.clear();
            AutoPlayService.waitForState("等待重新连接");
            changed();
        }
        // Cancel is sent at once on its own queue, while the slower teardown continues on the
        // other queues.
        canceller.execute(() -> { Backend.cancel(run.token); ConnectionTrace.add(run.token, "cancel_sent", SystemClock.elapsedRealtime() - run.stopAt); });
        tunnelWorker.execute(() -> {
            try { if (run.nativeTunnel != null) run.nativeTunnel.TProxyStopService(); }
            catch (Exception | LinkageError e) { Log.w("ULTRA", "Tunnel stop failed", e); }
            finally {
                // References are cleared even when the native stop throws, so a second close
                // cannot happen.
                run.nativeTunnel = null;
                if (run.tun != null) { try { run.tun.close(); } catch (IOException ignored) {} run.tun = null; }
            }
            ConnectionTrace.add(run.token, "vpn_released", SystemClock.elapsedRealtime() - run.stopAt);
            handler.post(() -> {
                if (!owns(run)) return;
                active = false;
                busy = false;
                status = nextStatus;
                stopForeground(STOP_FOREGROUND_REMOVE);
                changed();
                // The service stops after 1 s, and only if no newer run has taken over.
                // stopSelfResult with an older start id does not stop the service.
                handler.postDelayed(() -> { if (owns(run) && run.stopping) stopSelfResult(run.startId); }, 1000);
            });
        });
        worker.execute(() -> {
            // If stop fails, the release is recorded as pending rather than retried.
            try { if (run.backendStarted) Backend.stop(run.token); ConnectionTrace.add(run.token, "proxy_released", SystemClock.elapsedRealtime() - run.stopAt); }
            catch (Exception ignored) { ConnectionTrace.add(run.token, "proxy_release_pending", SystemClock.elapsedRealtime() - run.stopAt); }
        });
    }

    /**
     * Revocation matters only for runs that opened their own VPN.
     */
    @Override public void onRevoke() { Run run = current; if (run != null && run.vpn) requestStop(run, "已断开", "vpn_revoked"); }

    @Override public void onDestroy() {
        destroyed = true;
        handler.removeCallbacks(monitor);
        handler.removeCallbacks(cloudMonitor);
        Run run = current;
        String message = "连接服务已结束，请查看诊断";
        if (run != null) requestStop(run, message, "service_destroyed");
        // Only the owning instance resets the shared state. The status keeps the run's own stop
        // message when it has one.
        if (owner == this) { owner = null; active = false; busy = false; launchToken = 0; status = run == null || run.stopStatus == null ? message : run.stopStatus; }
        super.onDestroy();
    }
}
