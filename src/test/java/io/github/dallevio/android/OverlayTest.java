/*
 * Runs MaxVpnService with a licence, the AI on, the CN client installed and overlay permission
 * granted, then works the AI panel window that the service adds through the window manager. Game
 * states are fed in as JSON with Runtime.game, and until() advances the main looper 50 ms at a
 * time so the panel's 300 ms poll picks them up. The tests click and drag the panel's views, draw
 * the HUD onto a recording Canvas, answer its dialogs, and read back the preferences and backend
 * calls the panel made.
 */
package io.github.dallevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import io.github.dallevio.android.host.VpnDeviceShadow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import maxbridge.Runtime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** The AI panel as MaxVpnService shows it, rendering the stand-in's ai_status. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnDeviceShadow.class)
public class OverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A four-player recommendation with two candidates: a 5m discard at 0.62 and a reach at 0.3,
     * plus a hand label and an action label. Keys and strings are unquoted or single-quoted, which
     * org.json's lenient parser accepts.
     */
    private static final String CARDS = "{phase:'recommendation',decision_id:7,players:4,seat:0,"
            + "source:'local',latency_ms:12,candidates:[{action:{type:'dahai',pai:'5m',tsumogiri:false},"
            + "weight:0.62},{action:{type:'reach',pai:'E'},weight:0.3}],hand_labels:[{slot:4,rank:1,"
            + "weight:0.62}],action_labels:[{operation:'reach',x:10.875,y:7,rank:2,weight:0.3}]}";

    @Before public void start() throws Exception {
        Fixtures.fresh();
        Fixtures.licence();
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("ai", true)
                .putString("package", ClientPolicy.CN).commit();
        PackageInfo client = new PackageInfo();
        client.packageName = ClientPolicy.CN;
        client.applicationInfo = new ApplicationInfo();
        client.applicationInfo.packageName = ClientPolicy.CN;
        shadowOf(app.getPackageManager()).installPackage(client);
        // Granted before connect(), so the panel window is added as soon as the service starts.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts the connection as the home screen does and returns the panel it shows. */
    private View connect() throws Exception {
        // The token is given by hand because no home screen starts the service here.
        Robolectric.buildService(MaxVpnService.class, new Intent(app, MaxVpnService.class)
                .putExtra(MaxVpnService.LAUNCH_TOKEN, 1L)).create().startCommand(0, 1);
        until(() -> MaxVpnService.active && !windows().isEmpty());
        // The panel is the first window the service added.
        return windows().get(0);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * The overlay polls every 300 ms of the main looper's clock, so the clock moves on here while
     * the service's and overlay's workers run on real threads.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        Fixtures.waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /**
     * Unlike Fixtures.first, this walk collects hidden views too.
     */
    private static <T extends View> List<T> all(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) all(group.getChildAt(i), type, out);
        return out;
    }

    /**
     * Down at (100,100), then move and up at (100+dx, 100+dy) at event times 0, 10 and 20 ms. A
     * drag of (0,0) therefore acts as a tap.
     */
    private static void drag(View view, float dx, float dy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    /**
     * The window's position, which drags change.
     */
    private static WindowManager.LayoutParams at(View panel) {
        return (WindowManager.LayoutParams) panel.getLayoutParams();
    }

    @Test @Config(qualifiers = "w640dp-h360dp")
    public void panelRendersStatusCardsComparisonsAndHud() throws Exception {
        View panel = connect();
        until(() -> Fixtures.texts(panel).contains("ULTRA AI · 等待牌局"));
        // Before any game state, the panel shows the waiting header and the loading text.
        assertTrue(Fixtures.texts(panel).contains("正在读取状态…"));

        Runtime.game(new JSONObject(CARDS));
        until(() -> Fixtures.texts(panel).contains("手切"));
        String cards = Fixtures.texts(panel);
        // The weights 0.62 and 0.3 from CARDS show as 62% and 30%.
        assertTrue(cards, cards.contains("62%") && cards.contains("立直") && cards.contains("30%"));
        // The source line carries the local source, four players and 12 ms, all from CARDS.
        assertTrue(cards, cards.contains("本机模型 · 本机 · 四麻 · 12 ms"));

        // Hand mode: the badges go onto the game through the HUD window, the cards step aside.
        Fixtures.click(panel, "候选卡片");
        assertEquals("hand", app.getSharedPreferences("app", Context.MODE_PRIVATE).getString("ai_view_mode", ""));
        until(() -> Fixtures.find(panel, "牌上概率") != null && !Fixtures.texts(panel).contains("手切"));
        // The HUD is a window of its own, found by type among the window manager's views, and it
        // must be laid out before it is drawn.
        AiHud hud = (AiHud) windows().stream().filter(view -> view instanceof AiHud).findFirst().orElseThrow();
        until(() -> hud.getWidth() > 0);
        List<String> drawn = new ArrayList<>();
        // The Canvas records every drawText string, so the test sees what the HUD draws without
        // reading pixels: 62, 30 and 立直 from CARDS.
        hud.draw(new Canvas() {
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); }
        });
        assertTrue(drawn.toString(), drawn.contains("62") && drawn.contains("立直") && drawn.contains("30"));
        Fixtures.click(panel, "牌上概率");
        Fixtures.click(panel, "双模式");
        // Moving on through the modes to 双模式 removes the HUD window.
        until(() -> !windows().contains(hud));

        // Two providers side by side, each with its model code; a row without rows waits.
        Runtime.game(new JSONObject(CARDS).put("comparisons", new JSONObject("{a:[{id:'akagi',"
                + "model:'manplus_1_2',candidates:[{action:{type:'dahai',pai:'5m'},weight:0.62}]},"
                + "{id:'flyagent',model:'x-v3b',candidates:[]}]}").getJSONArray("a")));
        // manplus_1_2 is shown as MP1.2 and x-v3b as V3B. The flyagent entry has no candidates, so
        // it shows the fetching text.
        until(() -> Fixtures.texts(panel).contains("MP1.2"));
        String compared = Fixtures.texts(panel);
        assertTrue(compared, compared.contains("云策") && compared.contains("星弈") && compared.contains("V3B")
                && compared.contains("打 5 万 62%") && compared.contains("正在获取建议…")
                && compared.contains("生效 · 本机"));

        // Fold to the primary's card, then back.
        Fixtures.click(panel, "−");
        assertNotNull(Fixtures.find(panel, "主控建议"));
        assertNull(Fixtures.find(panel, "候选卡片"));
        Fixtures.click(panel, "+");
        assertNotNull(Fixtures.find(panel, "ULTRA  AI"));

        // The orb: dragged past the touch slop it moves without opening; a tap opens the panel.
        Fixtures.click(panel, "◉");
        TextView orb = (TextView) Fixtures.find(panel, "本机\n4P");
        assertNotNull(Fixtures.texts(panel), orb);
        int x = at(panel).x, y = at(panel).y;
        drag(orb, -60, 40);
        // The window moves by exactly the drag: x − 60 and y + 40.
        assertEquals(x - 60, at(panel).x);
        assertEquals(y + 40, at(panel).y);
        assertTrue(orb.isShown());
        // The zero-length drag is a tap, which opens the panel and hides the orb.
        drag(orb, 0, 0);
        assertFalse(orb.isShown());
        x = at(panel).x;
        // The open panel can also be dragged by its title.
        drag(Fixtures.find(panel, "ULTRA  AI"), 30, 20);
        assertEquals(x + 30, at(panel).x);

        // A theme change re-renders the panel in the new colours.
        TextView legend = (TextView) Fixtures.find(panel, "概率≠胜率");
        assertEquals(ThemeColors.FELT.muted, legend.getCurrentTextColor());
        ThemeColors.select(app, "paper");
        // The theme change is picked up without reopening the panel; until() waits for the
        // re-render.
        until(() -> legend.getCurrentTextColor() == ThemeColors.PAPER.muted);
    }

    @Test public void primarySwitchAndModelPicker() throws Exception {
        // The stored 云策 account lists one three-player and one four-player model; the picker's
        // spinners are later set to index 1.
        CloudAiSettings.save(app, new JSONObject("{enabled:true,base_url:'https://akagi.invalid',key:'k-1',"
                + "models:[{id:'3p-fast',desc:'Fast',game:'3p'},{id:'4p-deep',desc:'Deep',game:'4p'}]}"));
        View panel = connect();
        // An akagi comparison with no candidates puts the 云策 row on the panel.
        Runtime.game(new JSONObject(CARDS).put("comparisons", new JSONArray("[{id:'akagi',candidates:[]}]")));
        AiComparisonView rows = all(panel, AiComparisonView.class, new ArrayList<>()).get(0);
        until(() -> Fixtures.find(rows, "云策") != null && Fixtures.texts(panel).contains("生效 · 云策"));

        // Apply sends the picked models to the backend and stores them with the 云策 account.
        ((View) Fixtures.find(rows, "云策").getParent()).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        until(() -> picker.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        for (Spinner spinner : all(picker.getWindow().getDecorView(), Spinner.class, new ArrayList<>()))
            spinner.setSelection(1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "模型设置已应用，并按对局人数使用".equals(ShadowToast.getTextOfLatestToast()));
        // ai_set_models got akagi, the three-player and four-player model ids, and -1.
        assertEquals("[\"akagi\",\"3p-fast\",\"4p-deep\",-1]", Runtime.calls("ai_set_models").get(0).toString());
        JSONObject saved = CloudAiSettings.readAkagi(app);
        assertEquals("3p-fast", saved.getString("model3"));
        assertEquals("4p-deep", saved.getString("model4"));

        // Cancel sends nothing.
        ((View) Fixtures.find(rows, "云策").getParent()).performClick();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(picker, again);
        until(() -> again.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel closes the dialog, and the 本机 button is enabled again once it is gone.
        until(() -> !again.isShowing() && Fixtures.find(panel, "本机").isEnabled());

        // The primary switch: the backend is told, the choice is kept, the panel follows.
        Fixtures.click(panel, "本机");
        until(() -> Fixtures.texts(panel).contains("生效 · 本机") && Fixtures.find(panel, "本机").isSelected());
        assertEquals("[\"local\",-1]", Runtime.calls("ai_select").get(0).toString());
        assertEquals("local", app.getSharedPreferences("cloud_selection", Context.MODE_PRIVATE)
                .getString("provider", ""));
        // Still one call: the cancelled picker sent nothing.
        assertEquals(1, Runtime.calls("ai_set_models").size());
    }

    @Test public void calibrationStoresSlidersResetsAndSavesInLandscape() throws Exception {
        View panel = connect();
        SharedPreferences hud = app.getSharedPreferences("app", Context.MODE_PRIVATE);
        Fixtures.click(panel, "校准");
        right(panel);
        // One right step of the slider stores hud_x as 16, and the slider's label follows.
        assertEquals(16, hud.getInt("hud_x", 0));
        assertNotNull(Fixtures.find(panel, "手牌左右  16"));
        Fixtures.click(panel, "恢复默认位置");
        // Reset removes the key rather than writing 0.
        assertFalse(hud.contains("hud_x"));
        assertNotNull(Fixtures.find(panel, "手牌左右  0"));

        right(panel);
        Fixtures.click(panel, "保存校准");
        assertEquals("请横屏进入雀魂后完成校准", ShadowToast.getTextOfLatestToast());
        // The check's default is -1, so the refused portrait save still wrote a width of 0.
        assertEquals(0, hud.getInt("hud_calibrated_w", -1));

        // "+land" turns the same device to landscape, and the save then stores the screen's size
        // and rotation.
        RuntimeEnvironment.setQualifiers("+land");
        Fixtures.click(panel, "保存校准");
        assertEquals("位置已保存；已开启的自动模式将继续检查状态", ShadowToast.getTextOfLatestToast());
        // Stored with the screen it was made on: 470 x 320 px, turned a quarter.
        assertEquals(470, hud.getInt("hud_calibrated_w", 0));
        assertEquals(320, hud.getInt("hud_calibrated_h", 0));
        assertEquals(Surface.ROTATION_90, hud.getInt("hud_calibrated_rotation", -1));
        // The offset from the second right step is kept through the save.
        assertEquals(16, hud.getInt("hud_x", 0));
        // After saving, the panel leaves calibration and shows its 校准 button again.
        assertNotNull(Fixtures.find(panel, "校准"));
    }

    /** One step of the hud_x slider, as the arrow key moves it for the user. */
    private static void right(View panel) {
        // Only the slider described as 手牌左右 gets the key press, which moves it one key step.
        for (SeekBar bar : all(panel, SeekBar.class, new ArrayList<>()))
            if ("手牌左右".contentEquals(bar.getContentDescription()))
                bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }
}
