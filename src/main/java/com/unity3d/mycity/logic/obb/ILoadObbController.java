/*
 * Contract for OBB download controllers: start with a listener, resume over cellular or WiFi, and
 * attach to or detach from updates.
 */
package com.unity3d.mycity.logic.obb;

import android.app.Activity;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

public interface ILoadObbController {
    void startDownloadOrAttachIfExist(Activity activity, IDownloaderClient listener);
    void resumeDownloadOverCellularNetwork();
    void resumeDownloadOverWiFi();
    void connect();
    void disconnect();
}
