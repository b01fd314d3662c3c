package com.melletia.plugin.billing;

import static com.melletia.plugin.Host.await;
import static com.melletia.plugin.Host.closeBuyScreen;
import static com.melletia.plugin.Host.installPlayStore;
import static com.melletia.plugin.Host.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.vending.billing.StandInPlayStore;
import com.melletia.plugin.OvenUnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingHelperTest {
    /**
     * Both fields are set by launchWithStore.
     */
    private ActivityController<OvenUnityPlayerActivity> activity;
    private StandInPlayStore store;

    /** The game starts billing once the activity is up, with the Play Store stand-in on the device. */
    private void launchWithStore() throws Exception {
        store = installPlayStore("gem", "coin");
        activity = Robolectric.buildActivity(OvenUnityPlayerActivity.class).setup();
        InAppBillingHelper.Initialized(new String[]{"gem", "coin"});
        await("OnIAPInitialized", 1);
    }

    /** The game buys; the store's buy screen closes and the activity gets its result. */
    private JSONObject buy(String productId) throws Exception {
        // The number of the answer this purchase will produce, so that await returns this answer
        // and not an earlier one.
        int count = messages("OnPurchaseFinished").size() + 1;
        InAppBillingHelper.InitiatePurchase(productId, "payload", "account-7");
        // If the answer has already come, as it does for an unknown product, no buy screen was
        // opened, so there is nothing to close.
        if (messages("OnPurchaseFinished").size() < count)
            closeBuyScreen(store, activity.get());
        return new JSONObject(await("OnPurchaseFinished", count));
    }

    @Test
    public void setupReportsTheProductsOrThatNoStoreIsThere() throws Exception {
        // With no store installed, setup answers 3 (billing unavailable).
        Robolectric.buildActivity(OvenUnityPlayerActivity.class).setup();
        InAppBillingHelper.Initialized(new String[]{"gem", "coin"});
        assertEquals("{\"success\":false,\"result\":3}", await("OnIAPInitialized", 1));

        // Installing the store and calling Initialized again succeeds, which gives the second
        // OnIAPInitialized message.
        installPlayStore("gem", "coin");
        InAppBillingHelper.Initialized(new String[]{"gem", "coin"});
        // extra lists the details in the order asked for, plus an empty purchases array.
        assertEquals("{\"success\":true,\"result\":0,\"extra\":{\"skusDetails\":[{\"productId\":\"gem\",\"type\":\"inapp\"},"
                + "{\"productId\":\"coin\",\"type\":\"inapp\"}],\"purchases\":[]}}", await("OnIAPInitialized", 2));
    }

    @Test
    public void fetchProductAndEveryResumeReportTheProducts() throws Exception {
        launchWithStore();
        // Fetching only "coin" must return exactly one details entry.
        InAppBillingHelper.FetchProduct(new String[]{"coin"});
        JSONObject fetched = new JSONObject(await("OnFetchProduct", 1));
        assertEquals("coin", fetched.getJSONObject("extra").getJSONArray("skusDetails").getJSONObject(0).getString("productId"));
        assertEquals(1, fetched.getJSONObject("extra").getJSONArray("skusDetails").length());

        // Pausing and resuming must send the same fetch answer again.
        activity.pause().resume();
        assertEquals(fetched.toString(), await("OnFetchProduct", 2));
    }

    @Test
    public void purchaseIsUnpaidUntilTheStoreIsPaidAndUnknownProductsFail() throws Exception {
        launchWithStore();
        assertEquals("{\"success\":false,\"result\":1}", buy("gem").toString());

        store.setPaid(true);
        JSONObject paid = buy("gem");
        assertEquals(true, paid.getBoolean("success"));
        // The account id and payload given to InitiatePurchase come back in the purchase.
        assertEquals("account-7", paid.getJSONObject("extra").getString("accountId"));
        assertEquals("payload", paid.getJSONObject("extra").getString("developerPayload"));
        // The purchase is added to the inventory with the same JSON.
        assertEquals(paid.getJSONObject("extra").toString(), InAppBillingHelper.GetInventory().getAllPurchaseJson().getJSONObject(0).toString());

        // An unknown product fails with 4.
        assertEquals("{\"success\":false,\"result\":4}", buy("sword").toString());
    }

    @Test
    public void consumeDropsThePurchaseAndFailsForATokenNotOwned() throws Exception {
        launchWithStore();
        store.setPaid(true);
        String token = buy("gem").getJSONObject("extra").getString("purchaseToken");

        // A successful consume reports the SKU as extra and empties the inventory's purchases.
        InAppBillingHelper.consumeProduct("gem", token);
        assertEquals("{\"success\":true,\"result\":0,\"extra\":\"gem\"}", await("OnPurchaseConsumeProduct", 1));
        assertEquals(0, InAppBillingHelper.GetInventory().getAllPurchaseJson().length());

        // Consuming the same token again fails with 8.
        InAppBillingHelper.consumeProduct("gem", token);
        assertEquals("{\"success\":false,\"result\":8,\"extra\":\"gem\"}", await("OnPurchaseConsumeProduct", 2));
    }

    @Test
    public void purchasesUpdatedBroadcastReportsTheInventoryAgain() throws Exception {
        launchWithStore();
        // The broadcast must make the game get OnIAPInitialized again, this time with no details
        // and no purchases.
        activity.get().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertEquals("{\"success\":true,\"result\":0,\"extra\":{\"skusDetails\":[],\"purchases\":[]}}", await("OnIAPInitialized", 2));
    }

    @Test
    public void destroyMakesBillingUnavailable() throws Exception {
        launchWithStore();
        activity.pause().stop().destroy();
        // After destroy, billing reports unavailable and the inventory is null.
        assertFalse(InAppBillingHelper.isInAppStoreGooglePlayV3Available());
        assertNull(InAppBillingHelper.GetInventory());
        // Exactly one service connection has been unbound, and no receiver remains for the
        // purchases-updated action.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent("com.android.vending.billing.PURCHASES_UPDATED")).size());
    }
}
