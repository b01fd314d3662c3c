package com.melletia.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.StandInPlayStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host's part under Robolectric: puts the Play Store stand-in on the device and reads what the game got. */
public class Host {
    public static StandInPlayStore installPlayStore(String... productIds) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInPlayStore store = new StandInPlayStore(app, productIds);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);
        return store;
    }

    /** The store's buy screen closes, and the activity gets what it answers. */
    public static void closeBuyScreen(StandInPlayStore store, Activity activity) throws JSONException {
        ActivityResult result = store.closeBuyScreen();
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                result.getResultCode(), result.getResultData());
    }

    /** Every message the game's OvenSDK object got through the method, oldest first. */
    public static List<String> messages(String method) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.startsWith("OvenSDK " + method + " "))
                messages.add(item.msg.substring(("OvenSDK " + method + " ").length()));
        return messages;
    }

    /** Runs the UI thread until the method's count-th message has come (billing works off it), and returns that message. */
    public static String await(String method, int count) throws InterruptedException {
        for (int i = 0; i < 500 && messages(method).size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return messages(method).get(count - 1);
    }
}
