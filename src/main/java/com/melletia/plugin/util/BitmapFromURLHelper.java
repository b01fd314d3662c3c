package com.melletia.plugin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melletia.plugin.base.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapFromURLHelper {
	/**
	 * Downloads and decodes the image. Returns null when it can't be had or isn't an image.
	 */
	public static Bitmap getBitmapFromURL(String src)
	{
		try (InputStream input = new URL(src).openStream()) {
			return BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			Logger.d("OvenSDK", "getBitmapFromURL failed: " + e);
			return null;
		}
	}
}
