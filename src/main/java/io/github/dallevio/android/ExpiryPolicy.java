package io.github.dallevio.android;

/** Reminder thresholds and messages for card expiry. */
final class ExpiryPolicy {
    /**
     * All durations in this class are seconds.
     */
    static final long DAY = 24L * 60L * 60L;

    /** Plans longer than two days warn three days ahead; shorter plans get a proportional window. */
    static long early(long total) {
        // For example, a one-day plan gives 86400 / 4 = 21600, capped at 10800 (3 h). A 4 h plan
        // gives 3600.
        return total <= 2L * DAY ? Math.min(3L * 60L * 60L, Math.max(0L, total / 4L)) : 3L * DAY;
    }

    /** Plans longer than two days get a final warning one day ahead; shorter plans get a proportional window. */
    static long urgent(long total) {
        // For example, a one-day plan gives 86400 / 12 = 7200, capped at 3600. A 4 h plan gives
        // 1200.
        return total <= 2L * DAY ? Math.min(60L * 60L, Math.max(0L, total / 12L)) : DAY;
    }

    static int stage(long remaining) { return stage(remaining, 30L * DAY); }

    static int stage(long remaining, long total) {
        // 3 means expired, 2 urgent, 1 early, 0 nothing to show.
        if (remaining <= 0) return 3; if (remaining <= urgent(total)) return 2;
        if (remaining <= early(total)) return 1; return 0;
    }

    /** Returns the next reminder time, or zero when there are no reminders left. */
    static long next(long now, long expires) { return next(now, expires, 30L * DAY); }

    /**
     * For example, with a 30-day plan and 5 days left, this returns expires minus 3 days. With 2
     * days left it returns expires minus 1 day. With 5 h left it returns expires.
     */
    static long next(long now, long expires, long total) {
        long remaining = expires - now;
        if (remaining > early(total)) return expires - early(total);
        if (remaining > urgent(total)) return expires - urgent(total);
        return remaining > 0 ? expires : 0;
    }

    static String message(long remaining) {
        if (remaining <= 0) return "卡密已到期，请续费后激活新卡";
        if (remaining < 60L * 60L) return "卡密将在不足 1 小时后到期";
        if (remaining <= DAY)
            return "卡密将在 " + ((remaining + 60L * 60L - 1) / (60L * 60L)) + " 小时内到期";
        // Days round up: one day plus one second shows as 2 days.
        long days = (remaining + DAY - 1) / DAY;
        return "卡密将在 " + days + " 天内到期";
    }

    static long now(long serverAtScan, long wallAtScan, long elapsedAtScan,
                    long bootAtScan, long wallNow, long elapsedNow, long bootNow) {
        // The wall-clock delta is used only within the same boot and when the clock has not moved
        // backward. Otherwise the elapsed delta is used. Both deltas are divided by 1000 to add to
        // serverAtScan.
        if (bootAtScan != bootNow || wallNow < wallAtScan)
            return serverAtScan + (elapsedNow - elapsedAtScan) / 1000L;
        return serverAtScan + (wallNow - wallAtScan) / 1000L;
    }

    private ExpiryPolicy() {}
}
