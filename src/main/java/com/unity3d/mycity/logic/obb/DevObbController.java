/*
 * Runs an expansion-file download as WorkManager work with DownloadFileService, then relays that
 * service's local broadcasts to an IDownloaderClient. startDownloadOrAttachIfExist stores the
 * listener and enqueues the work under a fixed unique name. connect registers two receivers that
 * turn progress and state-change broadcasts into listener calls, and disconnect removes them. The
 * receivers read the listener field, so a broadcast is forwarded only after a start call has set
 * it. Resuming over cellular or WiFi is not supported here and throws.
 */
package com.unity3d.mycity.logic.obb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.ObbDownloadState;
import com.unity3d.mycity.MyCityApp;
import com.unity3d.mycity.services.DownloadFileService;
import com.unity3d.mycity.utils.LogConsole;

public class DevObbController implements ILoadObbController {

    private static final LogConsole lc = new LogConsole(DevObbController.class);
    /**
     * Fixed name that makes every start call share one unique work chain instead of enqueuing
     * parallel downloads.
     */
    private static final String DOWNLOAD_OBB_UNIQUE_WORK_NAME = "DOWNLOAD_OBB_UNIQUE_WORK_NAME";

    private final String url;
    private final String cacheFileName;
    /**
     * Set by each start call and read by both receivers; a later start replaces it rather than
     * clearing it.
     */
    private IDownloaderClient listener;

    public DevObbController(String url, String cacheFileName) {
        this.url = url;
        this.cacheFileName = cacheFileName;
    }

    @Override
    public void startDownloadOrAttachIfExist(Activity activity, IDownloaderClient listener) {
        this.listener = listener;

        lc.log("startDownloadOrAttachIfExist " + url);

        // The URL and cache file name reach the worker as input data, under keys that
        // DownloadFileService defines.
        Data inputData = new Data.Builder()
                .putString(DownloadFileService.DATA_URL_KEY, url)
                .putString(DownloadFileService.DATA_CACHE_FILENAME_KEY, cacheFileName)
                .build();

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(DownloadFileService.class)
                .setInputData(inputData)
                .build();

        // KEEP leaves queued or running work under this name alone, so a call while the download
        // runs joins it; finished work is replaced, so a later call downloads again.
        WorkManager.getInstance().beginUniqueWork(DOWNLOAD_OBB_UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, work).enqueue();
    }

    @Override
    public void resumeDownloadOverCellularNetwork() {
        // This controller has no paused-download path, so both resume requests throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void resumeDownloadOverWiFi() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void connect() {
        // Receivers are registered on the application-wide LocalBroadcastManager, so they outlive
        // the activity passed to start until disconnect removes them from the same instance.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MyCityApp.getInstance());
        manager.registerReceiver(progressReceiver, new IntentFilter(DownloadFileService.PROGRESS_ACTION));
        manager.registerReceiver(stateChangeReceiver, new IntentFilter(DownloadFileService.STATE_CHANGE_ACTION));
    }

    @Override
    public void disconnect() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MyCityApp.getInstance());
        manager.unregisterReceiver(progressReceiver);
        manager.unregisterReceiver(stateChangeReceiver);
    }

    /**
     * Both receivers forward to the listener captured at start.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress object travels as a Parcelable extra whose key is the action name
            // itself.
            DownloadProgressInfo progressInfo = intent.getParcelableExtra(DownloadFileService.PROGRESS_ACTION);
            listener.onDownloadProgress(progressInfo);
        }
    };

    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // The state arrives as an int extra keyed by the action name and is mapped back to an
            // ObbDownloadState with fromInt.
            ObbDownloadState state = ObbDownloadState.fromInt(extras.getInt(DownloadFileService.STATE_CHANGE_ACTION));
            listener.onDownloadStateChanged(state);
        }
    };
}
