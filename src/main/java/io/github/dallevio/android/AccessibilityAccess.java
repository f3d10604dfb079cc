/*
 * Opens the system screen where the accessibility service behind AutoPlayService is switched on. A
 * long toast first tells the user what to enable, then the service's own details page is tried,
 * then the general accessibility list, and a second toast with manual directions appears only when
 * neither screen can be started.
 */
package io.github.dallevio.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

final class AccessibilityAccess {
    /**
     * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a context that is not an activity.
     */
    static Intent details(Context context) {
        return new Intent(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS)
                .putExtra(Intent.EXTRA_COMPONENT_NAME,
                        new ComponentName(context, AutoPlayService.class).flattenToString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static void open(Context context) {
        Toast.makeText(context, "开启“ULTRA 自动打牌”，再返回游戏；自动模式会继续等待并恢复",
                Toast.LENGTH_LONG).show();
        try {
            context.startActivity(details(context));
        } catch (RuntimeException first) {
            try {
                context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException second) {
                Toast.makeText(context, "请到系统设置 → 无障碍 → ULTRA 自动打牌开启",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private AccessibilityAccess() {
    }
}
