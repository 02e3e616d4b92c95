/*
 * Drives LoadObbComponent inside a Robolectric MycityUnityActivity and plays the system's part at
 * each step. It delivers the downloader service's start, registers the service's binder for
 * binding, answers permission requests and returns from activities started for a result. The tests
 * follow each path of loadObb: a present file, a missing file whose licence is refused, a request
 * to use mobile data, unmounted storage, and a failed storage check answered by granting or
 * denying the permission. Results reach the component through posted messages and activity
 * callbacks, so most steps are followed by idle.
 */
package com.unity3d.mycity.activities.components;

import static com.unity3d.mycity.activities.MycityUnityActivityTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.apollo.lilycity.R;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.ObbDownloadState;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.unity3d.mycity.activities.JustReturnInvisibleActivity;
import com.unity3d.mycity.activities.MycityUnityActivity;
import com.unity3d.mycity.services.UnityDownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class LoadObbComponentTest {
    /**
     * The call that asks the object given to loadObb, here ObbView, whether the OBB loaded. Each
     * check adds one such line under the Unity tag.
     */
    static final String CHECK_OBB = "UnitySendMessage ObbView IsObbLoaded onObbLoadedResult";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MycityUnityActivity> controller;
    private MycityUnityActivity activity;
    private LoadObbComponent loader;

    @Before
    public void start() {
        // Storage is mounted, with an external dir, before the activity is built.
        // unmountedStorageShowsTheStorageError changes the state afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        controller = Robolectric.buildActivity(MycityUnityActivity.class).setup();
        activity = controller.get();
        // The cast ties these tests to the LoadObbComponent that the activity created.
        loader = (LoadObbComponent) activity.getObbLoader();
    }

    static void idle() {
        // Runs the tasks waiting on the main looper, where messenger handlers and posted view
        // changes stay queued until this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The JustReturnInvisibleActivity started for a result since the last call, or null. */
    static ShadowActivity.IntentForResult startedInvisibleActivity(Activity activity) {
        // Skips, and uses up, any other activity started for a result, so a caller that needs
        // those must fetch them first.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && !new ComponentName(activity, JustReturnInvisibleActivity.class).equals(started.intent.getComponent()));
        return started;
    }

    /** Plays the system's part of the JustReturnInvisibleActivity round trip. */
    static void returnFromInvisibleActivity(Activity activity) {
        ShadowActivity.IntentForResult started = startedInvisibleActivity(activity);
        assertNotNull(started);
        // The result is RESULT_CANCELED, and the component goes on all the same, as the check
        // counted after each round trip shows.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    }

    private File obbFile() {
        // This is the name startDownloadServiceIfRequired looks for, with version code 15110 and
        // package com.apollo.lilycity.
        return new File(app.getObbDir(), "main.15110.com.apollo.lilycity.obb");
    }

    @Test
    public void presentFileIsCheckedByTheEngineAndItsAnswerEndsOrRepeatsTheFlow() throws IOException {
        // An existing file skips the downloader. The OBB layout shows, and the check is sent only
        // after the invisible-activity round trip.
        obbFile().createNewFile();
        loader.loadObb("ObbView");
        idle();
        assertTrue(shown(activity, R.id.obb_layout));
        returnFromInvisibleActivity(activity);
        assertEquals(1, unityMessages(CHECK_OBB));

        // A false answer is reported under the Crashlytics tag and starts another round trip, so a
        // second check is sent.
        loader.onObbLoadedResult(false);
        idle();
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).msg.startsWith("E/TAG: Unity does not except downloaded obb"));
        returnFromInvisibleActivity(activity);
        assertEquals(2, unityMessages(CHECK_OBB));

        // A true answer ends the flow by removing the OBB layout from the view hierarchy.
        loader.onObbLoadedResult(true);
        idle();
        assertNull(activity.findViewById(R.id.obb_layout));
    }

    private ServiceController<UnityDownloaderService> bindableService() {
        // The service is only created, with no start command yet, so runStartedService can deliver
        // the started intent later.
        ServiceController<UnityDownloaderService> service = Robolectric.buildService(UnityDownloaderService.class).create();
        // Makes a bindService to the downloader connect to this instance's messenger binder.
        // onBind ignores its intent, so null is enough.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UnityDownloaderService.class), service.get().onBind(null));
        return service;
    }

    /** Plays the system's part of startService; Robolectric lists the binds among the starts. */
    private void runStartedService(ServiceController<UnityDownloaderService> service) {
        Intent started;
        do {
            // Bind intents carry no EXTRA_PENDING_INTENT, which is how the loop tells the real
            // start apart from them.
            started = shadowOf(app).getNextStartedService();
        } while (!started.hasExtra(DownloaderService.EXTRA_PENDING_INTENT));
        assertEquals(UnityDownloaderService.class.getName(), started.getComponent().getClassName());
        // Delivering the start runs the licence check, which is refused here. idle then lets the
        // refusal's state message reach the client.
        service.withIntent(started).startCommand(0, 1);
        idle();
    }

    @Test
    public void missingFileStartsTheDownloaderWhichIsRefusedALicence() {
        // The binder has to be registered before loadObb binds.
        ServiceController<UnityDownloaderService> service = bindableService();
        loader.loadObb("ObbView");
        runStartedService(service);

        // A single connection shows that the component bound to the service when loading started.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // The refusal, STATE_FAILED_UNLICENSED, shows the error panel with mobile_android_upload2
        // and sets the notification's text.
        assertTrue(shown(activity, R.id.error_panel));
        assertEquals(app.getString(R.string.mobile_android_upload2), text(activity, R.id.error_panel_desc));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.state_failed_unlicensed), shadowOf(notification).getContentText());
        // Tapping the notification opens the game activity, through the PendingIntent that the
        // component passed when it started the service.
        assertEquals(MycityUnityActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Pause and resume reach the component: the downloader is let go and joined again.
        controller.pause();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        controller.resume();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Hiding the panel first proves that the retry shows it anew.
        activity.findViewById(R.id.error_panel).setVisibility(View.GONE);
        // The retry button starts the service again, and that start is refused again.
        activity.findViewById(R.id.error_panel_button).performClick();
        runStartedService(service);
        assertTrue(shown(activity, R.id.error_panel));

        // Finishing the load also unbinds from the downloader, leaving no bound connection.
        loader.onObbLoadedResult(true);
        idle();
        assertNull(activity.findViewById(R.id.obb_layout));
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void mobileDataDialogSendsTheChoiceToTheDownloader() throws RemoteException {
        ServiceController<UnityDownloaderService> service = bindableService();
        loader.loadObb("ObbView");
        runStartedService(service);

        // The downloader asks whether to go on over mobile data.
        Messenger client = ReflectionHelpers.getField(service.get(), "clientMessenger");
        client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                ObbDownloadState.STATE_PAUSED_NEED_CELLULAR_PERMISSION.toInt(), 0));
        idle();
        // STATE_PAUSED_NEED_CELLULAR_PERMISSION shows the yes/no dialog with
        // mobile_android_upload3 and the waiting-network icon, and hides the error panel.
        assertTrue(shown(activity, R.id.yes_no_dialog));
        assertTrue(shown(activity, R.id.waiting_network_icon));
        assertEquals(View.GONE, activity.findViewById(R.id.error_panel).getVisibility());
        assertEquals(app.getString(R.string.mobile_android_upload3), text(activity, R.id.yes_no_dialog_message));

        // Yes hides the dialog, sets the download flags to 1 and sends a continue request.
        activity.findViewById(R.id.yes_no_dialog_yes_button).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.yes_no_dialog).getVisibility());
        assertEquals(1, (int) ReflectionHelpers.getField(service.get(), "downloadFlags"));
        // The continue asked the licence server again, and was refused again.
        assertTrue(shown(activity, R.id.error_panel));
    }

    @Test
    public void unmountedStorageShowsTheStorageError() {
        // With storage unmounted, loadObb stops before reaching the service. The panel shows
        // mobile_android_upload1 without any idle, and no service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        loader.loadObb("ObbView");
        assertTrue(shown(activity, R.id.error_panel));
        assertEquals(app.getString(R.string.mobile_android_upload1), text(activity, R.id.error_panel_desc));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void failStorageProbe() throws IOException {
        // A test_perm.obb already in the OBB directory makes loadObb show the permission dialog,
        // with the tip hidden until the dialog's button is pressed.
        new File(app.getObbDir(), "test_perm.obb").createNewFile();
        loader.loadObb("ObbView");
        assertTrue(shown(activity, R.id.permission_dialog));
        assertEquals(View.GONE, activity.findViewById(R.id.permission_tip).getVisibility());
        // The button requests WRITE_EXTERNAL_STORAGE, then replaces the dialog with the tip.
        activity.findViewById(R.id.permission_dialog_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertTrue(shown(activity, R.id.permission_tip));
        assertEquals(View.GONE, activity.findViewById(R.id.permission_dialog).getVisibility());
    }

    /** Plays the system's answer to the last permission request. */
    private void answerPermissionRequest(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Builds the intent and request prefix with which Activity routes a permission answer to
        // the activity's onRequestPermissionsResult, and from there to the component.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    @Test
    public void grantedStoragePermissionAsksTheEngineToCheck() throws IOException {
        failStorageProbe();
        // The permission is also granted to the app, so a later permission check agrees with the
        // answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        // A grant leads to the same round trip and check as a present file.
        returnFromInvisibleActivity(activity);
        assertEquals(1, unityMessages(CHECK_OBB));
    }

    @Test
    public void deniedStoragePermissionAsksAgainThenSendsToSettings() throws IOException {
        failStorageProbe();
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // While a rationale may still be shown, a denial brings the dialog back, and its button
        // asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertTrue(shown(activity, R.id.permission_dialog));
        assertEquals(View.GONE, activity.findViewById(R.id.permission_tip).getVisibility());
        activity.findViewById(R.id.permission_dialog_button).performClick();
        assertTrue(shown(activity, R.id.permission_tip));

        // Denied for good: the button opens the app's settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertTrue(shown(activity, R.id.permission_dialog));
        activity.findViewById(R.id.permission_dialog_button).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        // Coming back from settings still without the permission starts nothing.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(startedInvisibleActivity(activity));
        shadowOf(app).grantPermissions(storage);
        // Coming back again after the grant carries the flow on to the round trip and a single
        // check.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        returnFromInvisibleActivity(activity);
        assertEquals(1, unityMessages(CHECK_OBB));
    }
}
