/*
 * Tracks one game identifier at a time: claim decides whether a check may start now, login allows
 * at most two login attempts, and finish records whether the check succeeded and schedules the
 * next one. Passing a different game string to claim resets all state.
 */
package io.github.dallevio.android;

/** Throttles login checks and caps login attempts for one game site. */
final class BattleLoginGate {
    private String game = "";
    private long nextCheck;
    private boolean lastInvalid;
    private boolean healthy;
    private int failures;
    private int logins;

    synchronized boolean claim(String newGame, boolean invalid, long now) {
        // An empty game never claims a check.
        if (newGame.isEmpty()) return false;
        if (!game.equals(newGame)) {
            game = newGame;
            nextCheck = 0;
            lastInvalid = false;
            healthy = false;
            failures = 0;
            logins = 0;
        }
        // When an invalid state first appears while the gate considers the game healthy, the wait
        // is cleared so a check can run at once.
        if (invalid && !lastInvalid && healthy) nextCheck = 0;
        lastInvalid = invalid;
        if (now < nextCheck) return false;
        // A healthy game that is still valid needs no check.
        if (healthy && !invalid) return false;
        nextCheck = now + 15_000;
        return true;
    }

    synchronized boolean login(String newGame) {
        // The count is reset only when claim switches to another game, so finish does not restore
        // attempts.
        if (!game.equals(newGame) || logins >= 2) return false;
        ++logins;
        return true;
    }

    synchronized void finish(String newGame, boolean visible, long now) {
        if (!game.equals(newGame)) return;
        healthy = visible;
        failures = visible ? 0 : failures + 1;
        // On failure the wait grows with the failure count: 1 gives 5 s, 2 gives 10 s, 3 gives 20
        // s, and 4 or more gives 40 s, capped to 30 s; a success waits 15 s.
        nextCheck = now + (visible ? 15_000 : Math.min(30_000, 5_000L << Math.min(3, failures - 1)));
    }
}
