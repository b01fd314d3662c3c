/*
 * Robolectric tests of what launching the player activity sets up and how it passes system events
 * on to the game: notification channels, a clicked notification's payload, permission answers,
 * notification status and the push token. Each test starts from a freshly built activity that has
 * already run setup, and reads the game's answers with Host.await.
 */
package com.melletia.plugin;

import static com.melletia.plugin.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.melletia.plugin.push.DSXNotificationHelper;
import com.melletia.plugin.util.PermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OvenUnityPlayerActivityTest {
    /**
     * setup takes the activity through create, start and resume; JUnit builds a new test instance,
     * and so a new activity, for each test.
     */
    private final ActivityController<OvenUnityPlayerActivity> activity = Robolectric.buildActivity(OvenUnityPlayerActivity.class).setup();

    @Test
    public void launchMakesTheThreeChannels() {
        NotificationManager manager = (NotificationManager) activity.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Default and Custom use default importance, and Special uses max.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("Default").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("Custom").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_MAX, manager.getNotificationChannel("Special").getImportance());
    }

    @Test
    public void clickedNotificationHandsItsPayloadToTheGame() throws Exception {
        // A new intent carrying the payload stands in for a tap on a notification; OnPushClicked
        // must get the payload string unchanged.
        activity.newIntent(new Intent(activity.get(), OvenUnityPlayerActivity.class)
                .putExtra("ovensdk_notification_data", "{\"data\":{\"reward\":\"gem\"}}"));
        assertEquals("{\"data\":{\"reward\":\"gem\"}}", await("OnPushClicked", 1));
    }

    @Test
    public void permissionAnswersReachTheGame() throws Exception {
        String[] camera = {"android.permission.CAMERA"};
        PermissionChecker.requestPermission(camera[0]);
        // 101 is PermissionChecker.REQUEST_CODE.
        assertEquals(101, shadowOf(activity.get()).getLastRequestedPermission().requestCode);
        // The answer goes straight into the activity's callback, which has to route it to onAllow.
        activity.get().onRequestPermissionsResult(101, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(camera[0], await("OnPermissionAllowed", 1));

        // The permission is still not granted at the system level, so it is requested again and
        // this time denied.
        PermissionChecker.requestPermission(camera[0]);
        activity.get().onRequestPermissionsResult(101, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(camera[0], await("OnPermissionDenied", 1));

        // Once the system grants the permission, requestPermission answers at once, and that makes
        // the second OnPermissionAllowed.
        shadowOf(activity.get().getApplication()).grantPermissions(camera);
        PermissionChecker.requestPermission(camera[0]);
        assertEquals(camera[0], await("OnPermissionAllowed", 2));
    }

    @Test
    public void notificationStatusAndPushTokenComeFromTheSystem() {
        assertTrue(DSXNotificationHelper.isDeviceNotificationEnabled());
        assertTrue(DSXNotificationHelper.isRemoteNotificationEnabled());
        AppOpsManager appOps = (AppOpsManager) activity.get().getSystemService(Context.APP_OPS_SERVICE);
        // Setting the post_notification app op to ignored must make the remote check return false.
        shadowOf(appOps).setMode("android:post_notification", activity.get().getApplicationInfo().uid,
                activity.get().getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(DSXNotificationHelper.isRemoteNotificationEnabled());

        String token = DSXNotificationHelper.getPushToken();
        assertFalse(token.isEmpty());
        // A second call must return the same token.
        assertEquals(token, DSXNotificationHelper.getPushToken());
    }
}
