package com.melletia.plugin.util;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.melletia.plugin.OvenUnityBridge;
import com.melletia.plugin.base.CurrentActivity;

/**
 * Asks for one permission at a time. The activity hands the answer to request 101 back to
 * onAllow or onDeny, which tell Unity the permission's name.
 */
public class PermissionChecker {
	public static final int REQUEST_CODE = 101;
	private static String sPermission;

	public static void requestPermission(String permission)
	{
		sPermission = permission;
		if (ActivityCompat.checkSelfPermission(CurrentActivity.get(), permission) == PackageManager.PERMISSION_GRANTED)
			onAllow();
		else
			ActivityCompat.requestPermissions(CurrentActivity.get(), new String[]{permission}, REQUEST_CODE);
	}

	public static void onAllow()
	{
		OvenUnityBridge.SendMessageOnUiThread("OnPermissionAllowed", sPermission);
	}

	public static void onDeny()
	{
		OvenUnityBridge.SendMessageOnUiThread("OnPermissionDenied", sPermission);
	}
}
