package com.melletia.plugin;

import com.melletia.plugin.base.CurrentActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Sends each message to the game's "OvenSDK" object, on the current activity's UI thread.
 */
public class OvenUnityBridge {
	public static void SendMessageOnUiThread(final String method, final String message)
	{
		CurrentActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage("OvenSDK", method, message);
			}
		});
	}
}
