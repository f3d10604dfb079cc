/*
 * Unit tests for the rules under the AI overlay and auto-play: AiDisplayMemory keeping advice
 * rows, AiTiming's wait budgets and randomised decisions, AiGeometry's mapping from game units to
 * screen pixels, and the texts from AiPresentation and AiModelIdentity. Each test feeds hand-built
 * JSON or numbers and checks exact results. Because of this, a change to a constant in those
 * classes shows up here as a concrete number. Robolectric supplies the Application whose theme the
 * accent colours are read from.
 */
package io.github.dallevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the overlay and auto-play rest on: what stays shown, how long to wait, where to tap, what to say. */
@RunWith(RobolectricTestRunner.class)
public class AiRulesTest {
    /**
     * Tolerance in pixels for the float geometry assertions.
     */
    private static final float PX = 0.01f;

    @Test public void displayMemoryKeepsRowsWhileANewRecommendationIsPending() throws Exception {
        AiDisplayMemory memory = new AiDisplayMemory();
        JSONObject advice = new JSONObject("{phase:'recommendation',primary_provider:'local',model_epoch:1,"
                + "players:4,candidates:[{weight:0.5}],comparisons:[{id:'akagi',configured_model:'v3',"
                + "candidates:[{weight:0.4}]},{id:'flyagent',candidates:[]}]}");
        memory.show(advice);
        // Same provider and epoch 1, and only the phase changes. So the earlier recommendation
        // comes back with display_retained set, instead of the waiting state.
        JSONObject pending = memory.show(new JSONObject("{phase:'waiting_turn',primary_provider:'local',"
                + "model_epoch:1,players:4,comparisons:[{id:'akagi',configured_model:'v3'},{id:'flyagent'}]}"));
        assertEquals("recommendation", pending.getString("phase"));
        assertTrue(pending.getBoolean("display_retained"));
        assertEquals(0.5, pending.getJSONArray("candidates").getJSONObject(0).getDouble("weight"), 0);
        // The akagi row keeps its one candidate, while flyagent had none to keep and gets the
        // placeholder message instead.
        assertEquals(1, pending.getJSONArray("comparisons").getJSONObject(0).getJSONArray("candidates").length());
        assertEquals("正在获取建议…", pending.getJSONArray("comparisons").getJSONObject(1).getString("message"));

        // A new model (epoch) or primary shows nothing of the old one's advice.
        JSONObject switched = memory.show(new JSONObject("{phase:'waiting_turn',primary_provider:'local',model_epoch:2}"));
        // Epoch 2 differs from the remembered 1, so the input comes back as it is, with no
        // candidates.
        assertFalse(switched.has("candidates"));
        assertEquals("waiting_turn", switched.getString("phase"));

        // Leaving the game forgets the rows.
        memory.show(advice);
        // waiting_game clears the memory, so a later syncing state with the same epoch 1 has
        // nothing to restore.
        memory.show(new JSONObject("{phase:'waiting_game'}"));
        assertFalse(memory.show(new JSONObject("{phase:'syncing',primary_provider:'local',model_epoch:1}")).has("candidates"));
    }

