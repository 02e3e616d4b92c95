package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * The client's end of the connection to the downloader service.
 */
public interface IStub {
    void connect(Context context);
    void disconnect(Context context);
    Messenger getMessenger();
}
