/*
 * Checks the flyagent session the app keeps alive while a connection runs with AI on. It also
 * checks the gate that limits how often a login may be attempted within one battle. The first test
 * saves a real backend login, starts the VPN service and overlay through AutoPlayTest, and has
 * Runtime.expireFlyaSession refuse the session. It then counts the login calls that follow and
 * checks the token the backend was handed. The second test drives BattleLoginGate directly with
 * explicit timestamps.
 */
package io.github.dallevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import io.github.dallevio.android.host.VpnDeviceShadow;

import java.util.List;

import maxbridge.Runtime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The 星弈 session kept alive during a battle, while the connection runs with AI on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnDeviceShadow.class)
public class CloudSessionsTest {
    /**
     * Overlay notice shown while a refused session is being replaced.
     */
    private static final String RESTORING = "星弈会话失效，正在自动恢复…";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        Fixtures.fresh();
        Fixtures.licence();
    }

    @Test public void refusedSessionIsRestoredTwicePerBattle() throws Exception {
        Runtime.registerFlya("fk-1", new JSONObject().put("plan", "月卡"));
        // What a login on the 星弈 screen leaves, with the computation switched on.
        JSONObject config = new JSONObject().put("key", "fk-1").put("device_id", "ultra-1")
                .put("provider", "flyagent").put("enabled", true);
        // The first session token comes from an actual backend login, which is why that login
        // counts as the first in logins().
        config.put("session_token", new JSONObject(Backend.get(app).callAttr("flya_manage",
                "login", config.toString()).toString()).getString("session_token"));
        CloudAiSettings.saveFlya(app, config);
        ServiceController<MaxVpnService> vpn = AutoPlayTest.connect(app);
        View overlay = AutoPlayTest.overlay(app);
        Runtime.game(new JSONObject().put("battle", "b1").put("phase", "waiting_turn"));

        String held = config.getString("session_token");
        // Each pass expires the session, waits for the notice to appear and then go, and checks
        // three things: the login count is 1 + login, the stored token differs from the previous
        // one, and the newest cloud_update carries the stored token.
        for (int login = 1; login <= 2; login++) {
            Runtime.expireFlyaSession();
            AutoPlayTest.advance(() -> Fixtures.texts(overlay).contains(RESTORING));
            // The notice goes once the backend takes the new session.
            AutoPlayTest.advance(() -> !Fixtures.texts(overlay).contains(RESTORING));
            assertEquals(1 + login, logins());
            String stored = CloudAiSettings.readFlya(app).getString("session_token");
            assertNotEquals(held, stored);
            List<JSONArray> updates = Runtime.calls("cloud_update");
            assertEquals(stored, new JSONObject(updates.get(updates.size() - 1).getString(0))
                    .getJSONObject("flyagent").getString("session_token"));
            held = stored;
        }
        // A third refusal in the same battle is held back.
        Runtime.expireFlyaSession();
        // A third refusal in battle b1 only shows the paused notice and makes no login, so the
        // count stays 3.
        AutoPlayTest.advance(() -> Fixtures.texts(overlay).contains("星弈 Key 正在其他设备使用，已暂停自动重新登录"));
        assertEquals(3, logins());

        // After the run stopped, a new battle with a refused session starts nothing.
        vpn.withIntent(new Intent(app, MaxVpnService.class).setAction(MaxVpnService.STOP)).startCommand(0, 2);
        // Waits until the service is neither active nor busy, so no late restore can add a call
        // after the count is taken.
        AutoPlayTest.advance(() -> !MaxVpnService.active && !MaxVpnService.busy);
        int calls = Runtime.calls("flya_manage").size();
        Runtime.game(new JSONObject().put("battle", "b2").put("flya_session_refused", true));
        // Lets 5 s of simulated time pass; no flya_manage call may be made in that time.
        AutoPlayTest.pass(5_000);
        assertEquals(calls, Runtime.calls("flya_manage").size());
    }

    /**
     * Claims are refused for an empty game id. For a game, each failed check doubles the wait
     * before the next claim, from 5 s up to a cap of 30 s. A new game id resets this.
     */
    @Test public void loginChecksBackOffWithinOneBattle() {
        BattleLoginGate gate = new BattleLoginGate();
        assertFalse(gate.claim("", true, 0));
        long at = 0;
        assertTrue(gate.claim("g1", true, at));
        // Failed checks wait 5 s, 10 s, 20 s, then at most 30 s.
        for (long wait : new long[]{5_000, 10_000, 20_000, 30_000, 30_000}) {
            gate.finish("g1", false, at);
            assertFalse(gate.claim("g1", true, at + wait - 1));
            assertTrue(gate.claim("g1", true, at += wait));
        }
        gate.finish("g1", false, at);
        // A new game starts at once and its first failure waits 5 s again.
        assertTrue(gate.claim("g2", true, at));
        gate.finish("g2", false, at);
        assertFalse(gate.claim("g2", true, at + 4_999));
        assertTrue(gate.claim("g2", true, at + 5_000));
    }

    /**
     * Counts only the flya_manage calls whose first argument is "login", ignoring status and other
     * actions.
     */
    private static long logins() {
        return Runtime.calls("flya_manage").stream().filter(call -> "login".equals(call.optString(0))).count();
    }
}
