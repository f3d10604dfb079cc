/*
 * Keeps a license expiry snapshot in private preferences and turns it into an in-app banner, a
 * system notification and a wake-up alarm. record saves the expiry together with the server time,
 * the local elapsed and wall clocks and the boot count, then runs check. remaining passes those
 * saved clocks and the current ones to ExpiryPolicy.now to estimate the current time, and
 * subtracts that from the expiry. check posts a notification when the reminder stage rises or the
 * expiry changes, then sets the alarm for the next stage boundary. record, clear and check are
 * synchronized on the class, so their preference edits and alarm changes do not interleave.
 */
package io.github.dallevio.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

final class LicenseReminders {
    static final String CHANNEL = "ultra_renewal";
    static final int ID = 6401;
    static final String PREFS = "license_reminders";

    private LicenseReminders() {}

    /**
     * All state lives in this one private preferences file, so clear also erases the
     * notified_expiry and notified_stage markers.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 if the setting is absent. It is saved next to elapsedRealtime, which restarts at
     * each boot, so ExpiryPolicy.now can compare the saved boot number with the current one.
     */
    static int boot(Context c) {
        return Settings.Global.getInt(c.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
    }

    // Default period: 30 days, in seconds.
    static void record(Context c, long entitlementUntil, long serverTime) {
        record(c, entitlementUntil, serverTime, 2592000L);
    }

    /**
     * The elapsed and wall clocks are read in milliseconds at the same moment as the snapshot.
     * apply updates the in-memory preferences at once, so the check call below already reads the
     * new values.
     */
    static synchronized void record(Context c, long entitlementUntil, long serverTime,
                                    long durationSeconds) {
        prefs(c).edit()
                .putLong("period", durationSeconds)
                .putLong("expiry", entitlementUntil)
                .putLong("server", serverTime)
                .putLong("elapsed", SystemClock.elapsedRealtime())
                .putLong("wall", System.currentTimeMillis())
                .putInt("boot", boot(c))
                .apply();
        check(c);
    }

    /**
     * Long.MAX_VALUE means no expiry has been recorded. Otherwise the result is the expiry minus
     * the estimated now, which goes negative once the expiry has passed.
     */
    static long remaining(Context c) {
        SharedPreferences p = prefs(c);
        long expiry = p.getLong("expiry", 0);
        if (expiry == 0) return Long.MAX_VALUE;
        long now = ExpiryPolicy.now(
                p.getLong("server", 0), p.getLong("elapsed", 0), p.getLong("wall", 0),
                p.getInt("boot", -1), SystemClock.elapsedRealtime(),
                System.currentTimeMillis(), boot(c));
        return expiry - now;
    }

    /**
     * Stage 0 means the remaining time is outside any reminder window, so no banner text is shown.
     */
    static String banner(Context c) {
        long remaining = remaining(c);
        if (ExpiryPolicy.stage(remaining, prefs(c).getLong("period", 2592000L)) == 0)
            return "";
        return ExpiryPolicy.message(remaining) + " · 点击续费";
    }

    /**
     * The request code and action are the same on every call, and FLAG_UPDATE_CURRENT is set, so
     * this matches any alarm already scheduled. That lets check replace it and clear cancel it,
     * rather than adding a second alarm.
     */
    static PendingIntent alarm(Context c) {
        Intent i = new Intent(c, RenewalReceiver.class)
                .setAction("io.github.dallevio.RENEWAL_REMINDER");
        return PendingIntent.getBroadcast(c, ID, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The preferences are wiped before the system calls, so a failing alarm or notification
     * service still leaves no saved expiry.
     */
    static synchronized void clear(Context c) {
        prefs(c).edit().clear().apply();
        try {
            c.getSystemService(AlarmManager.class).cancel(alarm(c));
            c.getSystemService(NotificationManager.class).cancel(ID);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Runtime errors from the notification or alarm services are logged and dropped, so callers
     * such as record never fail because of reminders.
     */
    static synchronized void check(Context c) {
        try {
            checkInternal(c);
        } catch (RuntimeException runtimeError) {
            Log.w("ULTRA", "Renewal notification unavailable");
        }
    }

    private static void checkInternal(Context c) {
        SharedPreferences p = prefs(c);
        long expiry = p.getLong("expiry", 0);
        // With no expiry saved, nothing is posted and any existing alarm is left as it is.
        if (expiry <= 0) return;
        long remaining = remaining(c);
        int stage = ExpiryPolicy.stage(remaining, p.getLong("period", 2592000L));
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // The channel must exist before getNotificationChannel is called below, because that call
        // is dereferenced without a null check.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "卡密到期与续费", NotificationManager.IMPORTANCE_LOW));
        // Before API 33 there is no runtime permission for posting notifications.
        boolean allowed = Build.VERSION.SDK_INT < 33
                || c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        // Dropping back to stage 0, for example after a renewal, removes a reminder that is
        // already showing.
        if (stage == 0) nm.cancel(ID);
        // Posts only for a new expiry or a higher stage. For example, if stage 1 was already
        // notified for this expiry, reaching stage 2 posts again, but stage 1 does not.
        if (stage > 0 && allowed && nm.areNotificationsEnabled()
                && nm.getNotificationChannel(CHANNEL).getImportance()
                != NotificationManager.IMPORTANCE_NONE
                && (p.getLong("notified_expiry", 0) != expiry
                || p.getInt("notified_stage", 0) < stage)) {
            PendingIntent open = PendingIntent.getActivity(c, ID,
                    new Intent(c, MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("renewal_reminder", true),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String text = ExpiryPolicy.message(remaining) + "。打开 ULTRA 查看有效期与购买入口。";
            nm.notify(ID, new Notification.Builder(c, CHANNEL)
                    .setSmallIcon(R.drawable.ic_max)
                    .setContentTitle("ULTRA 授权提醒")
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .build());
            // The markers are written only after a post, so a reminder blocked by permission or
            // channel settings is tried again on the next check.
            p.edit().putLong("notified_expiry", expiry).putInt("notified_stage", stage).apply();
        }
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // This rebuilds the same estimated now that remaining used, without reading the clocks a
        // second time.
        long now = expiry - remaining;
        long nextStage = ExpiryPolicy.next(
                now, expiry, p.getLong("period", 2592000L));
        PendingIntent intent = alarm(c);
        if (nextStage == 0) {
            am.cancel(intent);
        } else {
            // ExpiryPolicy.next returns 0 when no stage remains. Otherwise the gap in seconds
            // becomes milliseconds; a 3600 s gap gives a trigger 3,600,000 ms ahead. The 1 s floor
            // makes a boundary already reached fire soon, and the 15-minute window lets the system
            // batch the alarm.
            long trigger = SystemClock.elapsedRealtime()
                    + Math.max(1000, (nextStage - now) * 1000);
            am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, 15 * 60_000, intent);
        }
    }
}
