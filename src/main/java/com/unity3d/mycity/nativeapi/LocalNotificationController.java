/*
 * Schedules and cancels local notifications through AlarmManager broadcasts to UnityAlarmReceiver.
 * Each scheduled alarm's id is kept in shared preferences as one character of a single string.
 * cancelAllLocalNotifications uses that string to rebuild a matching PendingIntent for every
 * recorded alarm, then clears the list and all posted notifications.
 */
package com.unity3d.mycity.nativeapi;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.mycity.receivers.UnityAlarmReceiver;
import com.unity3d.mycity.utils.Utils;

public class LocalNotificationController {

    private static final String SCHEDULED_ALARMS_KEY = "SCHEDULED_ALARMS_KEY";
    private SharedPreferences prefs;
    private Context context;

    public LocalNotificationController(Context context) {
        prefs = context.getSharedPreferences(Utils.fileNameFor(LocalNotificationController.class), Context.MODE_PRIVATE);
        this.context = context;
    }

    public void cancelAllLocalNotifications() {
        String scheduledAlarms = prefs.getString(SCHEDULED_ALARMS_KEY, "");

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        for (int i = 0; i < scheduledAlarms.length(); ++i) {
            // An intent without extras still matches the scheduled one, because PendingIntent
            // matching ignores extras and uses the action, component and request code.
            alarmMgr.cancel(CreateAlarmIntent(scheduledAlarms.charAt(i), null));
        }

        // Removing the key restarts ids at 0 for the next schedule call.
        prefs.edit().remove(SCHEDULED_ALARMS_KEY).apply();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public void scheduleLocalNotification(String text, long delay) {
        String scheduledAlarms = prefs.getString(SCHEDULED_ALARMS_KEY, "");

        // Each scheduled alarm id is stored as one char; the next id is the highest plus one.
        int id = -1;
        for (int i = 0; i < scheduledAlarms.length(); ++i) {
            int c = scheduledAlarms.charAt(i);
            if (c > id) id = c;
        }
        // Example: an empty list gives id 0; a list holding ids 0 and 1 gives 2.
        id += 1;

        scheduledAlarms += (char) id;

        prefs.edit().putString(SCHEDULED_ALARMS_KEY, scheduledAlarms).apply();

        PendingIntent pendingIntent = CreateAlarmIntent(id, text);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Under RTC_WAKEUP the value is an absolute wall-clock time in epoch milliseconds, not an
        // interval from now.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
    }

    private PendingIntent CreateAlarmIntent(int id, String text) {
        Intent intent = new Intent(context, UnityAlarmReceiver.class);
        intent.setAction(UnityAlarmReceiver.LOCAL_NOTIFICATION_ACTION);

        if (text != null) {
            intent.putExtra(UnityAlarmReceiver.LOCAL_NOTIFICATION_TEXT_KEY, text);
            intent.putExtra(UnityAlarmReceiver.LOCAL_NOTIFICATION_ID_KEY, id);
        }

        // The id doubles as the request code, which keeps each alarm's PendingIntent distinct.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
