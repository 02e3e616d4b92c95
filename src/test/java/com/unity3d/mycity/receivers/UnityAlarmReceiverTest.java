/*
 * Checks that the downloader alarm starts UnityDownloaderService, passing on the launch pending
 * intent, only while the expansion file is absent. Once the file exists, the same alarm starts
 * nothing.
 */
package com.unity3d.mycity.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.unity3d.mycity.services.UnityDownloaderService;
import com.unity3d.mycity.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class UnityAlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloaderAlarmStartsTheServiceOnlyWhileTheFileIsMissing() throws IOException {
        // Storage must read as mounted for the receiver to look for the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        PendingIntent launch = Utils.CreateLaunchActivityPendingIntent(app);
        // The alarm carries the launch pending intent under the downloader's extra key, as the
        // receiver expects.
        Intent alarm = new Intent("com.unity3d.mycity.DOWNLOADER_ALARM").putExtra(DownloaderService.EXTRA_PENDING_INTENT, launch);

        new UnityAlarmReceiver().onReceive(app, alarm);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UnityDownloaderService.class.getName(), started.getComponent().getClassName());
        // The service must get the same pending intent it was handed, so a later tap opens the
        // game.
        assertEquals(launch, started.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT));

        // An empty file under the expected name is enough to stop the service start.
        new File(app.getObbDir(), "main.15110.com.apollo.lilycity.obb").createNewFile();
        new UnityAlarmReceiver().onReceive(app, alarm);
        // Null means the second delivery started no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
