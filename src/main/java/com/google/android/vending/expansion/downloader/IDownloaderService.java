package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What a client asks of the downloader service.
 */
public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
    void setDownloadFlags(int flags);
    void requestContinueDownload();
}
