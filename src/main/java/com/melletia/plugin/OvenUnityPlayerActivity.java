/*
 * Hosts the Unity player on the Firebase messaging activity and ties in-app billing and push
 * notification handling to its lifecycle. onCreate initializes Firebase, the notification channel
 * and the billing helper. onStart/onStop and onResume/onPause record running and paused state in
 * CurrentActivity, and onResume also refreshes product data once an inventory exists. Activity
 * results go to the billing helper only when it claims the request code. Notification taps
 * arriving through onNewIntent are forwarded to Unity as "OnPushClicked".
 */
package com.melletia.plugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.melletia.plugin.base.CurrentActivity;
import com.melletia.plugin.base.Logger;
import com.melletia.plugin.billing.InAppBillingHelper;
import com.melletia.plugin.billing.util.Inventory;
import com.melletia.plugin.push.DSXNotificationHelper;
import com.melletia.plugin.util.PermissionChecker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.MessagingUnityPlayerActivity;

public class OvenUnityPlayerActivity extends MessagingUnityPlayerActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Logger.d("OvenSDK", "OnCreate Main Activity");
		FirebaseApp.initializeApp(this);

        DSXNotificationHelper.setNotificationChannel(getApplicationContext());

		// Creates the billing controller behind InAppBillingHelper's static methods; until then
		// their availability checks report false.
		InAppBillingHelper.onCreate(this);
	}

	@Override
	protected void onStart() {
		CurrentActivity.setIsRunningState(true);
		super.onStart();
	}

	@Override
	protected void onStop() {
		CurrentActivity.setIsRunningState(false);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		InAppBillingHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CurrentActivity.setIsPausedState(false);
		// GetInventory returns null until billing setup has finished, so no fetch runs before
		// that.
		Inventory inventory = InAppBillingHelper.GetInventory();
		if(inventory != null)
		{
			// Re-queries every SKU the inventory knows on each resume, so Unity receives fresh
			// data as "OnFetchProduct".
			InAppBillingHelper.FetchProduct(inventory.getAllSkus());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CurrentActivity.setIsPausedState(true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PermissionChecker.REQUEST_CODE: {
				// Only the first grant result decides between onAllow and onDeny.
				if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					PermissionChecker.onAllow();
				} else {
					PermissionChecker.onDeny();
				}

				return;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (InAppBillingHelper.isMyRequestCode(requestCode)) {
			InAppBillingHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{		
		super.onNewIntent(intent);

		// Makes getIntent return the new intent instead of the one that first launched the
		// activity.
		setIntent(intent);
		
		parseNotificationDataPayload(getIntent().getExtras());
	

	}
	
	private void parseNotificationDataPayload(Bundle extras)
	{
		Logger.d("OvenSDK","parseNotificationDataPayload");

	  if (extras != null) 
	  {
		  // Only intents carrying this key produce a push-click message; anything else is ignored.
		  String data = extras.getString("ovensdk_notification_data");
	      if (data != null) 
	      {
		      Logger.d("PushIntent", data);
		      
		      OvenUnityBridge.SendMessageOnUiThread("OnPushClicked", data);
		      
		      extras.remove("ovensdk_notification_data");
	      }
	  }	   
	}


}
