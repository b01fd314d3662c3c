/*
 * Exposes static entry points that schedule, cancel and query local notifications, check whether
 * notifications are allowed, read the Firebase push token and register notification channels. The
 * schedule and cancel calls post their work onto the UI thread of CurrentActivity.get() and then
 * delegate to the LocalNotificationManager singleton, which init binds to the current activity.
 * setNotificationChannel registers the three channels whose ids, exposed as public constants,
 * NotificationDisplayManager uses to pick a channel for each notification it posts.
 */
package com.melletia.plugin.push;

import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import com.melletia.plugin.base.CurrentActivity;
import com.melletia.plugin.base.Logger;
import com.melletia.plugin.push.LocalNotification.LocalNotificationData;
import com.melletia.plugin.push.LocalNotification.LocalNotificationManager;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DSXNotificationHelper {
    /**
     * Three states, so that a failed reflective lookup can stay NOT_INITIALIZED;
     * isRemoteNotificationEnabled reports true only for ALLOWED.
     */
    private enum NotificationStatus { NOT_INITIALIZED, NOT_ALLOWED, ALLOWED };

    /**
     * Channel ids are shared with NotificationDisplayManager: Default for system-sound
     * notifications, Custom for a custom sound, Special for the custom layout. Each must match an
     * id registered in setNotificationChannel.
     */
    public static final String ChannelIdDefault = "Default";
    public static final String ChannelIdCustomSound = "Custom";
    public static final String ChannelIdSpecial = "Special";

    public static void init()
    {
        Logger.d("Unity", "Initialize DSXNotificationHelper");
        LocalNotificationManager.getInstance().setActivity(CurrentActivity.get());
    }

    public static boolean isDeviceNotificationEnabled()
    {
        Context context = CurrentActivity.get();
        // Uses the application context, and reports whether notifications are enabled for the app
        // as a whole, not for one channel.
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context.getApplicationContext());
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * Schedule a local notification on the UI thread of the current activity
     * @param notificationId scheduled ID
     * @param fireTimeUtc firing time of the notification
     * @param title displayed as the title; the application name is used when empty
     * @param text displayed as the body of the notification
     * @param textColor displayed as the foreground(text) color of the notification(ex) #FFFFFF)
     * @param iconResName displayed as the large icon of the notification
     * @param soundResName displayed as the notification sound
     * @param repeatIntervalMs period of repeats
     * @param isAdvertisement whether the notification is an advertisement
     * @param tag a notification tag
     */
    public static void scheduleNotification(final int notificationId, final long fireTimeUtc,
                                          final String title, final String text, final String textColor,
                                          final String iconResName, final String soundResName,
                                          final long repeatIntervalMs, final boolean isAdvertisement, final String tag) {
        // Logs every argument, with isAdvertisement written as "ad" or "no-ad".
        Logger.d("Notification", String.format("%d, %d, %s, %s, %s, %s, %s, %d, %s, %s",
                notificationId, fireTimeUtc, title, text, textColor, iconResName, soundResName, repeatIntervalMs, isAdvertisement ? "ad" : "no-ad", tag));

        // When called off the UI thread, this returns before the notification is stored, so an
        // immediate hasScheduledLocalNotification may still report false.
        CurrentActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String pushTitle = title;
                // A null or empty title is replaced by the application's label string resource.
                if(pushTitle == null || pushTitle.isEmpty())
                {
                    int appNameId = CurrentActivity.get().getApplicationInfo().labelRes;
                    pushTitle =  CurrentActivity.get().getString(appNameId);
                }
                LocalNotificationData notificationData = new LocalNotificationData();
                notificationData.setNotificationData(
                        notificationId, iconResName, soundResName, pushTitle, text, textColor,
                        fireTimeUtc, repeatIntervalMs, isAdvertisement, tag);
                LocalNotificationManager.getInstance().addLocalNotification(notificationData);
            }
        });
    }

    public static void cancelScheduledLocalNotification(final int notificationID) {
        CurrentActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancellation is queued on the UI thread like scheduling, so it runs after any
                // scheduling call that was queued earlier.
                LocalNotificationManager.getInstance().removeLocalNotification(notificationID);
            }
        });
    }

    public static void cancelAllScheduledLocalNotification() {
        CurrentActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocalNotificationManager.getInstance().removeAllLocalNotification();
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike schedule and cancel, so it does not see work still
     * waiting on the UI thread.
     */
    public static boolean hasScheduledLocalNotification(final int notificationID) {
        return LocalNotificationManager.getInstance().hasNotificationId(notificationID);
    }

    /**
     * Reads the OP_POST_NOTIFICATION app-op through reflection and checks it for this app's uid
     * and package. Result is true only for MODE_ALLOWED. Any reflective failure leaves
     * NOT_INITIALIZED and yields false, and below KitKat it always yields true.
     */
    public static boolean isRemoteNotificationEnabled()
    {
        NotificationStatus notificationStatus = NotificationStatus.NOT_INITIALIZED;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            Context context = CurrentActivity.get().getApplicationContext();
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            try {
                Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",	Integer.TYPE, Integer.TYPE, String.class);

                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                // The field is static, so getInt ignores the object argument.
                int value = opPostNotificationValue.getInt(Integer.class);
                // Argument order is op code, uid, package name, matching the signature looked up
                // above.
                int result = (Integer)checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg);
                if (result == AppOpsManager.MODE_ALLOWED) { notificationStatus = NotificationStatus.ALLOWED; }
                else { notificationStatus = NotificationStatus.NOT_ALLOWED; }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            notificationStatus = NotificationStatus.ALLOWED;
        }
        return notificationStatus == NotificationStatus.ALLOWED;
    }

    public static String getPushToken() {
        // May return null if Firebase has not generated a token yet.
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Does nothing below API 26, where channels do not exist. Android keeps a channel's sound and
     * importance once created, so editing these values does not change channels already registered
     * on a device.
     */
    public static void setNotificationChannel(Context context)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Each entry is an anonymous ChannelInfo subclass filled by an instance initializer. A
            // null sound makes createNotificationChannel use the system notification sound.
            ChannelInfo[] channels = new ChannelInfo[]{
                new ChannelInfo() {{
                    id = ChannelIdDefault;
                    name = "Default Channel";
                    description = "Default Channel";
                    sound = null;
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                }},
                new ChannelInfo() {{
                    id = ChannelIdCustomSound;
                    name = "Custom Channel";
                    description = "Custom Channel";
                    // Names a raw resource; if it is not packaged, the channel falls back to the
                    // system notification sound.
                    sound = "melletia_custom_notif_snd";
                    importance = NotificationManager.IMPORTANCE_DEFAULT;
                }},
                new ChannelInfo() {{
                    id = ChannelIdSpecial;
                    name = "Special Channel";
                    description = "Special Channel";
                    sound = "melletia_special_notif_snd";
                    // IMPORTANCE_MAX lets notifications on this channel show as heads-up on API 26
                    // and later.
                    importance = NotificationManager.IMPORTANCE_MAX;
                }}
            };
            for (ChannelInfo channel : channels) {
                createNotificationChannel(context, channel);
            }
        }
    }

    /**
     * Plain holder of the values one channel is created from.
     */
    private static class ChannelInfo
    {
        public String id;
        public String name;
        public String description;
        public String sound;
        public int importance;
    }

    private static void createNotificationChannel(Context context, ChannelInfo info)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Uri soundUri = null;
            if(info.sound != null)
            {
                // The URI is built from the name, then kept only if getIdentifier finds the raw
                // resource. Example: sound "melletia_special_notif_snd" not packaged gives soundId
                // 0, so the URI is dropped and the default notification ringtone is used.
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + info.sound);
                int soundId = context.getResources().getIdentifier(info.sound, "raw", context.getPackageName());
                if(soundId == 0)
                    soundUri = null;
                Logger.d("notichannel", "channelid: " + info.id + "/sound : " + info.sound + "/id: " + soundId);
            }
            if (soundUri == null)
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Marks the channel sound as a notification sonification.
            AudioAttributes audioAttribute = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            NotificationChannel mChannel = new NotificationChannel(info.id, info.name, info.importance);
            mChannel.setDescription(info.description);
            mChannel.setLightColor(Color.parseColor("#FFFF5F00"));
            mChannel.enableVibration(true);
            mChannel.setShowBadge(true);
            mChannel.setSound(soundUri, audioAttribute);
            // Re-creating an existing id does not reset its sound or importance, so calling
            // setNotificationChannel repeatedly is harmless.
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
