/*
 * Static helpers shared by the Robolectric tests. fresh() puts the app's statics back to a new
 * process's values and licence() installs a valid lease, both before a test opens any screen. The
 * view helpers then walk a window's view tree to find, click and read visible text. waitFor()
 * drives the main looper while background work runs on real threads, so every assertion on
 * asynchronous results goes through it. The tree walks are depth-first in child order and skip any
 * subtree whose root isn't VISIBLE.
 */
package io.github.dallevio.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import io.github.dallevio.android.host.AndroidKeyStoreStandIn;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared test set-up. Robolectric keeps the app's static state between tests of one sandbox, so
 * fresh() puts the statics that the jobs rest on back to a new process's values.
 */
final class Fixtures {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private Fixtures() {}

    /** A new process: no licence, no backend, no connection; the host pieces registered. */
    static void fresh() throws Exception {
        // A licence refresh that an earlier test queued would run late and drop this test's lease,
        // so the licence network queue is run empty first.
        Field network = LicenseManager.class.getDeclaredField("NETWORK");
        // NETWORK is a private static executor, so reflection reaches it. The empty task's future
        // completes only once the executor has taken it up, and the get waits at most a minute
        // before a TimeoutException fails the set-up.
        network.setAccessible(true);
        ((ExecutorService) network.get(null)).submit(() -> {}).get(1, TimeUnit.MINUTES);
        AndroidKeyStoreStandIn.install();
        // The tests read Runtime.calls(...).get(0) as their own first call to the backend, which
        // rests on this reset happening before each test.
        maxbridge.Runtime.reset();
        set(Backend.class, "module", null);
        set(LicenseManager.class, "lease", null);
        set(LicenseManager.class, "nextRefresh", 0L);
        set(MaxVpnService.class, "owner", null);
        // These MaxVpnService statics are written directly, while the private fields above go
        // through set().
        MaxVpnService.active = false;
        MaxVpnService.busy = false;
        MaxVpnService.launchToken = 0;
        MaxVpnService.status = "未连接";
        set(AutoPlayService.class, "calibrating", false);
        // Gives every test the same fixed ANDROID_ID on the application's content resolver.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e63");
        // Answered before, so the home screen starts no permission request ahead of the screens a test opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The test's own licence lease, as a verified server answer would leave it: 30 days left. */
    static void licence() throws Exception {
        // Times are epoch seconds: the second value is now + 2 592 000 (30 × 86400), the third is
        // now + 86400, and the last is the monotonic clock in milliseconds.
        long now = System.currentTimeMillis() / 1000;
        set(LicenseManager.class, "lease", new LicenseManager.Lease(now, now + 30 * 86400L,
                now + 86400L, android.os.SystemClock.elapsedRealtime()));
        // No refresh while the test runs: a refresh without a stored card drops the lease.
        set(LicenseManager.class, "nextRefresh", Long.MAX_VALUE);
    }

    /**
     * Writes a static field by name, private or not. The null target limits it to static fields,
     * and a wrong name throws NoSuchFieldException into the test.
     */
    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds; background work runs on real threads. The first
     * test of a run loads and instruments the app's classes as it goes, which on a busy machine can
     * take many seconds, so only a minute of real time gives up.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper, checks the condition and sleeps 20 ms so the real
        // threads get time. A state that already holds returns after one pass; one that becomes
        // true after about 200 ms returns after about ten rounds.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
        }
        // fail throws an AssertionError, so reaching this line ends the test.
        fail("timed out");
    }

    /**
     * The decor view holds the whole window, so the searches cover everything the activity draws.
     */
    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    /** The visible view whose text is exactly this one. */
    static View find(View view, String text) {
        // contentEquals compares characters, so spanned labels match too. Buttons and EditTexts
        // are TextViews as well, so clickable views are found by their label.
        return first(view, TextView.class, label -> text.contentEquals(label.getText()));
    }

    /** The visible text field whose hint is exactly this one. */
    static EditText field(View view, String hint) {
        // Matches on the hint rather than the text, so the field is found before anything is typed
        // into it.
        return first(view, EditText.class, input -> hint.contentEquals(input.getHint()));
    }

    /** The first visible view of this type, in layout order, that matches. */
    private static <T extends View> T first(View view, Class<T> type, Predicate<T> match) {
        // A hidden or gone view hides its whole subtree, so no invisible child is ever matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // A match is returned before its children are searched, so an outer view wins over a
        // matching view inside it.
        if (type.isInstance(view) && match.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are searched in order and the first hit stops the walk, which gives the
                // first match in layout order.
                T found = first(group.getChildAt(i), type, match);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Fails with the text in the message when no visible view matches. After the click it runs the
     * main looper, so the click's posted work is done before the test asserts.
     */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view with text " + text, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Every visible text below the view, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty labels add no line, so the result is one line per non-empty visible label, in the
        // same depth-first order as first(). Tests match runs such as "a\nb\n" against it.
        if (view instanceof TextView label && label.getText().length() > 0) out.append(label.getText()).append('\n');
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }
}
