/*
 * Checks how the FCM listener service handles an incoming message, depending on the state of the
 * player activity. Each test puts the activity in a lifecycle state, hands a fresh service a
 * RemoteMessage, and then checks either the JSON that reaches the game or the notification posted
 * under the message's id. The special-message test also serves a background image from a local
 * HTTP server and counts how many times it is fetched.
 */
package com.melletia.plugin.push.fcm;

import static com.melletia.plugin.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.melletia.plugin.OvenUnityPlayerActivity;
import com.melletia.plugin.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingListenerServiceTest {
    /**
     * Pairs alternating arguments as key then value; for example, data("reward", "gem") gives
     * {reward=gem}. An odd count throws, because keysAndValues[i + 1] runs past the end.
     */
    private static Map<String, String> data(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        return data;
    }

    /** FCM hands the service a message. */
    private static void receive(RemoteMessage message) {
        // A new service instance is created for each message, and its callback is called directly.
        Robolectric.setupService(MyFirebaseMessagingListenerService.class).onMessageReceived(message);
    }

    /**
     * Returns null when nothing was posted under that id, which the tests assert for messages that
     * must not be shown.
     */
    private static Notification posted(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void pushWhileRunningGoesToTheGame() throws Exception {
        // The activity is left resumed, so the game counts as running.
        Robolectric.buildActivity(OvenUnityPlayerActivity.class).setup();
        receive(new RemoteMessage(data("reward", "gem"), "Hello", "Come back", 1));
        // The message's notification title and body and its data map are serialised into one JSON
        // string, which is compared with what Host.await returns for OnPushReceivedWhileRunning.
        assertEquals("{\"notification\":{\"body\":\"Come back\",\"title\":\"Hello\"},\"data\":{\"reward\":\"gem\"}}",
                await("OnPushReceivedWhileRunning", 1));
        // While the game is running, no system notification is posted.
        assertNull(posted(1));
    }

    @Test
    public void dataPushWhileStoppedIsShown() {
        // These are data-only messages (title and body null), so the shown title and text come
        // from the data keys.
        Robolectric.buildActivity(OvenUnityPlayerActivity.class).setup().pause().stop();
        receive(new RemoteMessage(data("title", "Hello", "body", "Come back"), null, null, 1));
        assertEquals("Hello", posted(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", posted(1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Default", posted(1).getChannelId());

        // With no title, "Oven Plugin" is shown; a sound key moves the notification to the
        // "Custom" channel.
        receive(new RemoteMessage(data("body", "Come back", "sound", "bell"), null, null, 2));
        assertEquals("Oven Plugin", posted(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Custom", posted(2).getChannelId());

        // A title without a body posts nothing.
        receive(new RemoteMessage(data("title", "Hello"), null, null, 3));
        assertNull(posted(3));
    }

    @Test
    public void specialPushWhilePausedShowsItsLayoutAndBackground() throws Exception {
        AtomicInteger downloads = new AtomicInteger();
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/mipmap/app_icon.png"));
        // Port 0 lets the OS pick a free port, which is read back into the image URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bg.png", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            // The activity is paused but not stopped.
            Robolectric.buildActivity(OvenUnityPlayerActivity.class).setup().pause();
            receive(new RemoteMessage(data("title", "Sale", "body", "Today only", "isSpecial", "true", "backgroundImageUri",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/bg.png"), null, null, 4));
        } finally {
            // The server is stopped even if receive throws. Since the download count is checked
            // afterwards, the image must be fetched during receive itself.
            server.stop(0);
        }
        assertEquals(1, downloads.get());
        // isSpecial "true" selects the "Special" channel, with separate custom layouts for the
        // expanded and collapsed views.
        assertEquals("Special", posted(4).getChannelId());
        assertEquals(R.layout.melletia_notification_view, posted(4).bigContentView.getLayoutId());
        assertEquals(R.layout.melletia_notification_view_small, posted(4).contentView.getLayoutId());
    }
}
