/*
 * Small helpers for posting a status-bar notification, reading this app's version name, and
 * formatting a count of seconds as hours, minutes and seconds.
 */
package com.elvevio.driver.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.elvevio.driver.R;

import java.util.Locale;

/**
 * 通知、版本和时间格式工具
 */
public class AntUtils {

	/**
	 * 发送状态栏通知
	 * @param context
	 * @param icon
	 * @param text
	 */
	public static void sendNotification(Context context, int icon, String text) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(icon)
				.setTicker(text)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setAutoCancel(true)
				.build();
		// The icon resource id doubles as the notification id, so a later call with the same icon
		// replaces the earlier notification.
		notificationManager.notify(icon, notification);
	}

	/**
	 * 当前版本名
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 秒数转为HH:mm:ss
	 * @param seconds
	 * @return
	 */
	public static String secToTime(int seconds) {
		// Example: 3725 gives 01:02:05 (3725/3600 = 1, 3725/60 % 60 = 2, 3725 % 60 = 5); hours do
		// not wrap, so 90000 gives 25:00:00.
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
