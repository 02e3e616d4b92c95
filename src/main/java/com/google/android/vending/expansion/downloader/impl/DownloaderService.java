/*
 * Runs the expansion-file download as a service that is both bound and started, and talks only
 * through Messengers. Binding returns serviceMessenger, whose main-thread handler dispatches
 * DownloaderServiceMarshaller's three request codes to the IDownloaderService methods here. Each
 * start and each continue request runs a licence check. A refusal sets STATE_FAILED_UNLICENSED,
 * and setState sends that state to the registered client messenger and shows it in the single
 * notification.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.ObbDownloadState;
import com.google.android.vending.licensing.LicenseChecker;

/**
 * Downloads the expansion file once Google Play's licence server allows it. The state goes to the
 * bound client and into the service's notification, whose tap opens the PendingIntent given on
 * start.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
    public static final String EXTRA_PENDING_INTENT = "EPI";
    // Apart from the local notifications, whose ids count up from 0.
    private static final int NOTIFICATION_ID = -1;
    private static final String CHANNEL_ID = "Downloader";

    /**
     * Bound to the main looper, so client requests are handled one at a time on the main thread.
     */
    private final Messenger serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    onClientUpdated(msg.replyTo);
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    setDownloadFlags(msg.arg1);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    requestContinueDownload();
                    break;
            }
        }
    });
    /**
     * Comes from the replyTo of a MSG_REQUEST_CLIENT_UPDATE. Until a client registers it is null,
     * and sendState then does nothing.
     */
    private Messenger clientMessenger;
    private PendingIntent pendingIntent;
    /**
     * Null until the first setState, so a client that registers before any state change receives
     * no message.
     */
    private ObbDownloadState state;
    private int downloadFlags;

    /**
     * getSALT and getPublicKey are handed to a new LicenseChecker on every check.
     */
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android 8.0 on, and there the builder's CHANNEL_ID
        // must name one. IMPORTANCE_LOW posts the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without the extra keeps the PendingIntent from an earlier start.
        if (intent != null && intent.hasExtra(EXTRA_PENDING_INTENT)) {
            pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        }
        checkLicense();
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service until another startService arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        this.clientMessenger = clientMessenger;
        // A client that registers after a state change receives the current state at once.
        if (state != null) {
            sendState();
        }
    }

    @Override
    public void setDownloadFlags(int flags) {
        downloadFlags = flags;
    }

    @Override
    public void requestContinueDownload() {
        // A continue request repeats the whole licence check instead of resuming directly.
        checkLicense();
    }

    /**
     * The download starts only after the licence server allows it.
     */
    private void checkLicense() {
        new LicenseChecker(this, getSALT(), getPublicKey()).checkAccess(new LicenseChecker.Callback() {
            @Override
            public void dontAllow() {
                setState(ObbDownloadState.STATE_FAILED_UNLICENSED);
            }
        });
    }

    private void setState(ObbDownloadState newState) {
        state = newState;
        sendState();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(getString(ObbDownloadState.getDownloaderStringResourceIDFromState(this, state)))
                .setContentIntent(pendingIntent);
        // The fixed id makes each new state replace the previous notification rather than add
        // another. The content intent is null if no start ever carried one.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void sendState() {
        if (clientMessenger == null) {
            return;
        }
        try {
            // The state travels as its int code in arg1, which the client turns back into a state
            // with ObbDownloadState.fromInt.
            clientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state.toInt(), 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
