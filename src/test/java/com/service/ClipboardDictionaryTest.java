/*
 * Robolectric tests of the clipboard dictionary service: copied text drives the popup overlay,
 * removing the task schedules a restart, and the foreground notification leads to an activity that
 * stops the service. The asserts follow each copy with no looper idling, so the popup is expected
 * to update within setPrimaryClip itself.
 */
package com.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tellevio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ClipboardDictionaryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("copied", text));
    }

    private ClipboardPopup popup() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof ClipboardPopup) {
                return (ClipboardPopup) view;
            }
        }
        return null;
    }

    @Test
    public void copiedTextShowsInThePopupUntilTapped() {
        ServiceController<ClipboardMonitor> controller =
                Robolectric.buildService(ClipboardMonitor.class).create().startCommand(0, 1);
        // The service runs in the foreground under notification id 42, and its popup is already
        // added, hidden, when the service starts.
        assertEquals(42, shadowOf(controller.get()).getLastForegroundNotificationId());
        ClipboardPopup popup = popup();
        assertEquals(View.GONE, popup.getVisibility());

        // Copied text is trimmed before it is shown, so "  apple " shows as "apple"; text that is
        // blank once trimmed leaves the popup unchanged.
        copy("  apple ");
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("apple", popup.getText().toString());

        copy("   ");
        assertEquals("apple", popup.getText().toString());

        // Clearing the text by hand shows whether a repeated copy redraws: copying the same word
        // while the popup is visible does not show it again.
        popup.setText("");
        copy("apple");
        assertEquals("", popup.getText().toString()); // still showing: not shown anew

        // A tap hides the popup, after which copying the same word shows it again.
        popup.performClick();
        assertEquals(View.GONE, popup.getVisibility());
        copy("apple");
        assertEquals(View.VISIBLE, popup.getVisibility());

        // Destroying the service removes the popup window.
        controller.destroy();
        assertNull(popup());
    }

    @Test
    public void removedTaskRestartsTheMonitorASecondLater() {
        ClipboardMonitor monitor = Robolectric.buildService(ClipboardMonitor.class).create().get();
        // Removing the task is expected to schedule an ELAPSED_REALTIME alarm whose PendingIntent
        // starts ClipboardMonitor as a service.
        monitor.onTaskRemoved(new Intent());

        ScheduledAlarm restart = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, restart.getType());
        assertEquals(ClipboardMonitor.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(restart.operation).isService());
    }

    @Test
    public void theNotificationOpensTheActivityThatStopsTheMonitor() {
        ServiceController<ClipboardMonitor> controller =
                Robolectric.buildService(ClipboardMonitor.class).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        // Creating the activity from the notification's tap intent is expected to stop the service
        // and its foreground state, show the stop toast and finish the activity.
        ActivityController<ClipboardHideActivity> activity =
                Robolectric.buildActivity(ClipboardHideActivity.class, tap).create();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals(app.getString(R.string.stop_dict_service), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.get().isFinishing());
    }
}
