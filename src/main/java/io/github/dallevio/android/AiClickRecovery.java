/*
 * Counts click retries per slot for a single decision and caps each slot at MAX_ATTEMPTS. reset
 * starts a new decision with zeroed counts; canAttempt also requires a matching identifier and a
 * non-negative result from AiTiming.waitQuick.
 */
package io.github.dallevio.android;

final class AiClickRecovery {
    static final int MAX_ATTEMPTS = 3;

    private long decision = -1;
    private int[] attempts = new int[0];

    void reset(long identifier, int slots) {
        decision = identifier;
        attempts = new int[slots];
    }

    int count(int slot) {
        // A slot out of range reports the cap, so it never looks attemptable.
        return slot >= 0 && slot < attempts.length ? attempts[slot] : MAX_ATTEMPTS;
    }

    boolean canAttempt(long identifier, int slot, int budgetMs, int recovery) {
        return identifier == decision
                && slot >= 0 && slot < attempts.length
                && count(slot) < MAX_ATTEMPTS
                && AiTiming.waitQuick(0, 0, budgetMs, recovery) >= 0;
    }

    void attempted(int slot) {
        attempts[slot]++;
    }
}
