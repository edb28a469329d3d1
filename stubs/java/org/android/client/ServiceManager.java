// Stand-in for the push client library (not served by any registry). No push server exists here,
// so starting it only logs; notifications reach the app through NewMediaNotificationService.
package org.android.client;

import android.content.Context;
import android.util.Log;

public class ServiceManager {

	private int notificationIcon;

	public ServiceManager(Context context) {
	}

	public void setNotificationIcon(int iconId) {
		notificationIcon = iconId;
	}

	public void startService() {
		Log.i("ServiceManager", "no push server here; icon " + notificationIcon);
	}
}
