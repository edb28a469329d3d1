package com.taldaro.newmedia.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's notification service, started by LogoActivity.
 */
public class NewMediaNotificationService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
