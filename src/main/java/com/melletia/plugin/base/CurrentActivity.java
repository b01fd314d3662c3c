package com.melletia.plugin.base;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The activity Unity runs in, and whether it is started (running) and paused.
 */
public class CurrentActivity {
	private static boolean sIsRunning = false;
	private static boolean sIsPaused = false;

	public static Activity get()
	{
		return UnityPlayer.currentActivity;
	}

	public static void setIsRunningState(boolean isRunning)
	{
		sIsRunning = isRunning;
	}

	public static boolean isRunning()
	{
		return sIsRunning;
	}

	public static void setIsPausedState(boolean isPaused)
	{
		sIsPaused = isPaused;
	}

	public static boolean isPaused()
	{
		return sIsPaused;
	}
}
