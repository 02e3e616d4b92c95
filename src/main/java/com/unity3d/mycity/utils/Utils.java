/*
 * Static helpers: one strips the package prefix from a class name, and one builds the immutable
 * PendingIntent that notifications use to open MycityUnityActivity as if it were started from the
 * launcher.
 */
package com.unity3d.mycity.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.mycity.activities.MycityUnityActivity;

public final class Utils {
	public static String fileNameFor(Class<?> clazz){
		// Example: com.unity3d.mycity.utils.Utils becomes utils.Utils.
		return clazz.getName().replace("com.unity3d.mycity.", "");
	}

	public static PendingIntent CreateLaunchActivityPendingIntent(Context context) {
		Intent notificationIntent = new Intent(context, MycityUnityActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 and an equal intent on each call mean every call returns the same
		// PendingIntent.
		return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
	}

	private Utils() { }
}
