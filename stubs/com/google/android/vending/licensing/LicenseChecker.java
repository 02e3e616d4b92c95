package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for Google Play's licence server, which can't be reached here: every check is refused.
 */
public class LicenseChecker {
    public interface Callback {
        void dontAllow();
    }

    public LicenseChecker(Context context, byte[] salt, String publicKey) {
    }

    public void checkAccess(Callback callback) {
        callback.dontAllow();
    }
}
