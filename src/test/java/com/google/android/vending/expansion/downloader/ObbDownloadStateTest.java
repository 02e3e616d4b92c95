/*
 * Pins ObbDownloadState's int codes and string resources under Robolectric. The codes are what
 * client and service exchange, and the strings become the notification text. Both tests walk
 * values() in declaration order.
 */
package com.google.android.vending.expansion.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.apollo.lilycity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloadStateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void codesRunFromZeroToEighteenAndUnknownCodesThrow() {
        ObbDownloadState[] states = ObbDownloadState.values();
        // There are nineteen states, each coded by its index. toInt and fromInt must round-trip 0
        // to 18, and the first codes outside that range, 19 and -1, must throw
        // IllegalArgumentException.
        assertEquals(19, states.length);
        for (int code = 0; code < states.length; code++) {
            assertEquals(code, states[code].toInt());
            assertEquals(states[code], ObbDownloadState.fromInt(code));
        }
        assertThrows(IllegalArgumentException.class, () -> ObbDownloadState.fromInt(19));
        assertThrows(IllegalArgumentException.class, () -> ObbDownloadState.fromInt(-1));
    }

    @Test
    public void eachStateHasItsString() {
        // The array is indexed by state code. Indices 7 to 10 repeat two strings, so two pairs of
        // states share their text.
        int[] expected = {
                R.string.state_idle, R.string.state_fetching_url, R.string.state_connecting,
                R.string.state_downloading, R.string.state_completed,
                R.string.state_paused_network_unavailable, R.string.state_paused_by_request,
                R.string.state_paused_wifi_disabled, R.string.state_paused_wifi_unavailable,
                R.string.state_paused_wifi_disabled, R.string.state_paused_wifi_unavailable,
                R.string.state_paused_roaming, R.string.state_paused_network_setup_failure,
                R.string.state_paused_sdcard_unavailable,
                R.string.state_failed_unlicensed, R.string.state_failed_fetching_url,
                R.string.state_failed_sdcard_full, R.string.state_failed_cancelled, R.string.state_failed};
        for (ObbDownloadState state : ObbDownloadState.values()) {
            // The state's name is the failure message, so a mismatch names the state it concerns.
            assertEquals(state.name(), expected[state.toInt()], ObbDownloadState.getDownloaderStringResourceIDFromState(app, state));
        }
    }
}
