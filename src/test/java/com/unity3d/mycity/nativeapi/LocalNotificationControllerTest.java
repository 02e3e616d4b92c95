/*
 * Checks that scheduling sets one RTC_WAKEUP alarm per call, at the given time, with request codes
 * counting from 0. When the alarms are delivered to the receiver, only non-blank text becomes a
 * notification, with the app name, the notification icon and a launcher intent to the game
 * activity. Cancelling clears both alarms and notifications, and numbering starts again at 0.
 */
package com.unity3d.mycity.nativeapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.apollo.lilycity.R;
import com.unity3d.mycity.activities.MycityUnityActivity;
import com.unity3d.mycity.receivers.UnityAlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void scheduledAlarmsPostNotificationsAndCancelRemovesThem() {
        LocalNotificationController controller = new LocalNotificationController(app);
        // Times are absolute wall-clock milliseconds; the second is 60,000 ms after the first.
        controller.scheduleLocalNotification("Your harvest is ready", 1_900_000_000_000L);
        // A message of a single space, which must post nothing when its alarm fires.
        controller.scheduleLocalNotification(" ", 1_900_000_060_000L);

        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The list is in scheduling order, so alarm 1 must trigger at 1_900_000_060_000 and carry
        // request code 1.
        for (int id = 0; id < 2; id++) {
            ScheduledAlarm alarm = scheduled.get(id);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(1_900_000_000_000L + 60_000L * id, alarm.getTriggerAtMs());
            assertEquals(id, shadowOf(alarm.operation).getRequestCode());
        }

        // The alarms fire: the first posts its notification under id 0, the blank one posts nothing.
        for (ScheduledAlarm alarm : scheduled) {
            // The test delivers each alarm itself by passing the pending intent's saved intent to
            // onReceive.
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(UnityAlarmReceiver.class.getName(), fired.getComponent().getClassName());
            new UnityAlarmReceiver().onReceive(app, fired);
        }
        // Only one notification is posted: the blank message produced none.
        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(posted).getContentTitle());
        assertEquals("Your harvest is ready", shadowOf(posted).getContentText());
        assertEquals(R.drawable.ingame_notification, posted.getSmallIcon().getResId());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MycityUnityActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.hasCategory(Intent.CATEGORY_LAUNCHER));

        controller.cancelAllLocalNotifications();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // Cancelling removes the posted notification as well as both pending alarms.
        assertEquals(0, shadowOf(notifications).size());
        controller.scheduleLocalNotification("Again", 1_900_000_000_000L);
        // The first alarm after cancelling gets request code 0 again.
        assertEquals(0, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getRequestCode());
    }
}
