/*
 * Relays one alarm broadcast to LicenseReminders.check, which does the work with the receiving
 * context.
 */
package io.github.dallevio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** LicenseReminders' alarm: moves the renewal notification to the stage now due. */
public final class RenewalReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so a stray intent never advances the reminder.
        if ("io.github.dallevio.RENEWAL_REMINDER".equals(intent.getAction())) LicenseReminders.check(context);
    }
}
