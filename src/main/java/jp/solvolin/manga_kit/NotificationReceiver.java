/*
 * Relays broadcasts to NotificationService. After boot and on ACTION_UPDATE, it starts the service
 * with ACTION_UPDATE. On ACTION_SHOW, it starts the service with ACTION_SHOW and the "scheme"
 * extra as the intent data. Any other action is ignored.
 */
package jp.solvolin.manga_kit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import util.log.Logger;

public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Logger.debug("onReceive action=ACTION_BOOT_COMPLETED)");
			Intent serviceIntent = new Intent(context, NotificationService.class);
			serviceIntent.setAction(NotificationService.ACTION_UPDATE);
			context.startService(serviceIntent);
		} else if (NotificationService.ACTION_UPDATE.equals(intent.getAction())) {
			Logger.debug("onReceive action=ACTION_UPDATE");
			Intent serviceIntent = new Intent(context, NotificationService.class);
			serviceIntent.setAction(NotificationService.ACTION_UPDATE);
			context.startService(serviceIntent);
		} else if (NotificationService.ACTION_SHOW.equals(intent.getAction())) {
            Intent serviceIntent = new Intent(context, NotificationService.class);
            serviceIntent.setAction(NotificationService.ACTION_SHOW);
            // The service reads the notification id back from this data. A missing "scheme" extra
            // makes Uri.parse fail on null.
            serviceIntent.setData(Uri.parse(intent.getStringExtra("scheme")));
            context.startService(serviceIntent);
		}
	}
}
