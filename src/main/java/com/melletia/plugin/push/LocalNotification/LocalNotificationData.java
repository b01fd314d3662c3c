/*
 * Holds the fields of one scheduled local notification and converts them to and from a JSON
 * string. serialize writes each field under a short key and skips null strings, while deserialize
 * reads the same keys back through setNotificationData, so the key names in both methods must stay
 * in step. toString wraps the serialized object in an outer object under the "localPushData" key.
 */
package com.melletia.plugin.push.LocalNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationData
{
	public String serialize() throws JSONException {
		JSONObject jsonRoot = new JSONObject();
		jsonRoot.put("nid", mNotificationID);
		// Null strings are left out entirely, so the JSON has no key for them; deserialize's
		// isNull check returns true for an absent key, and the field comes back as null.
		if (mIconRes != null)
			jsonRoot.put("iconRes", mIconRes);
		if (mSoundRes != null)
			jsonRoot.put("soundRes", mSoundRes);
		if (mContentTitle != null)
			jsonRoot.put("title", mContentTitle);
		if (mContentText != null)
			jsonRoot.put("text", mContentText);
		if (mTextColor != null)
			jsonRoot.put("textColor", mTextColor);
		// The numeric and boolean fields are always written, because deserialize reads them with
		// getLong and getBoolean, which throw JSONException when the key is missing.
		jsonRoot.put("fireDateUtc", mFireDateUtc);
		jsonRoot.put("repeatInterval", mRepeatIntervalMs);
		jsonRoot.put("isAdvertisement", mIsAdvertisement);
		if (mTag != null)
			jsonRoot.put("tag", mTag);
		return jsonRoot.toString();
	}
	@Override
	public String toString() {
		// Builds the wrapper by string concatenation; if serialize throws, the result is
		// {"localPushData":null} rather than an exception.
		String serializedJson = "{\"localPushData\":";
		try {
			serializedJson += serialize();
		} catch (JSONException e) {
			serializedJson += "null";
		}
		serializedJson += "}";
		return serializedJson;
	}
	public void deserialize(String data) throws JSONException {
		// Throws JSONException if data is not a JSON object, or if nid, fireDateUtc,
		// repeatInterval or isAdvertisement is missing or cannot be read as its type; optional
		// strings may be absent or JSON null.
		JSONObject reader = new JSONObject(data);
		setNotificationData(
			reader.getInt("nid"), 
			reader.isNull("iconRes") ? null : reader.getString("iconRes"),
			reader.isNull("soundRes") ? null : reader.getString("soundRes"), 
			reader.isNull("title") ? null : reader.getString("title"),
			reader.isNull("text") ? null : reader.getString("text"),
			reader.isNull("textColor") ? null : reader.getString("textColor"),
			reader.getLong("fireDateUtc"),
			reader.getLong("repeatInterval"),
			reader.getBoolean("isAdvertisement"),
			reader.isNull("tag") ? null : reader.getString("tag"));		
	}
	
	/**
	 * Assigns every field at once through the individual setters, so a null string argument clears
	 * that field instead of keeping its old value.
	 */
	public void setNotificationData(int notificationID,
										String icon,
										String sound,
										String title,
										String text, 
										String textColor,
										long fireDateUtc,
										long repeatIntervalMs,
										boolean isAdvertisement,
										String tag) {
		this.setNotificationID(notificationID);
		this.setIconRes(icon);
		this.setSoundRes(sound);
		this.setContentTitle(title);
		this.setContentText(text);
		this.setTextColor(textColor);
		this.setFireDateUtc(fireDateUtc);
		this.setRepeatIntervalMs(repeatIntervalMs);
		this.setIsAdvertisement(isAdvertisement);
		this.setTag(tag);
	}
	// get & set

	public int getNotificationID() {
		return mNotificationID;
	}
	public void setNotificationID(int mNotificationID) {
		this.mNotificationID = mNotificationID;
	}
	
	public String getIconRes() {
		return mIconRes;
	}
	public void setIconRes(String mIcon) {
		this.mIconRes = mIcon;
	}
	public String getSoundRes() {
		return mSoundRes;
	}
	public void setSoundRes(String resName) {
		this.mSoundRes = resName;
	}	
	public String getContentTitle() {
		return mContentTitle;
	}
	public void setContentTitle(String mContentTitle) {
		this.mContentTitle = mContentTitle;
	}
	public String getContentText() {
		return mContentText;
	}
	public void setContentText(String mContentText) {
		this.mContentText = mContentText;
	}
	public String getTextColor() {
		return mTextColor;
	}
	public void setTextColor(String textColor) {
		this.mTextColor = textColor;
	}
	public long getFireDateUtc() {
		return mFireDateUtc;
	}
	public void setFireDateUtc(long mTime) {
		this.mFireDateUtc = mTime;
	}
	public boolean getIsAdvertisement() {
		return mIsAdvertisement;
	}
	public long getRepeatIntervalMs() {
		return mRepeatIntervalMs;
	}
	public void setRepeatIntervalMs(long value) {
		this.mRepeatIntervalMs = value;
	}
	public void setIsAdvertisement(boolean flag) {
		this.mIsAdvertisement = flag;
	}
	public String getTag() {
		return mTag;
	}
	public void setTag(String tag) {
		this.mTag = tag;
	}

	private int mNotificationID;
	private long mFireDateUtc;
	/**
	 * Serialized under the key "repeatInterval", not under the field's name, so code reading the
	 * JSON must use that key.
	 */
	private long mRepeatIntervalMs;
	private String mIconRes;
	private String mSoundRes;
	private String mContentTitle;
	private String mContentText;
	private String mTextColor;
	private boolean mIsAdvertisement;
	private String mTag;
}
