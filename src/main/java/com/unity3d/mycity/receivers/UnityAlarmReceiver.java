/*
 * Handles broadcasts in two ways. An intent with the local-notification action becomes a
 * status-bar notification that reopens the app; any other intent goes to the expansion downloader
 * library, which starts UnityDownloaderService when its check finds a download is needed. The
 * notification path reads the text and id from the intent's extras and drops intents whose text is
 * null or whitespace. The notification channel needed on Android 8 and later is created once per
 * process and kept in a static field.
 */
package com.unity3d.mycity.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.apollo.lilycity.R;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.unity3d.mycity.services.UnityDownloaderService;
import com.unity3d.mycity.utils.LogConsole;
import com.unity3d.mycity.utils.StrUtils;
import com.unity3d.mycity.utils.Utils;

public class UnityAlarmReceiver extends BroadcastReceiver {

    final private static LogConsole lc = new LogConsole(UnityAlarmReceiver.class);

    /**
     * Senders must use this action and these extra names; the fields are public and not final, so
     * reassigning one changes what this receiver matches.
     */
    public static String LOCAL_NOTIFICATION_ACTION = "com.unity3d.mycity.LOCAL_NOTIFICATION_ACTION";
    public static String LOCAL_NOTIFICATION_ID_KEY = "LOCAL_NOTIFICATION_ID_KEY";
    public static String LOCAL_NOTIFICATION_TEXT_KEY = "LOCAL_NOTIFICATION_TEXT_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        lc.log(intent.getAction());
        if(LOCAL_NOTIFICATION_ACTION.equals(intent.getAction())) {
            String text = intent.getStringExtra(LOCAL_NOTIFICATION_TEXT_KEY);
            if(StrUtils.isBlank(text)) {
                lc.logError("text for local notification is empty");
                return;
            }
            // A missing id defaults to 0, and a notification with the same id replaces the earlier
            // one instead of adding another.
            int id = intent.getIntExtra(LOCAL_NOTIFICATION_ID_KEY, 0);

            PendingIntent contentIntent = Utils.CreateLaunchActivityPendingIntent(context);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "Default";
            // Because the channel is kept in a static field, it is created only for the first
            // notification in this process; its id must equal the one given to the builder below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel == null) {
                notificationChannel = new NotificationChannel(channelId, "DefaultChannel", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ingame_notification)
                    .setContentText(text)
                    .setContentIntent(contentIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            notificationManager.notify(id, builder.build());

        } else {
            try {
                // The marshaller decides from the intent whether the download service must be
                // started; if the package cannot be found, only a stack trace is printed.
                DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, UnityDownloaderService.class);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private static NotificationChannel notificationChannel = null;

}
