package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {
    /**
     * Returns the app's string resource id of that name, or 0 when there is none.
     */
    public static int getStringResource(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
