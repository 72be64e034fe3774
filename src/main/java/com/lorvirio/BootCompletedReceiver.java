/*
 * Builds an AlarmScheduler from the app's stored preferences when this broadcast arrives and asks
 * it to schedule all alarms again.
 */
package com.lorvirio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tellevio.PreferenceHelper;

/**
 * 재부팅 시 알람 등록을 초기화 시킨다.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    public BootCompletedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = PreferenceHelper.getPreferences(context);

        AlarmScheduler scheduler = new AlarmScheduler(context);
        // Preferences are loaded before scheduleAll, so scheduling works from the saved settings.
        scheduler.loadPreferences(pref);
        scheduler.scheduleAll();
    }
}
