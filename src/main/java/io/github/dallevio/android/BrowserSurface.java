/*
 * Decides from an accessibility node tree whether a browser is showing the game page, and keeps
 * the result in shared static state. inspect walks the tree breadth-first. It needs an address
 * field whose text passes BrowserPolicy.gameUrl, no focused input, and a visible landscape
 * WebView, and it stores the largest such WebView as the viewport. valid and viewport report that
 * result for only 600 ms after the last inspect, so callers must keep calling inspect. clear
 * resets it.
 */
package io.github.dallevio.android;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayDeque;

final class BrowserSurface {
    private static boolean allowed;
    private static long checked;
    private static Rect viewport = new Rect();
    static String status = "请在浏览器打开雀魂，并显示地址栏以确认页面";

    static void clear() {
        allowed = false;
        checked = 0L;
        viewport.setEmpty();
    }

    static boolean valid() {
        // Uses the uptime clock, so wall-clock changes do not affect the window; a check at 1000
        // stays valid through 1599.
        return allowed && SystemClock.uptimeMillis() - checked < 600L;
    }

    static Rect viewport() {
        return valid() ? new Rect(viewport) : null;
    }

    static boolean inspect(AccessibilityNodeInfo root, String packageName, int width, int height) {
        Rect gameView = new Rect();
        ArrayDeque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
        // Copies the root because every node taken from the queue is recycled, which leaves the
        // caller's root usable.
        queue.add(AccessibilityNodeInfo.obtain(root));
        boolean verified;
        boolean addressUrl = false;
        boolean typing = false;
        int visited = 0;
        try {
            while (!queue.isEmpty() && visited++ < 400) {
                AccessibilityNodeInfo node = queue.remove();
                try {
                    if (BrowserPolicy.addressId(node.getViewIdResourceName(), packageName)) {
                        addressUrl |= BrowserPolicy.gameUrl(node.getText() == null ? null : node.getText().toString());
                        typing |= node.isFocused() || node.isAccessibilityFocused();
                    }
                    String className = node.getClassName() == null ? "" : node.getClassName().toString();
                    if (node.isVisibleToUser() && "android.webkit.WebView".equals(className)) {
                        Rect screen = new Rect();
                        node.getBoundsInScreen(screen);
                        // Clips the bounds to the screen and keeps only landscape areas larger
                        // than the best so far, so a 1000x500 view replaces an 800x400 one; the
                        // long products avoid int overflow.
                        if (screen.intersect(0, 0, width, height) && screen.width() > screen.height()
                                && (long) screen.width() * screen.height() > (long) gameView.width() * gameView.height()) {
                            gameView.set(screen);
                        }
                    }
                    if (node.isVisibleToUser() && node.isEditable() && node.isFocused()) typing = true;
                    for (int i = 0; i < node.getChildCount(); i++) {
                        AccessibilityNodeInfo child = node.getChild(i);
                        if (child != null) queue.add(child);
                    }
                } finally {
                    node.recycle();
                }
            }
            // Only trust the result when the whole tree was walked within the node limit.
            verified = queue.isEmpty();
        } finally {
            while (!queue.isEmpty()) queue.remove().recycle();
        }
        allowed = verified && addressUrl && !typing && !gameView.isEmpty();
        checked = SystemClock.uptimeMillis();
        viewport.set(allowed ? gameView : new Rect());
        // Typing is reported ahead of a missing address, which is reported ahead of a missing game
        // view.
        status = allowed ? "已确认雀魂网页" : typing ? "请关闭地址输入或网页输入框" : !addressUrl
                ? "请显示雀魂地址栏，确认后自动恢复" : "等待横屏游戏页面";
        return allowed;
    }
}
