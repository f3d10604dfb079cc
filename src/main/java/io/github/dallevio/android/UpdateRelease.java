/*
 * Holds one parsed release so the updater can decide whether to offer it and how to fetch it.
 * newerThan and compatibleWith gate the offer, while UpdateTransfer uses code, url, bytes and
 * sha256.
 */
package io.github.dallevio.android;

/** One release from the update feed, as AppUpdates.parse read it. */
final class UpdateRelease {
    final int code;
    final String name;
    final int minSdk;
    final String url;
    final String sha256;
    final long bytes;

    /**
     * package_name and notes are required by the feed, but nothing reads them: verify checks the
     * package name of the APK itself against this app's.
     */
    UpdateRelease(int code, String name, String packageName, int minSdk, String url,
                  String sha256, long bytes, String notes) {
        this.code = code;
        this.name = name;
        this.minSdk = minSdk;
        this.url = url;
        this.sha256 = sha256;
        this.bytes = bytes;
    }

    boolean newerThan(int versionCode) {
        // Strictly greater, so a release with the installed version code itself is never offered.
        return code > versionCode;
    }

    boolean compatibleWith(int sdk) {
        // Inclusive, so a device at exactly minSdk qualifies.
        return sdk >= minSdk;
    }
}
