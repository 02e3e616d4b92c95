package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What a client of the downloader service receives: the service's messenger once bound, then its
 * state changes and progress, on the main thread.
 */
public interface IDownloaderClient {
    void onServiceConnected(Messenger m);
    void onDownloadStateChanged(ObbDownloadState newState);
    void onDownloadProgress(DownloadProgressInfo progress);
}
