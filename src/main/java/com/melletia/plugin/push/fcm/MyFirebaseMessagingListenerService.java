/*
 * Receives Firebase Cloud Messaging callbacks, logs each one, and routes incoming messages by the
 * app's current state. When the activity is running and not paused, the message's notification and
 * data parts are packed into JSON and sent to Unity as OnPushReceivedWhileRunning instead of being
 * shown. Otherwise, only data messages with a non-empty body become a NotificationDisplayData for
 * NotificationDisplayManager to display. Each overridden callback forwards to the ListenerService
 * base after its own work.
 */
package com.melletia.plugin.push.fcm;

import android.content.Context;

import com.melletia.plugin.OvenUnityBridge;
import com.melletia.plugin.base.CurrentActivity;
import com.melletia.plugin.base.Logger;
import com.melletia.plugin.push.NotificationDisplayData;
import com.melletia.plugin.push.NotificationDisplayManager;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingListenerService extends ListenerService {

    private static final String TAG = "OvenSDK";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d(TAG, "A message has been received.");
        // The app's own routing runs before the base ListenerService handles the message, so the
        // Unity message or system notification is issued first.
        handlingMessage(remoteMessage, getApplicationContext());
        super.onMessageReceived(remoteMessage);
    }


    /**
     * Called if the FCM server deletes pending messages.
     */
    @Override
    public void onDeletedMessages() {
        Logger.d(TAG, "Messages have been deleted on the server.");
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String messageId) {
        Logger.d(TAG, "An outgoing message has been sent.");
        super.onMessageSent(messageId);
    }

    @Override
    public void onSendError(String messageId, Exception exception) {
        Logger.d(TAG, "An outgoing message encountered an error.");
        super.onSendError(messageId, exception);
    }

    public static void handlingMessage(RemoteMessage remoteMessage, Context context) {
        Logger.d(TAG, "onMessageReceived : " + "on remote push received");
        Logger.d(TAG, "app is running? " + CurrentActivity.isRunning());
        Logger.d(TAG, "app is background? " + CurrentActivity.isPaused());

        // 앱이 정상적으로 실행중일 때는 NotificationManager를 이용하여 메시지를 출력하는 대신 PushReceivedWhileRunning를 보낸다.
        if (CurrentActivity.isRunning() && !CurrentActivity.isPaused()) {
            JSONObject json = new JSONObject();
            try {
                JSONObject jsonNotification = new JSONObject();
                RemoteMessage.Notification notification = remoteMessage.getNotification();
                if (notification != null) {
                    // An empty or null body or title is left out, so a notification with neither
                    // is still sent as an empty "notification" object.
                    if ((notification.getBody() != null) && (!notification.getBody().isEmpty()))
                        jsonNotification.put("body", notification.getBody());
                    if ((notification.getTitle() != null) && (!notification.getTitle().isEmpty()))
                        jsonNotification.put("title", notification.getTitle());
                    json.put("notification", jsonNotification);
                }
                Map<String, String> data = remoteMessage.getData();
                // The "data" key is added only for a non-empty map, so a message with no
                // notification and no data is sent as {}.
                if (data.size() > 0)
                    json.put("data", new JSONObject(data));
            } catch (JSONException e) {
                // A JSON failure is only printed, and whatever json holds at that point is still
                // sent to Unity.
                e.printStackTrace();
            }
            Logger.d("OnRemotePushReceived", json.toString());
            OvenUnityBridge.SendMessageOnUiThread("OnPushReceivedWhileRunning", json.toString());
            return;

        }
        // 실행중이지 않을 때는 NotificationManager를 이용해서 유저에게 푸시를 출력해준다.
        // handling data push message.
        Map<String, String> data = remoteMessage.getData();
        String title, text, iconResPath, textColor, soundResPath, titleColor, summaryText, backgroundImageUri, backgroundColor;
        boolean isSpecial;

        if (data.size() > 0) {
            Logger.d(TAG, "data push ---");
            text = data.get("body");
            Logger.d(TAG, "body: " + text);
            // A data message without a non-empty "body" is dropped without display.
            if ((text == null) || (text.isEmpty())) {
                return;
            }
            title = data.get("title");
            Logger.d(TAG, "title: " + title);
            // Only a missing title falls back to the application label; an empty string title is
            // kept as is.
            if (title == null) {
                // get application title.
                int stringID = context.getApplicationInfo().labelRes;
                title = context.getString(stringID);
            }

            iconResPath = data.get("icon");
            textColor = data.get("color");
            soundResPath = data.get("sound");
            // True only for the exact string "true"; values such as "True" or "1" give false.
            isSpecial = data.get("isSpecial") != null && data.get("isSpecial").equals("true");
            titleColor = data.get("titleColor");
            summaryText = data.get("summaryText");
            backgroundImageUri = data.get("backgroundImageUri");
            backgroundColor = data.get("backgroundColor");

            // The whole data map is re-wrapped as {"data":{...}} and carried as dataPayload; if
            // that fails, the payload is "{}".
            JSONObject json = new JSONObject();
            try {
                json.put("data", new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            NotificationDisplayData notificationData = new NotificationDisplayData();

            // The sent time in milliseconds is cast to int, which keeps only its low 32 bits; for
            // example, a sent time of 4294967297 yields id 1.
            notificationData.id = (int) remoteMessage.getSentTime();
            notificationData.isSpecial = isSpecial;
            notificationData.dataPayload = json.toString();
            notificationData.title = title;
            notificationData.text = text;
            notificationData.iconRes = iconResPath;
            notificationData.textColor = textColor;
            notificationData.soundResPath = soundResPath;

            notificationData.titleColor = titleColor;
            notificationData.summaryText = summaryText;
            notificationData.backgroundImageUri = backgroundImageUri;
            notificationData.backgroundColor = backgroundColor;

            // Display is handed off entirely, and nothing is sent to Unity on this path.
            NotificationDisplayManager.displayNotification(context, notificationData);
        }
    }
}
