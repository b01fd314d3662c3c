/*
 * Builds and posts a system notification. A LocalNotificationData is copied into a
 * NotificationDisplayData with isSpecial false, and the Context overload then builds a tap intent
 * back to OvenUnityPlayerActivity carrying the payload. It chooses the sound and the
 * DSXNotificationHelper channel id and resolves the small icon, large icon and optional background
 * bitmap. It then fills either two custom RemoteViews layouts (special) or a big-text style, and
 * posts the result under notification.id.
 */
package com.melletia.plugin.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.melletia.plugin.OvenUnityPlayerActivity;
import com.melletia.plugin.R;
import com.melletia.plugin.base.Logger;
import com.melletia.plugin.push.LocalNotification.LocalNotificationData;
import com.melletia.plugin.util.BitmapFromURLHelper;

public class NotificationDisplayManager {
    /**
     * Extra key under which the payload string travels in the tap intent to
     * OvenUnityPlayerActivity.
     */
    public static final String intentExtraKeyForData= "ovensdk_notification_data";

    /**
     * Looks the name up among mipmap resources first, then drawable. Returns 0 for a null or empty
     * name or when neither exists, and callers treat 0 as missing.
     */
    private static int getResourceId(Context context, String resourceString)
    {
        int id = 0;
        if(resourceString != null && !resourceString.isEmpty())
        {
            Resources res = context.getResources();
            id = res.getIdentifier(resourceString, "mipmap", context.getPackageName());
            if(id == 0)
                id = res.getIdentifier(resourceString, "drawable", context.getPackageName());
            Logger.d("OvenSDK", "resString: " + resourceString + " / id: " + String.valueOf(id));
        }
        return id;
    }

    public static void displayNotification(LocalNotificationData notificationData, Context context)
    {
        // Copied to a final local because the anonymous subclass's initializer block can only read
        // final or effectively final locals.
        final LocalNotificationData localNotificationData = notificationData;
        NotificationDisplayData notification = new NotificationDisplayData() {{
            id = localNotificationData.getNotificationID();
            // Local notifications are never special, so they always use the Default or Custom
            // channel and the big-text style. Background image, summary, title colour and
            // background colour are not set here.
            isSpecial = false;
            // The whole record's toString becomes the payload handed back through the tap intent.
            dataPayload = localNotificationData.toString();
            title = localNotificationData.getContentTitle();
            text = localNotificationData.getContentText();
            iconRes = localNotificationData.getIconRes();
            textColor = localNotificationData.getTextColor();
            soundResPath = localNotificationData.getSoundRes();
        }};
        displayNotification(context, notification);
    }

