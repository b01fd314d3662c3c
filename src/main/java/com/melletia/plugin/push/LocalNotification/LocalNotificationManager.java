/*
 * Keeps one app-wide instance that, once setActivity has supplied a context, turns
 * LocalNotificationData into AlarmManager alarms aimed at LocalNotificationReceiver. Each id's
 * preference entry and alarm are added and removed together, so the preference keys list what is
 * scheduled; removeAllLocalNotification and hasNotificationId read those keys.
 */
package com.melletia.plugin.push.LocalNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melletia.plugin.base.Logger;

import org.json.JSONException;

/**
 * Schedules local notifications as alarms. Each scheduled notification's serialized data is kept
 * in SharedPreferences under its id, so cancelling still works after the app restarts.
 */
public class LocalNotificationManager
{
	/**
	 * Extra key that the receiver reads the serialized data back from.
	 */
	public static final String intentExtraKeyForData = "melletia_local_notification_data";
	private static final String PREFERENCES_NAME = "melletia_local_notifications";
	private static LocalNotificationManager sInstance = null;
	/**
	 * Holds the application context; it is null until setActivity runs, and every other method
	 * needs it.
	 */
	private Context mContext = null;

	public static synchronized LocalNotificationManager getInstance()
	{
		if (sInstance == null)
			sInstance = new LocalNotificationManager();
		return sInstance;
	}

	public void setActivity(Context context)
	{
		mContext = context.getApplicationContext();
	}

	private SharedPreferences getPreferences()
	{
		return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The request code is the notification id, so each id has one alarm, and adding an id again
	 * replaces it.
	 */
	private PendingIntent getAlarmIntent(int notificationId, String serializedData)
	{
		Intent intent = new Intent(mContext, LocalNotificationReceiver.class);
		intent.putExtra(intentExtraKeyForData, serializedData);
		return PendingIntent.getBroadcast(mContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void addLocalNotification(LocalNotificationData notificationData)
	{
		try {
			String serializedData = notificationData.serialize();
			int notificationId = notificationData.getNotificationID();
			// The entry is saved before the alarm is set; apply writes it in the background.
			getPreferences().edit().putString(String.valueOf(notificationId), serializedData).apply();

			PendingIntent alarmIntent = getAlarmIntent(notificationId, serializedData);
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			// A positive interval repeats from the fire date, and zero or less fires once; times
			// are wall-clock milliseconds and wake the device.
			if (notificationData.getRepeatIntervalMs() > 0)
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, notificationData.getFireDateUtc(), notificationData.getRepeatIntervalMs(), alarmIntent);
			else
				alarmManager.set(AlarmManager.RTC_WAKEUP, notificationData.getFireDateUtc(), alarmIntent);
		} catch (JSONException e) {
			// When serializing fails, nothing is stored and no alarm is set.
			Logger.d("Notification", "addLocalNotification failed: " + e);
		}
	}

	public void removeLocalNotification(int notificationId)
	{
		// Intent matching ignores extras, so null data still finds the PendingIntent made for this
		// id.
		PendingIntent alarmIntent = getAlarmIntent(notificationId, null);
		((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
		// Cancelling the PendingIntent itself as well means a later add for this id builds a fresh
		// one.
		alarmIntent.cancel();
		getPreferences().edit().remove(String.valueOf(notificationId)).apply();
	}

	public void removeAllLocalNotification()
	{
		// Keys are written only as String.valueOf(id), so parseInt turns each key back into its
		// id.
		for (String notificationId : getPreferences().getAll().keySet())
			removeLocalNotification(Integer.parseInt(notificationId));
	}

	public boolean hasNotificationId(int notificationId)
	{
		return getPreferences().contains(String.valueOf(notificationId));
	}
}
