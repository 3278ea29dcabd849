/*
 * Starts StudyService with the isFirstOpen extra set to true on every broadcast this receiver
 * gets, ignoring the incoming intent's action.
 */
package com.download.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LaunchReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, StudyService.class);
		serviceIntent.putExtra("isFirstOpen", true);
		context.startService(serviceIntent);
	}
}
