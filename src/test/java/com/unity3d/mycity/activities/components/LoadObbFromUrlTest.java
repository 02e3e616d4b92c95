/*
 * Checks that the loader downloads the game's data file from a local HTTP server and stores it
 * under the expected name with the exact bytes. It also checks that a partial cache is resumed, a
 * complete cache is kept, a second start joins the work already queued, and a missing file or dead
 * port shows the error panel. Each test gets its own server on a free port, a test WorkManager,
 * mounted external storage and a fully set-up activity whose loader it drives. Every request is
 * followed by idle() before anything is checked.
 */
package com.unity3d.mycity.activities.components;

import static com.unity3d.mycity.activities.MycityUnityActivityTest.unityMessages;
import static com.unity3d.mycity.activities.components.LoadObbComponentTest.CHECK_OBB;
import static com.unity3d.mycity.activities.components.LoadObbComponentTest.idle;
import static com.unity3d.mycity.activities.components.LoadObbComponentTest.returnFromInvisibleActivity;
import static com.unity3d.mycity.activities.components.LoadObbComponentTest.shown;
import static com.unity3d.mycity.activities.components.LoadObbComponentTest.startedInvisibleActivity;
import static com.unity3d.mycity.activities.components.LoadObbComponentTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.widget.ProgressBar;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;
import androidx.work.testing.WorkManagerTestInitHelper.ExecutorsMode;

import com.apollo.lilycity.R;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.mycity.activities.MycityUnityActivity;
import com.unity3d.mycity.services.DownloadFileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LoadObbFromUrlTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * At 300,000 bytes the progress text reads "0.3 / 0.3 MB", as the first test expects.
     */
    private final byte[] obb = new byte[300_000];
    private HttpServer server;
    private MycityUnityActivity activity;
    private LoadObbComponent loader;

    @Before
    public void start() throws IOException {
        // The fixed seed gives the same content on every run, so a failure can be repeated.
        new Random(7).nextBytes(obb);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the file whole, or from the asked range's start to its end.
        server.createContext("/main.obb", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Strips every non-digit from the header, so "bytes=200000-" gives 200000 and no
            // header gives 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A request starting at or past the end, such as 300000 from a complete cache, gets
            // 416 with no body (-1).
            if (from >= obb.length) {
                exchange.sendResponseHeaders(416, -1);
            } else {
                // A ranged request gets 206 and only the rest, e.g. 100,000 bytes from offset
                // 200000; a plain one gets 200 and all 300,000.
                exchange.sendResponseHeaders(range == null ? 200 : 206, obb.length - from);
                exchange.getResponseBody().write(obb, from, obb.length - from);
            }
            exchange.close();
        });
        server.start();
        // What the manifest's start-up provider does on a device.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Storage must read as mounted, with an external directory, before the activity is built,
        // so that its setup sees them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        // setup() takes the activity through create, start and resume, as a launch would.
        activity = Robolectric.buildActivity(MycityUnityActivity.class).setup().get();
        // The cast gives access to loadObbFromUrl and onObbLoadedResult, which the tests call
        // directly.
        loader = (LoadObbComponent) activity.getObbLoader();
    }

    @After
    public void stop() {
        // Zero delay closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadsTheFileThenTheEngineChecksItOncePerRun() throws IOException {
        loader.loadObbFromUrl("ObbView", "obb.cache", url("/main.obb"));
        idle();

        // Both the done and total sizes of 300,000 bytes round to 0.3 MB.
        assertTrue(text(activity, R.id.download_progress_text).matches("0\\.3 / 0\\.3 MB"));
        assertEquals(1000, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertArrayEquals(obb, Files.readAllBytes(obbFile().toPath()));
        // Once the finished file is in place, the cache file must no longer exist.
        assertFalse(new File(app.getObbDir(), "obb.cache").exists());
        returnFromInvisibleActivity(activity);
        // No further invisible activity is started after the return, and the engine has had
        // exactly one check.
        assertNull(startedInvisibleActivity(activity));
        assertEquals(1, unityMessages(CHECK_OBB));

        // The engine rejects it: the download runs again, its completion reported once.
        loader.onObbLoadedResult(false);
        idle();
        returnFromInvisibleActivity(activity);
        assertNull(startedInvisibleActivity(activity));
        // The repeat download added exactly one more check message, not one per callback.
        assertEquals(2, unityMessages(CHECK_OBB));
    }

    private File obbFile() {
        // Expected name follows the expansion-file pattern main.<version code>.<package>.obb.
        return new File(app.getObbDir(), "main.15110.com.apollo.lilycity.obb");
    }

    @Test
    public void resumesAPartialCacheAndKeepsACompleteOne() throws IOException {
        // A 200,000-byte cache makes the server send the last 100,000 bytes with 206. A full
        // 300,000-byte cache makes it answer 416. Both must end with the complete file.
        for (int cached : new int[] {200_000, obb.length}) {
            // The obb directory may not exist yet on a fresh run, and Files.write needs it.
            app.getObbDir().mkdirs();
            Files.write(new File(app.getObbDir(), "obb.cache").toPath(), Arrays.copyOf(obb, cached));
            loader.loadObbFromUrl("ObbView", "obb.cache", url("/main.obb"));
            idle();
            assertArrayEquals(obb, Files.readAllBytes(obbFile().toPath()));
        }
    }

    @Test
    public void aSecondStartAttachesToTheDownloadUnderWay() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Work is queued into held and never run, while WorkManager's own tasks run inline, so the
        // first download stays enqueued when the second call arrives.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
                .setExecutor(held::add).setTaskExecutor(Runnable::run).build(), ExecutorsMode.PRESERVE_EXECUTORS);
        loader.loadObbFromUrl("ObbView", "obb.cache", url("/main.obb"));
        idle();
        // Work is looked up by the service class name as tag; get() waits for the query's result.
        List<WorkInfo> first = WorkManager.getInstance(app).getWorkInfosByTag(DownloadFileService.class.getName()).get();
        loader.loadObbFromUrl("ObbView", "obb.cache", url("/main.obb"));
        idle();
        // Equal lists mean the second call enqueued nothing new and left the first work's state as
        // it was.
        assertEquals(first, WorkManager.getInstance(app).getWorkInfosByTag(DownloadFileService.class.getName()).get());
    }

    @Test
    public void missingFileOrUnreachableServerShowsTheDownloadError() throws IOException {
        int deadPort;
        // Binding to port 0 and closing the socket leaves a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // One URL has a path with no context on the server, which answers 404; the other URL has a
        // closed port, so the connection is refused.
        for (String url : new String[] {url("/missing.obb"), "http://127.0.0.1:" + deadPort + "/main.obb"}) {
            loader.loadObbFromUrl("ObbView", "obb.cache", url);
            idle();
            assertTrue(shown(activity, R.id.error_panel));
            assertEquals(app.getString(R.string.mobile_android_upload2), text(activity, R.id.error_panel_desc));
            // A failed download must leave no output file behind.
            assertFalse(obbFile().exists());
        }
    }
}
