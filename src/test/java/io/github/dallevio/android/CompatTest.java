/*
 * Tests the screen that builds a compatible copy of an external proxy client's YAML profile,
 * opened through home, first-time setup, more options and a confirmation dialog. A picked file is
 * delivered through the content resolver. From there the copy goes one of two ways. If a
 * controller key is given and the client accepts its link scheme, the copy is served once over a
 * loopback URL carried in the link. Otherwise the user is asked to save it through a
 * create-document result. A third test checks that the client's exit listener answers a SOCKS5
 * greeting and that the screen records a positive check in the connection prefs.
 */
package io.github.dallevio.android;

import static io.github.dallevio.android.Fixtures.click;
import static io.github.dallevio.android.Fixtures.root;
import static io.github.dallevio.android.Fixtures.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The FlClash screen, opened the way the app opens it: home → 首次设置 → 与 FlClash 一起使用. */
@RunWith(RobolectricTestRunner.class)
public class CompatTest {
    /**
     * A minimal profile with one proxy node. Its node name must reappear in the generated copy.
     */
    private static final String NODE = "proxies:\n  - {name: 香港, type: ss, server: 203.0.113.5, port: 8388, cipher: aes-128-gcm, password: pw}\n";
    /**
     * The connection prefs, where the listener check records its result and the profile version.
     */
    private final SharedPreferences prefs = ConnectionSettings.prefs(RuntimeEnvironment.getApplication());
    private CompatActivity compat;

    @Before public void open() throws Exception {
        Fixtures.fresh();
        Fixtures.licence();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(root(home), "国际中文服");
        click(root(home), "首次设置");
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Its preparation ends here, so that no late result of it reaches a later test.
        Fixtures.waitFor(() -> !Fixtures.texts(root(setup)).contains("正在自动准备…"));
        click(root(setup), "更多选项  ＋");
        click(root(setup), "与 FlClash 一起使用");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dialog's click handler, so the compat screen's intent has been started before
        // it is read.
        ShadowLooper.idleMainLooper();
        compat = Robolectric.buildActivity(CompatActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
    }

    /** With a controller key: paired, generated, served once to FlClash over loopback. */
    @Test public void handedToFlClash() throws Exception {
        // Registering an activity with a VIEW filter for the client's scheme lets the package
        // manager resolve the link the screen sends.
        ComponentName flclash = new ComponentName("com.follow.clash", "com.follow.clash.MainActivity");
        var packages = shadowOf(compat.getPackageManager());
        packages.addActivityIfNotPresent(flclash);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("flclash");
        packages.addIntentFilterForActivity(flclash, filter);
        // A loopback HTTP server on an ephemeral port answers /version with 200 only when the
        // Bearer token equals the typed key, and with 401 otherwise.
        HttpServer controller = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        controller.createContext("/version", exchange -> {
            exchange.sendResponseHeaders("Bearer s3cret".equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, -1);
            exchange.close();
        });
        controller.start();
        try {
            key().setText("s3cret");
            // The picked profile points its external-controller at this server's port, so the
            // screen can check the key before generating the copy.
            pick("external-controller: 127.0.0.1:" + controller.getAddress().getPort() + "\n" + NODE);
            shows("请在 FlClash 确认导入并启用兼容配置。导入链接两分钟内有效。");
        } finally {
            // The server is stopped only after the success text appears, because the key check
            // happens during generation.
            controller.stop(0);
        }
        Uri link = shadowOf(compat).getNextStartedActivity().getData();
        assertEquals("flclash://install-config", link.getScheme() + "://" + link.getAuthority());
        // The link carries the copy's address in its url parameter. The first fetch gets the copy;
        // the second must fail with an IOException because the copy is served only once.
        String copy = fetch(link.getQueryParameter("url"));
        assertTrue(copy, copy.contains("secret: s3cret") && copy.contains("ULTRA-local") && copy.contains("香港"));
        assertThrows(IOException.class, () -> fetch(link.getQueryParameter("url")));
    }

    /** Without a key, and no FlClash that takes a link: saved through the file dialog; a refused YAML. */
    @Test public void savedAndRefused() throws Exception {
        pick(NODE);
        shows("此版本 FlClash 需要从文件导入，请保存兼容副本。");
        var save = shadowOf(compat).getNextStartedActivityForResult();
        // The save uses its own request code, 221, separate from the picker's 220.
        assertEquals(221, save.requestCode);
        Uri target = Uri.parse("content://documents/ULTRA-FlClash.yaml");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Writes to the target Uri are collected in this byte stream, so the saved copy can be
        // read back.
        shadowOf(compat.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(compat).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(target));
        String copy = saved.toString(StandardCharsets.UTF_8);
        // The saved copy routes the game process to ULTRA-local and contains no controller secret,
        // since no key was typed.
        assertTrue(copy, copy.contains("PROCESS-NAME,com.soulgamechst.majsoul,ULTRA-local") && !copy.contains("secret"));
        assertTrue(texts(root(compat)).contains("已保存通用配置。"));
        click(root(compat), "导入失败？保存文件后导入");  // the copy is used once
        assertEquals("请先选择原配置", ShadowToast.getTextOfLatestToast());

        // A profile with an empty proxies list produces the generation-failure text.
        pick("proxies: []\n");
        shows("生成失败：请选择 5 MB 以内、包含真实节点的原始完整 YAML。");
    }

    /** The check greets FlClash's exit listener on loopback port 23412 the way SOCKS5 does. */
    @Test public void listenerCheck() throws Exception {
        // With nothing listening on the port, the check reports no connection and writes no flag.
        click(root(compat), "检查 FlClash 配置是否已启用");
        shows("尚未连接到 FlClash 专用出口。");
        assertFalse(prefs.contains("flclash_chained"));
        byte[] greeting = new byte[3];
        try (ServerSocket exit = new ServerSocket(23412, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket client = exit.accept()) {
                    client.getInputStream().readNBytes(greeting, 0, 3);
                    client.getOutputStream().write(new byte[]{5, 0});
                } catch (IOException ignored) { }
            }).start();
            click(root(compat), "检查 FlClash 配置是否已启用");
            shows("FlClash 专用出口已就绪。返回首页即可开始游戏。");
        }
        // The greeting must be version 5, one method, method 0 (no authentication).
        assertArrayEquals(new byte[]{5, 1, 0}, greeting);
        assertTrue(prefs.getBoolean("flclash_chained", false));
        // A passing check stores the chained flag and profile version 2.
        assertEquals(2, prefs.getInt("flclash_profile_version", 0));
    }

    /**
     * Taps import, expects the picker with request code 220, and answers it with a content Uri
     * serving the YAML. The Uri is named from yaml.hashCode, so each profile gets its own Uri.
     */
    private void pick(String yaml) {
        click(root(compat), "导入配置并生成兼容副本");
        var picker = shadowOf(compat).getNextStartedActivityForResult();
        assertEquals(220, picker.requestCode);
        Uri uri = Uri.parse("content://documents/" + yaml.hashCode() + ".yaml");
        shadowOf(compat.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)));
        shadowOf(compat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Polls until some text on the compat screen equals this text.
     */
    private void shows(String text) throws InterruptedException {
        Fixtures.waitFor(() -> texts(root(compat)).contains(text));
    }

    /**
     * The controller key field, found by its hint.
     */
    private EditText key() { return Fixtures.field(root(compat), "FlClash 本机控制器密钥"); }

    /**
     * Fetches with 2 s connect and read timeouts. getInputStream throws an IOException on a
     * refused connection or an error status, which is what the one-time check relies on.
     */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(2000);
        try (InputStream input = connection.getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
