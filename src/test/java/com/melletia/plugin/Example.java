/*
 * Drives the plugin end to end and prints every OvenSDK message the game received, without
 * asserting anything. Each step waits through Host.await for its callback before the next step
 * starts, since billing answers from other threads.
 */
package com.melletia.plugin;

import static com.melletia.plugin.Host.await;

import com.android.vending.billing.StandInPlayStore;
import com.google.firebase.messaging.RemoteMessage;
import com.melletia.plugin.billing.InAppBillingHelper;
import com.melletia.plugin.push.DSXNotificationHelper;
import com.melletia.plugin.push.fcm.MyFirebaseMessagingListenerService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example, left out of the default test run: Robolectric plays Android, the Play
 * Store stand-in sells two products, the game makes a few calls and FCM sends one message.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        StandInPlayStore store = Host.installPlayStore("gem", "coin");
        OvenUnityPlayerActivity activity = Robolectric.buildActivity(OvenUnityPlayerActivity.class).setup().get();

        InAppBillingHelper.Initialized(new String[]{"gem", "coin"});
        await("OnIAPInitialized", 1);
        InAppBillingHelper.InitiatePurchase("gem", "payload", "account-1");
        Host.closeBuyScreen(store, activity);
        await("OnPurchaseFinished", 1);
        DSXNotificationHelper.init();
        System.out.println("push token: " + DSXNotificationHelper.getPushToken());
        // Delivers one FCM message straight to the listener service, as if it had arrived from
        // FCM.
        Robolectric.setupService(MyFirebaseMessagingListenerService.class)
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("reward", "gem"), "Hello", "Come back", 1));
        await("OnPushReceivedWhileRunning", 1);

        System.out.println("The game received:");
        // Messages sent to the OvenSDK object show up as "Unity" log lines beginning "OvenSDK ".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.startsWith("OvenSDK "))
                System.out.println("  " + item.msg);
    }
}
