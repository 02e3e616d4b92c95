/*
 * Checks that, of five LogConsole calls, only the error and the reported exception are written
 * under the "Crashlytics" tag.
 */
package com.unity3d.mycity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogConsoleTest {
    @Test
    public void onlyErrorsReachCrashlytics() {
        LogConsole lc = new LogConsole(LogConsoleTest.class);
        // The bare log, the formatted log and the warning below must not appear under that tag.
        lc.log();
        lc.log("loading %s", "obb");
        lc.logWarning("slow %d%%", 50);
        // "%d%%" with 100 formats as "100%", and "%s" gives "old.obb".
        lc.logError("can't delete %s: %d%%", "old.obb", 100);
        IllegalStateException error = new IllegalStateException("broken");
        lc.reportError(error);

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Crashlytics");
        assertEquals(2, items.size());
        // The error arrives formatted and prefixed with "E/TAG: ".
        assertEquals("E/TAG: can't delete old.obb: 100%", items.get(0).msg);
        // The reported exception is passed on as the same instance, not a copy or a wrapper.
        assertSame(error, items.get(1).throwable);
    }
}
