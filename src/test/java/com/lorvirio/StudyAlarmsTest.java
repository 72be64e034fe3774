/*
 * Robolectric tests of the study alarm flow: saved times are scheduled on boot, and a fired alarm
 * leads either to a notification or, with the SDK level faked below Oreo, to the overlay service.
 * The overlay tests check that it rings, vibrates or stays silent according to the ringer mode.
 * After each step the helpers idle the main looper, so broadcasts and posted callbacks run before
 * the asserts.
 */
package com.lorvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.tellevio.R;
import com.tellevio.learningProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StudyAlarmsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stores the times under the key that AlarmScheduler reads, then sends the boot broadcast;
     * commit writes synchronously before the broadcast, and idling lets the receiver run before
     * the shadow's alarms are read.
     */
    private List<ScheduledAlarm> bootWithSavedAlarms(String... times) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("alarm_times_pref", new HashSet<>(Arrays.asList(times))).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void bootSchedulesEverySavedAlarmDailyAtItsNextOccurrence() {
        List<ScheduledAlarm> alarms = bootWithSavedAlarms("07:30", "21:05");
        assertEquals(2, alarms.size());
        Set<String> times = new HashSet<>();
        for (ScheduledAlarm alarm : alarms) {
            // Each alarm must target AlarmReceiver and carry its own time as the alarm_time extra,
            // and the trigger time, read in the local zone, must match that extra: 07:30 fires at
            // 07:30 today or tomorrow.
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            String time = String.format(Locale.ROOT, "%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
            assertEquals(fired.getStringExtra("alarm_time"), time);
            times.add(time);
            assertEquals(0, at.get(Calendar.SECOND) + at.get(Calendar.MILLISECOND));
            // The trigger is the next occurrence, so it lies no more than one day ahead: a time
            // that has already passed today moves to tomorrow.
            long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
            assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        }
        assertEquals(new HashSet<>(Arrays.asList("07:30", "21:05")), times);
    }

    @Test
    public void bootWithNoSavedAlarmSchedulesNone() {
        // With no arguments, an empty set is stored, so no alarm is scheduled.
        assertTrue(bootWithSavedAlarms().isEmpty());
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensLearningProgress() {
        ScheduledAlarm alarm = bootWithSavedAlarms("07:30").get(0);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        assertOpensLearningProgress(alarmNotification());
        // At the test's default SDK level the fired alarm only posts the notification; no service
        // is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Notification id 0 is the one the alarm posts; this returns null when nothing has been posted
     * under it.
     */
    private Notification alarmNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private void assertOpensLearningProgress(Notification notification) {
        assertEquals(app.getString(R.string.bookplan_page), notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(learningProgress.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void beforeOreoTheAlarmStartsTheOverlayWithItsDataAndItsStopPostsTheNotification() {
        int sdk = Build.VERSION.SDK_INT;
        // Fakes an SDK level below Oreo by writing Build.VERSION.SDK_INT; the finally block
        // restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("alarm_time", "07:30"));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(OverlayNoticeService.class.getName(), started.getComponent().getClassName());
            assertEquals("07:30", started.getStringExtra("alarm_time"));
            assertNull(alarmNotification());

            startOverlay(AudioManager.RINGER_MODE_NORMAL);
            // Child 2 is the stop button; pressing it is expected to post the notification that a
            // fired alarm posts directly on newer SDK levels.
            overlay().getChildAt(2).performClick();
            assertOpensLearningProgress(alarmNotification());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private ServiceController<OverlayNoticeService> startOverlay(int ringerMode) {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(ringerMode);
        // The device's notification sound, at an audible ring volume.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Gives ShadowMediaPlayer a 60 second duration for the default notification sound, so that
        // the ringtone can play; the tests expect the play time to end the ring before the sound
        // itself would.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return Robolectric.buildService(OverlayNoticeService.class).create().startCommand(0, 1);
    }

    private static boolean ringing(ServiceController<OverlayNoticeService> controller) {
        // Reads the service's private ringtone field by name, so renaming that field breaks these
        // tests; a null ringtone counts as not ringing.
        Ringtone ringtone = ReflectionHelpers.getField(controller.get(), "ringtone");
        return ringtone != null && ringtone.isPlaying();
    }

    /**
     * Finds the overlay among the views added to the window manager, or returns null once it has
     * been removed.
     */
    private OverlayView overlay() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof OverlayView) {
                return (OverlayView) view;
            }
        }
        return null;
    }

    @Test
    public void overlayRingsUntilThePlayTimeThenItsCloseStopsTheService() {
        ServiceController<OverlayNoticeService> controller = startOverlay(AudioManager.RINGER_MODE_NORMAL);
        OverlayView overlay = overlay();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(ringing(controller));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // With no play time saved, the ring lasts 15 seconds: at 14 seconds it is still ringing,
        // and at 15 it has stopped, the overlay is hidden and the notification is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(ringing(controller));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ringing(controller));
        assertEquals(View.GONE, overlay.getVisibility());
        assertOpensLearningProgress(alarmNotification());

        // A second alarm while the service still runs, the phone now on vibrate, stops after the
        // play time too.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Start id 2 on the same controller delivers a second alarm to the service that is already
        // running.
        controller.startCommand(0, 2);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(shadowOf(vibrator).isVibrating());

        // Child 3 is the close button: it removes the window, so overlay() returns null, and the
        // service is expected to stop itself.
        overlay.getChildAt(3).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(overlay());
    }

    @Test
    public void overlayVibratesInVibrateModeUntilItsStopButton() {
        // A play time of 60 seconds, stored as a string, outlasts the 30 second wait, so only the
        // stop button can end the vibration.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alarm_play_time_pref", "60").commit();
        ServiceController<OverlayNoticeService> controller = startOverlay(AudioManager.RINGER_MODE_VIBRATE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Repeat index 0 means the vibration pattern loops from its start until it is cancelled.
        assertEquals(0, shadowOf(vibrator).getRepeat());
        assertTrue(ringing(controller));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(vibrator).isVibrating());
        overlay().getChildAt(2).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(ringing(controller));
        assertEquals(View.GONE, overlay().getVisibility());
        assertOpensLearningProgress(alarmNotification());
        // Stop silences the alarm and hides the overlay but, unlike close, leaves the service
        // running.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void overlayIsSilentInSilentMode() {
        ServiceController<OverlayNoticeService> controller = startOverlay(AudioManager.RINGER_MODE_SILENT);
        assertFalse(ringing(controller));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }
}