    @Test public void timingWaitsWithinTheBudget() {
        // Urgent budgets (≤ 1800 ms) keep 180 ms a recovery plus 100 ms, or give up (-1).
        assertEquals(400, AiTiming.waitQuick(500, 100, 1000, 1));
        assertEquals(-1, AiTiming.waitQuick(500, 0, 200, 1));
        assertEquals(700, AiTiming.waitBudget(1000, 0, 300, 1800, 0));
        // Otherwise 850 ms are kept, 1050 more for each further recovery, and the thinking time is
        // a floor.
        assertEquals(2800, AiTiming.waitBudget(3000, 500, 200, 5000, 1));
        // With a 5000 ms budget and one recovery, the cap is 5000 - 850 = 4150, so a 10000 ms
        // target is cut to it. With two recoveries it is 5000 - 850 - 1050 = 3100.
        assertEquals(4150, AiTiming.waitBudget(10000, 500, 200, 5000, 1));
        assertEquals(300, AiTiming.waitBudget(0, 500, 200, 5000, 1));
        assertEquals(3100, AiTiming.waitBudget(10000, 0, 0, 5000, 2));
        // The cap of 2500 - 850 = 1650 is below the 2000 ms thinking floor, so no wait fits and
        // the result is -1.
        assertEquals(-1, AiTiming.waitBudget(3000, 2000, 0, 2500, 1));

        // A fixed turn time leaves a second for the taps; the time bank adds a quarter of itself.
        AiTiming.Context turn = new AiTiming.Context();
        turn.fixedMs = 5000;
        assertEquals(3950, AiTiming.waitTarget(new AiTiming.Decision(9000, false, 50), turn, 0, 0, 10000, 0, 0));
        assertEquals(2950, AiTiming.waitTarget(new AiTiming.Decision(9000, false, 50), turn, 0, 0, 10000, 0, 500));
        turn.addMs = 8000;
        // With the bank allowed: 5000 + 8000 / 4 = 7000. Less the second for taps and the 50 given
        // in the Decision, that is 5950, just as 3950 above is 5000 - 1000 - 50.
        assertEquals(5950, AiTiming.waitTarget(new AiTiming.Decision(9000, true, 50), turn, 0, 0, 10000, 0, 0));
        // A 1800 ms budget leaves nothing to wait here, so the target is 0.
        assertEquals(0, AiTiming.waitTarget(new AiTiming.Decision(9000, true, 50), turn, 0, 0, 1800, 0, 0));

        // Decisions: a pass is immediate, a 2 s turn without bank waits at most 1 s, none over 8 s.
        boolean banked = false;
        // Two hundred seeds cover the random spread. banked is asserted only after the loop, so at
        // least one seed must allow the bank.
        for (int seed = 0; seed < 200; seed++) {
            AiTiming timing = new AiTiming(new Random(seed));
            AiTiming.Context context = new AiTiming.Context();
            context.action = "none";
            // An action of none never waits, whatever the seed.
            assertEquals(0, timing.decide(context, 1200).targetMs);
            context.action = "reach";
            context.fixedMs = 2000;
            AiTiming.Decision decision = timing.decide(context, 3000);
            assertTrue(decision.targetMs <= 1000 && !decision.allowBank);
            context.addMs = 3000;
            decision = timing.decide(context, 3000);
            banked |= decision.allowBank;
            assertTrue(decision.targetMs >= 0 && decision.targetMs <= 8000);
        }
        assertTrue(banked);
    }

    @Test public void geometryPlacesHandAndButtonsOnTheGameBox() {
        // 2400 x 1080: a 1920 x 1080 box (120 px a unit) from x 240.
        AiGeometry plain = new AiGeometry(2400, 1080, 0, 0, 100, 100, 0, 0, 0);
        assertEquals(507.75f, plain.handX(0, false), PX);
        assertEquals(1770.75f, plain.handX(13, true), PX);
        assertEquals(1003.5f, plain.handY(), PX);
        assertEquals(913.2f, plain.labelY(), PX);
        assertEquals(976.5f, plain.confirmY(1000), PX);
        assertEquals(1545f, plain.x(10.875), PX);
        assertEquals(840f, plain.y(7), PX);

        // Calibration offsets in hundredths of a unit, spacing and gap in percent.
        AiGeometry moved = new AiGeometry(2400, 1080, 50, -30, 80, 120, 20, -40, 10);
        assertEquals(643.65f, moved.handX(1, false), PX);
        assertEquals(1590f, moved.handX(13, true), PX);
        assertEquals(967.5f, moved.handY(), PX);
        assertEquals(889.2f, moved.labelY(), PX);
        assertEquals(1569f, moved.x(10.875), PX);
        assertEquals(792f, moved.y(7), PX);

        // A browser viewport: the box fits its width and is centred in its height.
        AiGeometry page = new AiGeometry(2400, 1080, 100, 0, 1600, 1080, 0, 0, 100, 100, 0, 0, 0);
        assertEquals(926.25f, page.handY(), PX);
        // x 100 is the viewport's left edge and counts as outside, while 101 is inside.
        assertFalse(page.inside(100, 500));
        assertTrue(page.inside(101, 500));
        assertFalse(new AiGeometry(1080, 2400, 0, 0, 100, 100, 0, 0, 0).inside(500, 500));
    }

