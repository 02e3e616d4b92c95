/*
 * Decides on the client side whether the expansion file has to be downloaded and, if so, starts
 * the downloader service with the PendingIntent for its notification. CreateStub builds the
 * client's end of the link. connect binds to the service, and the connection hands the service's
 * binder to the IDownloaderClient as a Messenger. The stub's own messenger turns incoming state
 * and progress messages into client calls on the main thread. The bound flag pairs disconnect with
 * a successful connect, so repeated calls never bind or unbind twice.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

/**
 * The client's side of the downloader service: starts the service when the expansion file is
 * missing, and turns the service's messages into IDownloaderClient calls.
 */
public class DownloaderClientMarshaller {
    /**
     * These are the message codes the service sends. PARAM_PROGRESS is the Bundle key under which
     * a progress message carries its DownloadProgressInfo.
     */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;
    public static final String PARAM_PROGRESS = "progress";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 1;

    /**
     * Returns NO_DOWNLOAD_REQUIRED when main.<versionCode>.<package>.obb is in the OBB directory.
     * Otherwise starts the service, handing it the PendingIntent that its notification opens.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws NameNotFoundException {
        String packageName = context.getPackageName();
        // With version code 15110 and package com.apollo.lilycity, the file looked for is
        // main.15110.com.apollo.lilycity.obb. Only its existence is checked, not its size or
        // content.
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        if (new File(context.getObbDir(), "main." + versionCode + "." + packageName + ".obb").exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }

    /**
     * The same for an alarm's intent, which carries the PendingIntent.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
                                                     Class<?> serviceClass) throws NameNotFoundException {
        // If the intent has no such extra, null is passed on as the PendingIntent.
        PendingIntent pendingIntent = notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean bound;

            // The handler is built on the main looper, so every client callback runs on the main
            // thread, whichever thread or process the message came from.
            private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_ONDOWNLOADSTATE_CHANGED:
                            client.onDownloadStateChanged(ObbDownloadState.fromInt(msg.arg1));
                            break;
                        case MSG_ONDOWNLOADPROGRESS:
                            // A Bundle unparcels lazily, and giving it the app's class loader lets
                            // getParcelable resolve DownloadProgressInfo rather than failing on an
                            // unknown class.
                            msg.getData().setClassLoader(DownloadProgressInfo.class.getClassLoader());
                            client.onDownloadProgress(msg.getData().<DownloadProgressInfo>getParcelable(PARAM_PROGRESS));
                            break;
                    }
                }
            });

            private final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Wraps the service's binder so the client can send to the service, for
                    // example through DownloaderServiceMarshaller.CreateProxy.
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public void connect(Context context) {
                if (!bound) {
                    // bindService returns false when binding fails, which leaves bound false so a
                    // later connect tries again. BIND_AUTO_CREATE creates the service if it is not
                    // running.
                    bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
                }
            }

            @Override
            public void disconnect(Context context) {
                // Unbinding a connection that is not bound throws, so the flag guards against a
                // disconnect without a successful connect and against a second disconnect.
                if (bound) {
                    context.unbindService(connection);
                    bound = false;
                }
            }

            @Override
            public Messenger getMessenger() {
                return messenger;
            }
        };
    }
}
