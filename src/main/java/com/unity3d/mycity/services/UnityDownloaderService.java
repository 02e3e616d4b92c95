/*
 * Gives the Google Play expansion downloader base service its licensing public key, its salt bytes
 * and the receiver class its alarms target, which is UnityAlarmReceiver; the base class does the
 * checking and downloading.
 */
package com.unity3d.mycity.services;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.unity3d.mycity.receivers.UnityAlarmReceiver;

public class UnityDownloaderService extends DownloaderService {

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return UnityAlarmReceiver.class.getName();
    }

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }
}
