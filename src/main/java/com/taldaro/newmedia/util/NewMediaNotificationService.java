/*
 * Turns each start request that carries the push uri extra into a notification, and does nothing
 * for other starts. The start id doubles as the notification id and as the pending intent's
 * request code. The service is never bound, and it asks not to be restarted after being killed.
 */
package com.taldaro.newmedia.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.taldaro.newmedia.activity.PushJumpActivity;
import com.taldaro.newmedia.activity.R;

/**
 * The app's notification service, started by LogoActivity. Started with a push message (extras
 * "title", "message" and "baidu_push_param_uri"), it shows it as a notification whose tap opens
 * PushJumpActivity with that uri.
 */
public class NewMediaNotificationService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra("baidu_push_param_uri")) {
			Intent open = new Intent(this, PushJumpActivity.class);
			open.putExtra("baidu_push_param_uri", intent.getStringExtra("baidu_push_param_uri"));
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A distinct request code per start keeps each notification's uri apart, because
			// FLAG_UPDATE_CURRENT only replaces the extras of an intent with the same code;
			// FLAG_IMMUTABLE is required from Android 12.
			PendingIntent tap = PendingIntent.getActivity(this, startId, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= 26) {
				// Creating a channel that already exists changes nothing, so repeating it on every
				// push has no effect.
				manager.createNotificationChannel(new NotificationChannel("push", getString(R.string.app_name),
						NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(this, "push");
			} else {
				builder = new Notification.Builder(this);
			}
			builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(intent.getStringExtra("title"))
					.setContentText(intent.getStringExtra("message")).setContentIntent(tap).setAutoCancel(true);
			manager.notify(startId, builder.build());
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
