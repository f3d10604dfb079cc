/*
 * Picks the next first-run screen from eight done flags. They are checked in a fixed order, so the
 * earliest missing step always wins.
 */
package io.github.dallevio.android;

/** Pure order of the first-run steps. */
final class SetupChecks {
    enum Step { PREPARE, TARGET, CERTIFICATE, TLS, OVERLAY, ACCESSIBILITY, START }

    /**
     * The first step not yet done. The overlay counts only while AI hints are on, and the
     * accessibility service only in browser mode, where it reads the page.
     */
    static Step next(boolean prepared, boolean target, boolean cert, boolean tls, boolean ai,
                     boolean overlay, boolean browser, boolean accessibility) {
        if (!prepared) return Step.PREPARE;
        if (!target) return Step.TARGET;
        if (!cert) return Step.CERTIFICATE;
        if (!tls) return Step.TLS;
        // With AI hints off, a missing overlay is skipped. For example, all earlier flags true, ai
        // false, browser true and accessibility false gives ACCESSIBILITY.
        if (ai && !overlay) return Step.OVERLAY;
        if (browser && !accessibility) return Step.ACCESSIBILITY;
        return Step.START;
    }

    private SetupChecks() {}
}
