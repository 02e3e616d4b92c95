/*
 * Drives the Google Play expansion-file downloader service and forwards its callbacks to one
 * listener. A start call either reports completion at once when no download is needed, or creates
 * a client stub and connects it to the activity. The service then calls onServiceConnected, which
 * keeps the proxy that the resume methods use. State changes are compared with the last one seen,
 * and completion tears down the stub and drops the listener, so another start is needed to listen
 * again. A static helper also checks whether the OBB directory can be written.
 */
package com.unity3d.mycity.logic.obb;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.ObbDownloadState;
import com.unity3d.mycity.services.UnityDownloaderService;
import com.unity3d.mycity.utils.LogConsole;
import com.unity3d.mycity.utils.Utils;

import java.io.File;
import java.io.PrintWriter;

public class UnityObbDownloadController implements IDownloaderClient, ILoadObbController {

    private Activity activity;
    private IDownloaderClient listener;
    private static final LogConsole lc = new LogConsole(UnityObbDownloadController.class);
    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;
    /**
     * Last state passed on; onDownloadStateChanged drops a report equal to it.
     */
    private ObbDownloadState mState;

    public UnityObbDownloadController() { }

    @Override
    public void startDownloadOrAttachIfExist(Activity activity, IDownloaderClient listener) {
        lc.log("startDownloadOrAttachIfExist");

        // The old stub is detached from the previously stored activity, which is why this runs
        // before the activity field is overwritten.
        if (mDownloaderClientStub != null)           {
            lc.log("disconnect stub");
            mDownloaderClientStub.disconnect(this.activity);
        }

        // Resetting the last state keeps the first report of a new run from being filtered out as
        // a duplicate of the previous run's final state.
        mState = null;
        this.listener = listener;
        this.activity = activity;

        try {
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, Utils.CreateLaunchActivityPendingIntent(activity), UnityDownloaderService.class);
            // Nothing to download: completion is reported straight away and no stub is created.
            if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                FireDownloadCompleted();
                return;
            }

            lc.log("create stub and connect");
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, UnityDownloaderService.class);
            mDownloaderClientStub.connect(activity);
        }
        catch (PackageManager.NameNotFoundException e) {
            lc.logError("Cannot find own package! MAYDAY!");
            e.printStackTrace();
            // A missing own package is also reported as completed, so the caller is not left
            // waiting.
            FireDownloadCompleted();
        }
    }

    @Override
    public void resumeDownloadOverCellularNetwork() {
        lc.log();
        // Needs mRemoteService from onServiceConnected; this path differs from the WiFi one only
        // by setting the download flags before asking the service to continue.
        mRemoteService.setDownloadFlags(1);
        mRemoteService.requestContinueDownload();
    }

    @Override
    public void resumeDownloadOverWiFi() {
        lc.log();
        mRemoteService.requestContinueDownload();
    }

    @Override
    public void connect() {
        lc.log("connect");
        // No-op before the first stub exists or after completion has cleared it.
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.connect(activity);
        }
    }

    @Override
    public void disconnect() {
        lc.log("disconnect");
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(activity);
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        lc.log("onServiceConnected");
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Hands the service this stub's messenger so that its later state and progress messages
        // come back to this object.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());

        listener.onServiceConnected(m);
    }

    @Override
    public void onDownloadStateChanged(ObbDownloadState newState) {
        if (mState == newState) {
            return;
        }

        mState = newState;
        // Completion goes through FireDownloadCompleted so the stub is released before the
        // listener is told; other states are forwarded directly.
        if (mState == ObbDownloadState.STATE_COMPLETED) {
            FireDownloadCompleted();
        }
        else {
            listener.onDownloadStateChanged(newState);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        listener.onDownloadProgress(progress);
    }

    // Probes whether the OBB dir is writable; the test file is always removed afterwards.
    public static boolean tryWriteFileToObbDir(Context context, String fileName, String content) {

        File obbDir = context.getObbDir();

        if (obbDir == null) {
            return false;
        }

        try {
            if (!obbDir.exists()) {
                if (!obbDir.mkdir()) {
                    return false;
                }
            }

            // If a file of this name already exists, the probe fails and the finally block deletes
            // that file as well.
            File file = new File(obbDir, fileName);
            PrintWriter out = null;

            try {
                if (file.exists()) {
                    lc.log("file %s exists => returning false", fileName);
                    return false;
                }

                out = new PrintWriter(file);
                out.println(content);
                out.flush();
                return true;
            }
            catch (Exception e) {
                lc.logError(e.toString());
                return false;
            }
            finally {
                if (out != null) {
                    out.close();
                }

                file.delete();
            }
        }
        catch (SecurityException e) {
            lc.logError(e.toString());
            return false;
        }
    }

    /**
     * Disconnects and clears the stub so that connect and disconnect become no-ops, reports
     * COMPLETED, then drops the listener.
     */
    private void FireDownloadCompleted() {
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(activity);
            mDownloaderClientStub = null;
        }

        listener.onDownloadStateChanged(ObbDownloadState.STATE_COMPLETED);
        listener = null;
    }
}
