/*
 * Classifies client package names: only CN and JP are supported, TENHOU counts as withdrawn, and
 * calibrationStore gives JP and TENHOU their own store name while every other package shares
 * "app".
 */
package io.github.dallevio.android;

final class ClientPolicy {
    static final String CN = "com.soulgamechst.majsoul";
    static final String JP = "com.YoStarJP.MajSoul";
    static final String TENHOU = "net.tenhou.WebBrowser20161220";
    static boolean supported(String packageName) {
        return CN.equals(packageName) || JP.equals(packageName);
    }
    static boolean withdrawn(String packageName) {
        return TENHOU.equals(packageName);
    }
    static boolean matches(String packageName, CharSequence eventPackage) {
        // Because supported is checked first, a null packageName returns false before
        // contentEquals is reached.
        return supported(packageName) && eventPackage != null && packageName.contentEquals(eventPackage);
    }
    static String calibrationStore(String packageName) {
        return JP.equals(packageName) || TENHOU.equals(packageName)
                ? "client_hud_" + packageName : "app";
    }
    private ClientPolicy() {}
}
