/*
 * Handles an alarm broadcast. From Android O on, it only posts OverlayNoticeService's
 * notification. On older versions it starts OverlayNoticeService with an intent that an
 * AlarmScheduler, given the received broadcast, has applied itself to.
 */
package com.lorvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                OverlayNoticeService.showNotification(context);
            } else {
                Intent serviceIntent = new Intent(context, OverlayNoticeService.class);
                // The received broadcast goes to the scheduler first, so applyTo works from it.
                AlarmScheduler scheduler = new AlarmScheduler(context);
                scheduler.setAlarmIntent(intent);
                scheduler.applyTo(serviceIntent);
                serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startService(serviceIntent);
            }
        } catch (Exception e) {

        }
    }
}