    @Test public void presentationAndModelIdentityTexts() throws Exception {
        assertEquals("7%", AiPresentation.probability(0.07));
        assertEquals("12.5%", AiPresentation.probability(0.125));
        // Values under 0.1% show a bound, and a value above 1 or NaN shows a dash instead of a
        // percentage.
        assertEquals("<0.1%", AiPresentation.probability(0.0005));
        assertEquals("—", AiPresentation.probability(1.2));
        assertEquals("—", AiPresentation.probability(Double.NaN));
        assertEquals("赤 5 万", AiPresentation.tile("5mr"));
        assertEquals("中", AiPresentation.tile("C"));
        assertEquals("未知牌", AiPresentation.tile("0m"));
        assertEquals("吃 3 索（用 4 索、5 索）", AiPresentation.action("chi", "3s", "4 索、5 索", false));
        assertEquals("立直 → 打 东", AiPresentation.action("reach", "E", "", false));
        assertEquals("自摸和牌", AiPresentation.action("hora", "", "", true));
        assertEquals("荣和", AiPresentation.operation("hora", false));
        assertEquals("摸切", AiPresentation.discard(true));
        assertEquals("出牌", AiPresentation.discard(null));

        assertEquals("MP1.2", AiModelIdentity.code("akagi", "manplus_1_2", 4));
        assertEquals("HM2", AiModelIdentity.code("flyagent", "heyman-2", 4));
        assertEquals("V3B", AiModelIdentity.code("flyagent", "x-v3b", 3));
        // A name too long for a short code is cut to a prefix with an ellipsis, and an empty model
        // gives the automatic label.
        assertEquals("Super…", AiModelIdentity.code("akagi", "riichi4p-SuperModelX", 4));
        assertEquals("自动", AiModelIdentity.code("akagi", "", 4));
        // The local provider's code comes from the model name, or from the player count alone when
        // the name is empty.
        assertEquals("M3P", AiModelIdentity.code("local", "mortal3p", 3));
        assertEquals("4P", AiModelIdentity.code("local", "", 4));

        // The provider in effect wins over the primary; its comparison row names the model.
        JSONObject state = new JSONObject("{primary_provider:'akagi',effective_provider:'flyagent',players:3,"
                + "comparisons:[{id:'akagi',model:'manplus_1'},{id:'flyagent',configured_model:'x-v2'}]}");
        // effective_provider wins, and code reads that row's configured_model x-v2 as V2, not
        // akagi's model.
        assertEquals("flyagent", AiModelIdentity.provider(state));
        assertEquals("V2", AiModelIdentity.code(state));
        // A local source also overrides the primary. With neither field, the primary stands.
        assertEquals("local", AiModelIdentity.provider(new JSONObject("{primary_provider:'akagi',source:'local'}")));
        assertEquals("akagi", AiModelIdentity.provider(new JSONObject("{primary_provider:'akagi'}")));

        Application app = RuntimeEnvironment.getApplication();
        // The accent depends on the selected theme: classic gives akagi another colour, and an
        // unknown provider gets local's colour.
        assertEquals(0xFFA8D4FF, AiModelIdentity.accent(app, "akagi"));
        ThemeColors.select(app, "classic");
        assertEquals(0xFF2466B7, AiModelIdentity.accent(app, "akagi"));
        assertEquals(AiModelIdentity.accent(app, "local"), AiModelIdentity.accent(app, "other"));
    }
}
