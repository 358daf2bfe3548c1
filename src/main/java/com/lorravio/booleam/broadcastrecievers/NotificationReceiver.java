/*
 * Turns an incoming broadcast into a status-bar notification whose text is the "message" extra.
 * Tapping it reopens SplashScreenActivity with the same extras plus "fromTo" = "pendings". The
 * stored CommonPrefs flags decide whether the default notification sound and a vibration pattern
 * are attached.
 */
package com.lorravio.booleam.broadcastrecievers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.lorravio.booleam.R;
import com.lorravio.booleam.activities.SplashScreenActivity;

public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent in = new Intent(context, SplashScreenActivity.class);
		Bundle b = intent.getExtras();

		String msg = b.getString("message");

		// The broadcast's own Bundle is reused, so every received extra, "message" included,
		// travels on to the launched activity.
		b.putString("fromTo", "pendings");
		in.putExtras(b);
		// With CLEAR_TOP and SINGLE_TOP together, an existing SplashScreenActivity on top of its
		// task receives the intent instead of a new instance being stacked.
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// An earlier notification's pending intent takes this message's extras.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
		

		// Obtain an instance of SharedPreference
		SharedPreferences prefs = context.getSharedPreferences("CommonPrefs",
				Activity.MODE_PRIVATE);
		// Obtain preferences of sound and Vibration & set their values
		boolean notificationsSound = prefs.getBoolean(
				"prefNotificationsSound", true);
		// Both flags default to true, so sound and vibration stay on until the user stores false.
		boolean notificationsVibration = prefs.getBoolean(
				"prefNotificationVibration", true);
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.ic_launcher,
				msg, System.currentTimeMillis());
		CharSequence from = context.getResources().getString(R.string.app_name);
		notification.setLatestEventInfo(context, from, msg, pIntent);

		if (notificationsSound) {
			Uri uri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notification.sound = uri;
		}
		if (notificationsVibration) {
			// Android reads this as off/on durations in milliseconds: wait 100, vibrate 200, pause
			// 100, vibrate 500.
			long[] vibrate = new long[]{100, 200, 100, 500};
			notification.vibrate = vibrate;
		}
		// The id is always 0, so each new message replaces the previous notification instead of
		// adding another.
		notificationManager.notify(0, notification);

	}
}
