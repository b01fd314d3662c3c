/*
 * Checks local notification scheduling under Robolectric. Setup builds the player activity,
 * initialises DSXNotificationHelper, schedules two notifications and drains the main looper. Each
 * test then reads the shadow alarm manager, and either fires the alarms and inspects the posted
 * notifications or cancels them, checking hasScheduledLocalNotification after each step.
 */
package com.melletia.plugin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.melletia.plugin.OvenUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class DSXNotificationHelperTest {
    /**
     * Absolute trigger time in milliseconds; the second notification is scheduled 1000 ms later so
     * alarmAt can tell the two alarms apart by trigger time alone.
     */
    private static final long FIRE_TIME = 1900000000000L;
    private ShadowAlarmManager alarms;

    @Before
    public void scheduleTwo() {
        // The plugin's player activity is set up before the helper is initialised and any
        // notification is scheduled.
        Robolectric.buildActivity(OvenUnityPlayerActivity.class).setup();
        alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        DSXNotificationHelper.init();
        // The first is one-shot (interval 0) with no sound and the tag "daily"; the second has an
        // empty title, sound "bell" and repeats every 60000 ms.
        DSXNotificationHelper.scheduleNotification(1, FIRE_TIME, "Hello", "Come back", null, null, null, 0, false, "daily");
        DSXNotificationHelper.scheduleNotification(2, FIRE_TIME + 1000, "", "Again", null, null, "bell", 60000, false, null);
        // Runs any work posted to the main looper, so both alarms are registered before a test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches on exact trigger time and returns null when no alarm has it, which the cancel test
     * relies on.
     */
    private ScheduledAlarm alarmAt(long time) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (alarm.getTriggerAtMs() == time)
                return alarm;
        return null;
    }

    @Test
    public void scheduledNotificationsShowWhenTheirAlarmsFire() {
        assertEquals(2, alarms.getScheduledAlarms().size());
        // One alarm per notification: the first uses RTC_WAKEUP and the second carries its 60000
        // ms repeat interval.
        assertEquals(AlarmManager.RTC_WAKEUP, alarmAt(FIRE_TIME).getType());
        assertEquals(60000, alarmAt(FIRE_TIME + 1000).getIntervalMs());

        // Firing sends each alarm's pending intent; idling afterwards lets the resulting work post
        // the notifications.
        alarms.fireAlarm(alarmAt(FIRE_TIME));
        alarms.fireAlarm(alarmAt(FIRE_TIME + 1000));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification first = shadowOf(manager).getNotification(1);
        assertEquals("Hello", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", first.extras.getString(Notification.EXTRA_TEXT));
        // With no sound given, the notification goes on the "Default" channel.
        assertEquals("Default", first.getChannelId());
        // The tap intent carries the notification as JSON under ovensdk_notification_data,
        // beginning with localPushData, its nid and its title.
        assertTrue(shadowOf(first.contentIntent).getSavedIntent().getStringExtra("ovensdk_notification_data")
                .startsWith("{\"localPushData\":{\"nid\":1,\"title\":\"Hello\""));
        Notification second = shadowOf(manager).getNotification(2);
        // The empty title is replaced with "Oven Plugin", and sound "bell" puts it on the "Custom"
        // channel.
        assertEquals("Oven Plugin", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Custom", second.getChannelId());

        // Once fired, the one-shot notification no longer counts as scheduled, while the repeating
        // one still does.
        assertFalse(DSXNotificationHelper.hasScheduledLocalNotification(1));
        assertTrue(DSXNotificationHelper.hasScheduledLocalNotification(2));
    }

    @Test
    public void cancelRemovesOneAlarmAndCancelAllTheRest() {
        // Cancelling id 1 removes only its alarm, leaving the one at FIRE_TIME + 1000.
        DSXNotificationHelper.cancelScheduledLocalNotification(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarmAt(FIRE_TIME));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertFalse(DSXNotificationHelper.hasScheduledLocalNotification(1));
        assertTrue(DSXNotificationHelper.hasScheduledLocalNotification(2));

        // Cancel-all clears the remaining alarm and its scheduled state.
        DSXNotificationHelper.cancelAllScheduledLocalNotification();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertFalse(DSXNotificationHelper.hasScheduledLocalNotification(2));
    }
}
