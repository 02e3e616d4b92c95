/*
 * Gives the client an IDownloaderService whose calls become one-way messages to the service's
 * Messenger. The request code goes in what, the flags in arg1 and the client's messenger in
 * replyTo, which is where DownloaderService's handler reads them.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Turns IDownloaderService calls into messages to the service's messenger.
 */
public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 2;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 3;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }

            @Override
            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            @Override
            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            private void send(int what, int arg, Messenger replyTo) {
                // Nothing comes back to the caller. A RemoteException, such as one from a dead
                // service process, is printed and the call is dropped.
                Message message = Message.obtain(null, what, arg, 0);
                message.replyTo = replyTo;
                try {
                    service.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
