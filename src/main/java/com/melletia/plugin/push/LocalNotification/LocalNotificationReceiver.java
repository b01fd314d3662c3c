/*
 * Turns the fired alarm's extra back into LocalNotificationData and hands it to the display code;
 * data that can't be read is logged and dropped.
 */
package com.melletia.plugin.push.LocalNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melletia.plugin.base.Logger;
import com.melletia.plugin.push.NotificationDisplayManager;

import org.json.JSONException;

/**
 * Receives a local notification's alarm and shows it. A one-shot notification is no longer
 * scheduled once it has fired.
 */
public class LocalNotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		LocalNotificationData notificationData = new LocalNotificationData();
		try {
			notificationData.deserialize(intent.getStringExtra(LocalNotificationManager.intentExtraKeyForData));
		} catch (JSONException e) {
			Logger.d("Notification", "unreadable local notification: " + e);
			// Returns before anything is displayed or removed.
			return;
		}
		NotificationDisplayManager.displayNotification(notificationData, context);
		// A repeating alarm keeps its entry and alarm.
		if (notificationData.getRepeatIntervalMs() <= 0) {
			LocalNotificationManager manager = LocalNotificationManager.getInstance();
			// The receiver can run before anything has given the manager a context, so it supplies
			// one before removing.
			manager.setActivity(context);
			manager.removeLocalNotification(notificationData.getNotificationID());
		}
	}
}
