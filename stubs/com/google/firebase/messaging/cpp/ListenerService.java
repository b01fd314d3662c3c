/*
 * Stand-in for the Firebase Unity SDK's messaging service (FCM is not here): the callbacks that
 * FCM makes, each doing nothing, for a subclass to override.
 */
package com.google.firebase.messaging.cpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.messaging.RemoteMessage;

public class ListenerService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String messageId) {
    }

    public void onSendError(String messageId, Exception exception) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
