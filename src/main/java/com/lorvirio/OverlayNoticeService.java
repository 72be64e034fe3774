/*
 * Runs one alarm as a started service. onCreate reads the play time and prepares the default
 * notification ringtone, the vibrator, a main-thread Handler and an OverlayView. Each
 * onStartCommand shows the overlay, plays sound or vibration according to the ringer mode and arms
 * a timer that calls stopAlarm. Stopping, by the timer or by the overlay's stop callback, posts
 * the notification, hides the overlay and silences output; only the overlay's hidden callback or a
 * failing stopAlarm ends the service. onDestroy releases each resource, and showNotification is
 * static so receivers can post the same notification without the service.
 */
package com.lorvirio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.tellevio.R;
import com.tellevio.learningProgress;
import com.service.BaseService;

public class OverlayNoticeService extends BaseService {

    private OverlayView overlayView = null;
    private Ringtone ringtone = null;
    private Vibrator vibrator = null;
    /**
     * No delay, 500 ms on, 500 ms off; onStartCommand repeats it from index 0, so it runs until
     * cancelled.
     */
    private final long[] vibratePattern = new long[]{0, 500, 500};

    private Handler handler = null;
    /**
     * How long one alarm sounds before stopAlarm runs, in milliseconds.
     */
    private long playTimeMillis = 0;


    public OverlayNoticeService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The preference holds seconds as a string: the default "15" gives 15 * 1000L = 15000 ms.
        // The long literal keeps the product in long arithmetic, and a non-numeric value throws
        // NumberFormatException during onCreate.
        playTimeMillis = Integer.parseInt(sharedPref.getString("alarm_play_time_pref", "15")) * 1000L;

        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Bound to the main looper so the stop timer runs on the UI thread, where the overlay view
        // may be changed.
        handler = new Handler(Looper.getMainLooper());

        overlayView = new OverlayView(this);
        overlayView.setAfterHideListener(new OverlayView.AfterHideListener() {
            @Override
            public void onHidden() {
                // Stopping the service here leads to onDestroy, which releases the ringtone,
                // vibrator, overlay and timer.
                stopSelf();
            }

            @Override
            public void onStopAlarm() {
                // Same steps as stopAlarm, but a failure here does not stop the service; it keeps
                // running until the overlay reports it is hidden.
                showNotification(getApplicationContext());

                if (overlayView != null) {
                    overlayView.setVisibility(View.GONE);
                }

                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.cancel();
                }

                if (ringtone != null && ringtone.isPlaying()) {
                    ringtone.stop();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Output is stopped before each reference is dropped, so nothing keeps playing once the
        // service is gone.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
        vibrator = null;

        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        ringtone = null;

        if (overlayView != null) {
            overlayView.hide();
            overlayView = null;
        }

        if (handler != null) {
            // A null token removes every pending callback, including the stop timer, so stopAlarm
            // cannot run after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The overlay is shown again on every start, even if it is already up from an earlier
        // alarm.
        overlayView.show();
        // The timer only silences the alarm and hides the overlay. It does not stop the service.
        // Every start arms it anew, so each alarm that rings is silenced after the play time.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            stopAlarm();
        }, playTimeMillis);

        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Sound plays in any mode but silent, while vibration is added only in vibrate mode:
            // normal mode gives sound only, vibrate mode gives both, silent mode gives neither.
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                if (ringtone != null) {
                    ringtone.play();
                }
            }

            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                if (vibrator != null && vibrator.hasVibrator()) {
                    // Repeat index 0 loops the whole pattern until cancel() is called in
                    // stopAlarm, onStopAlarm or onDestroy.
                    vibrator.vibrate(vibratePattern, 0);
                }
            }
        } catch (Exception e) {
        }

        // Asks the system to recreate the service if it is killed, without promising the start
        // command is delivered again.
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Ends one ringing without stopping the service; if any step throws, the service stops itself
     * instead.
     */
    private void stopAlarm() {
        try {
            showNotification(getApplicationContext());

                if (overlayView != null) {
                    overlayView.setVisibility(View.GONE);
                }

                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.cancel();
                }

                if (ringtone != null && ringtone.isPlaying()) {
                    ringtone.stop();
                }
        } catch (Exception e) {
            stopSelf();
        }
    }

    /**
     * Usable with any Context, which is how AlarmReceiver posts it on Android O and later. Returns
     * without posting when no notification manager is available.
     */
    static void showNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager == null) {
            return;
        }

        // Tapping opens learningProgress; with request code 0 and FLAG_UPDATE_CURRENT an existing
        // matching PendingIntent is reused with its extras updated.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0, new Intent(context, learningProgress.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // 오레오(버전 8.x)부터 채널을 설정해야 알림이 나타난다.
            NotificationChannel channel = new NotificationChannel("54567", context.getString(R.string.bookplan_page), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            // Creating a channel whose ID already exists does not reset its lights or vibration,
            // so later calls keep the first settings.
            mNotificationManager.createNotificationChannel(channel);

            notification = new Notification.Builder(context, "54567").setContentTitle(context.getString(R.string.bookplan_page))
                    .setContentText(context.getString(R.string.learningProgress))
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_launcher)

                    .setAutoCancel(false).build();

        } else {

            // Below Android O the compat builder ignores the channel ID.
            notification = new NotificationCompat.Builder(context, "54567")
                    .setContentTitle(context.getString(R.string.bookplan_page))
                    .setContentText(context.getString(R.string.learningProgress))
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(false)
                    .build();
        }

        // The fixed ID 0 makes each call replace the previous notification rather than add one;
        // with auto-cancel off it stays after a tap.
        mNotificationManager.notify(0, notification);
    }
}