    public static void displayNotification(Context context, NotificationDisplayData notification)
    {
        Logger.d("display", "DisplayNotification");
        try
        {
            Intent notificationIntent = new Intent(context, OvenUnityPlayerActivity.class);
            // SINGLE_TOP with CLEAR_TOP reuses an existing activity instance and delivers the
            // intent to it, instead of stacking a new one.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if(notification.dataPayload != null)
                notificationIntent.putExtra(intentExtraKeyForData, notification.dataPayload);

            // The notification id is the request code, so each id gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id.
            PendingIntent intent = PendingIntent.getActivity(context, notification.id, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // A null or empty path, or the literal "default", means the system sound. Any other
            // value is taken as a raw resource name without checking that it exists.
            boolean isDefaultSound = notification.soundResPath == null || notification.soundResPath.isEmpty() || notification.soundResPath.equals("default");
            Uri audioUri;
            if(isDefaultSound)
                audioUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            else
                audioUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + notification.soundResPath);

            // Special wins over sound. Example: soundResPath "chime" with isSpecial false selects
            // Custom. On API 26 and later the channel's own sound plays and the builder's setSound
            // is not used.
            String channelId = DSXNotificationHelper.ChannelIdDefault;
            if(notification.isSpecial)
                channelId = DSXNotificationHelper.ChannelIdSpecial;
            else if(!isDefaultSound)
                channelId = DSXNotificationHelper.ChannelIdCustomSound;

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, channelId)
                            .setContentTitle(notification.title)
                            .setContentText(notification.text)
                            .setAutoCancel(true)
                            .setSound(audioUri)
                            .setContentIntent(intent);				//  click event

            // The background is only shown by the special layout. A valid URL is fetched through
            // BitmapFromURLHelper, and any other value is treated as a resource name.
            Bitmap backgroundBitmap= null;
            if(notification.backgroundImageUri != null && !notification.backgroundImageUri.isEmpty())
            {
                if(URLUtil.isValidUrl(notification.backgroundImageUri)) {
                    backgroundBitmap = BitmapFromURLHelper.getBitmapFromURL(notification.backgroundImageUri);
                }
                else {
                    int id = getResourceId(context, notification.backgroundImageUri);
                    if(id != 0)
                        backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), id);
                }
            }

            // The app icon is the fallback small icon, and it becomes the large icon when iconRes
            // is empty.
            int appIconId = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).icon;

            // From Lollipop on, the small icon always comes from this fixed resource name. Below
            // that, iconRes is used. Either way the app icon is used when the lookup returns 0.
            String smallIconResPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "melletia_notification_small_icon" : notification.iconRes;
            int smallIconId = getResourceId(context, smallIconResPath);
            if(smallIconId != 0)
                mBuilder.setSmallIcon(smallIconId);
            else
                mBuilder.setSmallIcon(appIconId);

            Bitmap iconBitmap = null;
            // A non-empty iconRes that cannot be found leaves iconBitmap null, giving no large
            // icon and no icon in the custom views. An empty one falls back to the app icon.
            if(notification.iconRes != null && !notification.iconRes.isEmpty())
            {
                int id = getResourceId(context, notification.iconRes);
                if(id != 0)
                    iconBitmap = BitmapFactory.decodeResource(context.getResources(), id);
            } else {
                iconBitmap = BitmapFactory.decodeResource(context.getResources(), appIconId);
            }

            // The summary is shown only in the collapsed special layout, and it falls back to the
            // full text when absent.
            CharSequence summary = notification.summaryText;
            if (summary == null || summary.length() == 0)
                summary = notification.text;

            // Collapsed content uses the small layout with the summary. Expanded and heads-up
            // content use the full layout with the full text.
            if(notification.isSpecial) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.melletia_notification_view);
                RemoteViews smallRemoteView = new RemoteViews(context.getPackageName(), R.layout.melletia_notification_view_small);
                mBuilder
                        .setCustomContentView(smallRemoteView)
                        .setCustomBigContentView(remoteViews)
                        .setCustomHeadsUpContentView(remoteViews)
                        .setContent(smallRemoteView);

                // PRIORITY_MAX gives heads-up display on devices below API 26.
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

                remoteViews.setTextViewText(R.id.notification_title, notification.title);
                remoteViews.setTextViewText(R.id.notification_text, notification.text);
                smallRemoteView.setTextViewText(R.id.notification_title, notification.title);
                smallRemoteView.setTextViewText(R.id.notification_text, summary);

                if(iconBitmap != null)
                {
                    remoteViews.setImageViewBitmap(R.id.notification_app_icon, iconBitmap);
                    smallRemoteView.setImageViewBitmap(R.id.notification_app_icon, iconBitmap);
                }

                // Uses a packaged fallback image when no background was supplied or it failed to
                // load.
                if(backgroundBitmap == null) {
                    int id = getResourceId(context, "melletia_special_notif_bg_fallback");
                    backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), id);
                }
                if(backgroundBitmap != null) {
                    remoteViews.setImageViewBitmap(R.id.notification_back_image, backgroundBitmap);
                    smallRemoteView.setImageViewBitmap(R.id.notification_back_image, backgroundBitmap);
                }

                // Colours go through Color.parseColor, such as "#FFFFFF" or "red". A malformed
                // string throws IllegalArgumentException, which is swallowed so the layout's own
                // colour stays.
                if(notification.titleColor != null && !notification.titleColor.isEmpty()) {
                    try {
                        int titleColor = Color.parseColor(notification.titleColor);
                        remoteViews.setTextColor(R.id.notification_title, titleColor);
                        smallRemoteView.setTextColor(R.id.notification_title, titleColor);
                    }
                    catch (IllegalArgumentException ex) {
                    }
                }
                if(notification.textColor != null && !notification.textColor.isEmpty()) {
                    try {
                        int textColor = Color.parseColor(notification.textColor);
                        remoteViews.setTextColor(R.id.notification_text, textColor);
                        smallRemoteView.setTextColor(R.id.notification_text, textColor);
                    }
                    catch (IllegalArgumentException ex) {
                    }
                }
                if(notification.backgroundColor != null && !notification.backgroundColor.isEmpty()) {
                    try {
                        int backColor = Color.parseColor(notification.backgroundColor);
                        // Calls setBackgroundColor by name on the layout's root view, in both
                        // sizes.
                        remoteViews.setInt(R.id.notification_layout, "setBackgroundColor", backColor);
                        smallRemoteView.setInt(R.id.notification_layout, "setBackgroundColor", backColor);
                    }
                    catch (IllegalArgumentException ex) {
                    }
                }
            }
            else
            {
                // Lets the expanded notification show the whole body instead of one truncated
                // line.
                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notification.text));

                if(notification.textColor != null && !notification.textColor.isEmpty()) {
                    try {
                        int textColor = Color.parseColor(notification.textColor);
                        // In this branch textColor becomes the notification's accent colour, not
                        // the colour of the text. Example: "#FF0000" gives a red accent.
                        mBuilder.setColor(textColor);
                    }
                    catch (IllegalArgumentException ex) {
                    }
                }

                // A null iconBitmap here means no large icon is shown.
                mBuilder.setLargeIcon(iconBitmap);
            }

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an id already on screen replaces that notification instead of adding a
            // second one.
            mNotificationManager.notify(notification.id, mBuilder.build());

        } catch(Exception e) {
            // Any failure while building or posting is only printed, and no notification is shown.
            e.printStackTrace();
        }
    }

}
