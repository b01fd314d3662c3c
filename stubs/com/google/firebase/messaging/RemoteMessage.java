/*
 * Stand-in for an FCM message (FCM is not here). The sender's side makes it with its data, and a
 * title or body when it is a notification message.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;
    private final Notification mNotification;
    private final long mSentTime;

    public RemoteMessage(Map<String, String> data, String title, String body, long sentTime) {
        mData = data;
        mNotification = title == null && body == null ? null : new Notification(title, body);
        mSentTime = sentTime;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public long getSentTime() {
        return mSentTime;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
