/*
 * Drives MycityUnityActivity under Robolectric and checks its effects through log lines. Messages
 * under the Unity tag record player calls such as UnitySendMessage and quit, and the Crashlytics
 * tag records reported exceptions. The tests cover two activities sharing the player, hiding the
 * splash from another thread, and holding a deep link until the game says it is ready.
 */
package com.unity3d.mycity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.apollo.lilycity.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MycityUnityActivityTest {

    /**
     * Returns the message of every log line under the tag, in the order they were logged.
     */
    static List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * The player view is taken to be the first child of unity_player_holder.
     */
    private static UnityPlayer player(Activity activity) {
        return (UnityPlayer) ((ViewGroup) activity.findViewById(R.id.unity_player_holder)).getChildAt(0);
    }

    @Test
    public void startHoldsThePlayerUnderTheSplashAndQuitsAnEarlierPlayer() {
        // Setting up the later activity quits the earlier activity's player, and the log records
        // that player's toString.
        ActivityController<MycityUnityActivity> earlier = Robolectric.buildActivity(MycityUnityActivity.class).setup();
        ActivityController<MycityUnityActivity> later = Robolectric.buildActivity(MycityUnityActivity.class).setup();
        MycityUnityActivity activity = later.get();

        assertTrue(logged("Unity").contains("quit " + player(earlier.get())));
        assertTrue(player(activity).isFocused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_overlay).getVisibility());

        // Activity results reach LoadObbComponent, which asks the engine to check the file.
        shadowOf(activity).callOnActivityResult(1350, Activity.RESULT_OK, null);
        // loadObb has not run here, so the logged target object is null. In LoadObbComponentTest,
        // loadObb("ObbView") makes it ObbView.
        assertTrue(logged("Unity").contains("UnitySendMessage null IsObbLoaded onObbLoadedResult"));

        // Once the later activity has quit the engine's player, the earlier one's teardown throws:
        // the throw is recorded.
        later.destroy();
        // Order matters: the earlier activity is destroyed second, after its player has already
        // been quit.
        earlier.destroy();
        assertTrue(logged("Crashlytics").contains("recordException"));
    }

    @Test
    public void hideSplashScreenFromAnotherThreadRemovesTheSplashOnce() throws InterruptedException {
        MycityUnityActivity activity = Robolectric.buildActivity(MycityUnityActivity.class).setup().get();
        // A call from a thread other than main must pass the work to the main looper, which the
        // idle below then runs.
        Thread engine = new Thread(activity::hideSplashScreen);
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.splash_overlay));

        // A second call after the overlay is gone must neither throw nor bring the overlay back.
        activity.hideSplashScreen();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.splash_overlay));
    }

    @Test
    public void deepLinkIsHeldUntilReadyAndSentOnce() {
        String link = "mycity://gift/42";
        ActivityController<MycityUnityActivity> controller = Robolectric.buildActivity(MycityUnityActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        String message = "UnitySendMessage Links OnDeepLink " + link;
        // Until SetActivityIsReady names the receiving object and method, the link from the launch
        // intent is not sent.
        assertEquals(0, unityMessages(message));

        controller.get().SetActivityIsReady("Links", "OnDeepLink");
        assertEquals(1, unityMessages(message));

        // Resuming again with the same intent does not send the link again.
        controller.pause().resume();
        assertEquals(1, unityMessages(message));

        // Once ready, a link is sent on resume.
        controller.pause();
        // Putting the link back on the intent while paused makes the next resume send it. The
        // following pause and resume add nothing, so the count ends at 2.
        controller.get().getIntent().setData(Uri.parse(link));
        controller.resume().pause().resume();
        assertEquals(2, unityMessages(message));
    }

    /**
     * Counts exact matches only, so a message with other arguments is not counted.
     * LoadObbComponentTest uses it too.
     */
    public static long unityMessages(String message) {
        return logged("Unity").stream().filter(message::equals).count();
    }
}
