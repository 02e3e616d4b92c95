/*
 * Enumerates the states of an expansion-file download, each tied to a fixed integer code, and
 * converts codes back to states and states to string resource IDs. toInt and fromInt round-trip
 * the code, while getDownloaderStringResourceIDFromState chooses a resource name for each state
 * and passes it, with the Context, to Helpers.getStringResource.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

/**
 * Codes 0 to 4 are progress states, 5 to 13 are paused states and 14 to 18 are failed states;
 * every code is unique, which fromInt relies on to find at most one match.
 */
public enum ObbDownloadState {
    STATE_IDLE(0),
    STATE_FETCHING_URL(1),
    STATE_CONNECTING(2),
    STATE_DOWNLOADING(3),
    STATE_COMPLETED(4),

    STATE_PAUSED_NETWORK_UNAVAILABLE(5),
    STATE_PAUSED_BY_REQUEST(6),
    STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION(7),
    STATE_PAUSED_NEED_CELLULAR_PERMISSION(8),
    STATE_PAUSED_WIFI_DISABLED(9),
    STATE_PAUSED_NEED_WIFI(10),
    STATE_PAUSED_ROAMING(11),
    STATE_PAUSED_NETWORK_SETUP_FAILURE(12),
    STATE_PAUSED_SDCARD_UNAVAILABLE(13),

    STATE_FAILED_UNLICENSED(14),
    STATE_FAILED_FETCHING_URL(15),
    STATE_FAILED_SDCARD_FULL(16),
    STATE_FAILED_CANCELED(17),
    STATE_FAILED(18);

    /**
     * Set only by the constructor and read through toInt.
     */
    private int value;

    ObbDownloadState(int value) {
        this.value = value;
    }

    public int toInt() {
        return this.value;
    }

    /**
     * Scans values() in order and returns the state whose code equals value, so 6 yields
     * STATE_PAUSED_BY_REQUEST. Any code outside 0 to 18 throws IllegalArgumentException instead of
     * returning null.
     */
    public static ObbDownloadState fromInt(int value) {
        for (ObbDownloadState state : ObbDownloadState.values()) {
            if (state.toInt() == value) {
                return state;
            }
        }
        throw new IllegalArgumentException("no enum value for int " + value);
    }

    /**
     * Returns whatever Helpers.getStringResource gives for the chosen resource name. A null state
     * throws NullPointerException at the switch, because switching on a null enum does so.
     */
    public static int getDownloaderStringResourceIDFromState(Context context, ObbDownloadState state) {
        switch (state) {
            case STATE_IDLE:
                return Helpers.getStringResource(context, "state_idle");
            case STATE_FETCHING_URL:
                return Helpers.getStringResource(context, "state_fetching_url");
            case STATE_CONNECTING:
                return Helpers.getStringResource(context, "state_connecting");
            case STATE_DOWNLOADING:
                return Helpers.getStringResource(context, "state_downloading");
            case STATE_COMPLETED:
                return Helpers.getStringResource(context, "state_completed");

            case STATE_PAUSED_NETWORK_UNAVAILABLE:
                return Helpers.getStringResource(context, "state_paused_network_unavailable");
            case STATE_PAUSED_BY_REQUEST:
                return Helpers.getStringResource(context, "state_paused_by_request");
            // This state and STATE_PAUSED_WIFI_DISABLED share one resource name, and
            // STATE_PAUSED_NEED_CELLULAR_PERMISSION and STATE_PAUSED_NEED_WIFI share
            // state_paused_wifi_unavailable, so the user sees the same text for each pair.
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                return Helpers.getStringResource(context, "state_paused_wifi_disabled");
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                return Helpers.getStringResource(context, "state_paused_wifi_unavailable");
            case STATE_PAUSED_WIFI_DISABLED:
                return Helpers.getStringResource(context, "state_paused_wifi_disabled");
            case STATE_PAUSED_NEED_WIFI:
                return Helpers.getStringResource(context, "state_paused_wifi_unavailable");
            case STATE_PAUSED_ROAMING:
                return Helpers.getStringResource(context, "state_paused_roaming");
            case STATE_PAUSED_NETWORK_SETUP_FAILURE:
                return Helpers.getStringResource(context, "state_paused_network_setup_failure");
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
                return Helpers.getStringResource(context, "state_paused_sdcard_unavailable");

            case STATE_FAILED_UNLICENSED:
                return Helpers.getStringResource(context, "state_failed_unlicensed");
            case STATE_FAILED_FETCHING_URL:
                return Helpers.getStringResource(context, "state_failed_fetching_url");
            case STATE_FAILED_SDCARD_FULL:
                return Helpers.getStringResource(context, "state_failed_sdcard_full");
            case STATE_FAILED_CANCELED:
                return Helpers.getStringResource(context, "state_failed_cancelled");
            case STATE_FAILED:
                return Helpers.getStringResource(context, "state_failed");

            // A constant added without a case lands here with "state_unknown".
            default:
                return Helpers.getStringResource(context, "state_unknown");
        }
    }
}
