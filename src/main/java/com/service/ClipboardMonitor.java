/*
 * Watches the system clipboard and shows a floating popup with each newly copied text while
 * running as a foreground service. onCreate registers a clipboard listener and builds the popup;
 * onStartCommand puts the service in the foreground with a notification whose tap opens
 * ClipboardHideActivity. That activity calls stopMonitor through the static instance, which
 * removes the notification and stops the service, and onDestroy then unregisters the listener and
 * releases the popup. If the user swipes the app away from recents, onTaskRemoved schedules a
 * restart one second later.
 */
package com.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.tellevio.R;

public class ClipboardMonitor extends Service {
    /**
     * Set in onCreate and cleared by stopMonitor and onDestroy, so ClipboardHideActivity can stop
     * the service without binding to it.
     */
    public static ClipboardMonitor instance = null;

    /**
     * Removes the notification and stops the service, ignoring any exception. The instance is
     * cleared even if stopping fails, so a second call does nothing.
     */
    public static void stopMonitor() {
        if (instance != null) {
            try {
                instance.stopForeground(true);
                instance.stopSelf();
            } catch (Exception e) {
                // Ignore
            }
            instance = null;
        }
    }

    private ClipboardManager clipboardManager;
    private ClipboardPopup popup = null;

    /**
     * Held in a field so that the same listener object can be removed again in onDestroy.
     */
    ClipboardManager.OnPrimaryClipChangedListener clipListener = () -> checkClipboard();

    /**
     * On API 26 and above a notification needs a channel, so the low-importance channel is created
     * before building. Older versions use the compat builder with the same content and no channel.
     */
    private Notification buildNotification() {
        Notification noti;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel("54564",
                    getString(R.string.copy_dict_service), NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
            Notification.Builder mBuilder = new Notification.Builder(this, "54564")
                    .setContentTitle(getString(R.string.copy_dict_service) + "@" + getString(R.string.app_name))
                    .setContentText(getString(R.string.close_copy_dict_service))
                    .setSmallIcon(R.drawable.media_manul)
                    .setContentIntent(createContentIntent())
                    .setTicker(getString(R.string.copy_dict_service))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false);
            noti = mBuilder.build();
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "54564")
                    .setContentTitle(getString(R.string.copy_dict_service) + "@" + getString(R.string.app_name))
                    .setContentText(getString(R.string.close_copy_dict_service))
                    .setSmallIcon(R.drawable.media_manul)
                    .setContentIntent(createContentIntent())
                    .setTicker(getString(R.string.copy_dict_service))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false);
            noti = mBuilder.build();
        }
        return noti;
    }

    /**
     * The tap opens ClipboardHideActivity, which stops the service. FLAG_UPDATE_CURRENT reuses any
     * existing pending intent with request code 0 and updates its extras.
     */
    private PendingIntent createContentIntent() {
        final Intent intent = new Intent(this, ClipboardHideActivity.class);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only the first clip item is used, coerced to text and trimmed. The popup is shown when the
     * text is non-empty and the popup is hidden or holds other text. Copying the same text again
     * while it is visible does nothing, and copying "   " trims to empty and is ignored.
     */
    private void checkClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null && popup != null) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) {
                return;
            }
            String clipStr = clip.getItemAt(0).coerceToText(this).toString().trim();
            if (clipStr.length() > 0 && (popup.getVisibility() == View.GONE || !clipStr.equals(popup.getClipString()))) {
                popup.setClipString(clipStr);
                popup.show();
            }
        }
    }

    /**
     * Returning null means the service can only be started and cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so stopMonitor can reach this service.
        instance = this;
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            // The listener is added before the popup exists, which is why checkClipboard checks
            // that the popup is not null.
            clipboardManager.addPrimaryClipChangedListener(clipListener);
        }
        popup = new ClipboardPopup(this);
        popup.init();
    }

    @Override
    public void onDestroy() {
        // Failures here are swallowed so that instance is still cleared and super.onDestroy still
        // runs.
        try {
            if (clipboardManager != null) {
                clipboardManager.removePrimaryClipChangedListener(clipListener);
            }
            if (popup != null) {
                popup.release();
                popup = null;
            }
        } catch (Exception e) {
            // Ignore
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Runs on every start command with notification id 42. A failure is only logged.
            startForeground(42, buildNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), getClass());
        restartServiceIntent.setPackage(getPackageName());

        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,
                restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmService != null) {
            // The ELAPSED_REALTIME alarm fires 1000 ms after removal without waking the device,
            // and the FLAG_ONE_SHOT intent starts the service again.
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        }
        super.onTaskRemoved(rootIntent);
    }
}
