package com.melletia.plugin.billing;

import static com.melletia.plugin.Host.await;
import static com.melletia.plugin.Host.installPlayStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.content.Intent;

import com.android.vending.billing.StandInPlayStore;
import com.melletia.plugin.OvenUnityPlayerActivity;
import com.melletia.plugin.billing.util.IabBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingHelperTest {
    private ActivityController<OvenUnityPlayerActivity> launch() throws Exception {
        ActivityController<OvenUnityPlayerActivity> controller = Robolectric.buildActivity(OvenUnityPlayerActivity.class).setup();
        InAppBillingHelper.Initialized(new String[]{"gem", "coin"});
        return controller;
    }

    private JSONObject buy(StandInPlayStore store, String productId) throws Exception {
        int before = com.melletia.plugin.Host.messages("OnPurchaseFinished").size();
        InAppBillingHelper.InitiatePurchase(productId, "payload", "account-7");
        OvenUnityPlayerActivity activity = (OvenUnityPlayerActivity) com.melletia.plugin.base.CurrentActivity.get();
        if (com.melletia.plugin.Host.messages("OnPurchaseFinished").size() == before) {
            ActivityResult result = store.closeBuyScreen();
            shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                    result.getResultCode(), result.getResultData());
        }
        return new JSONObject(await("OnPurchaseFinished", before + 1));
    }

    @Test
    public void setupReportsProductsAndNoStoreReportsUnavailable() throws Exception {
        launch();
        assertEquals("{\"success\":false,\"result\":3}", await("OnIAPInitialized", 1));

        installPlayStore("gem", "coin");
        InAppBillingHelper.Initialized(new String[]{"gem", "coin"});
        JSONObject result = new JSONObject(await("OnIAPInitialized", 2));
        assertEquals("{\"success\":true,\"result\":0,\"extra\":{\"skusDetails\":[{\"productId\":\"gem\",\"type\":\"inapp\"},"
                + "{\"productId\":\"coin\",\"type\":\"inapp\"}],\"purchases\":[]}}", result.toString());
    }
}
