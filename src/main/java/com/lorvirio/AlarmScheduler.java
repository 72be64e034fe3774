package com.lorvirio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The saved study alarms: the default preferences' string set "alarm_times_pref", each entry a
 * 24-hour time "HH:mm", each one alarm that repeats daily.
 */
public class AlarmScheduler {

    static final String ALARM_TIMES_PREF = "alarm_times_pref";
    static final String EXTRA_ALARM_TIME = "alarm_time";

    private final Context context;
    private final Set<String> alarmTimes = new HashSet<>();
    private Intent alarmIntent = null;

    public AlarmScheduler(Context context) {
        this.context = context;
    }

    public void loadPreferences(SharedPreferences pref) {
        alarmTimes.clear();
        alarmTimes.addAll(pref.getStringSet(ALARM_TIMES_PREF, Collections.emptySet()));
    }

    /**
     * Sets one daily alarm for each saved time from its next occurrence. The request code is the
     * minute of the day, so alarms at different times don't replace each other.
     */
    public void scheduleAll() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String time : alarmTimes) {
            String[] hourMinute = time.split(":");
            int hour = Integer.parseInt(hourMinute[0]);
            int minute = Integer.parseInt(hourMinute[1]);

            Calendar now = Calendar.getInstance();
            Calendar next = (Calendar) now.clone();
            next.set(Calendar.HOUR_OF_DAY, hour);
            next.set(Calendar.MINUTE, minute);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            if (!next.after(now)) {
                next.add(Calendar.DAY_OF_MONTH, 1);
            }

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra(EXTRA_ALARM_TIME, time);
            PendingIntent operation = PendingIntent.getBroadcast(
                    context, hour * 60 + minute, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, operation);
        }
    }

    /**
     * Keeps the intent that fired the alarm.
     */
    public void setAlarmIntent(Intent alarmIntent) {
        this.alarmIntent = alarmIntent;
    }

    /**
     * Copies the fired alarm's extras onto the given intent.
     */
    public void applyTo(Intent intent) {
        if (alarmIntent != null) {
            intent.putExtras(alarmIntent);
        }
    }
}
