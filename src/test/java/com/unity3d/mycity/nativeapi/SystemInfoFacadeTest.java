/*
 * Checks the facade's four reports against package state set through Robolectric: the signature
 * check, the installer, the debuggable flag and Play services availability.
 */
package com.unity3d.mycity.nativeapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoFacadeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reportsTheAppsSystemFacts() {
        SystemInfoFacade facade = new SystemInfoFacade(app);
        // A made-up signature must be reported as "invalid".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        assertEquals("invalid", facade.getSignatureCheckResult());
        // With no signatures, the facade returns the exception's text instead of throwing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = null;
        assertTrue(facade.getSignatureCheckResult().startsWith("java.lang.NullPointerException"));

        // No installer is recorded yet, so null is returned.
        assertNull(facade.getInstallerPackage());
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", facade.getInstallerPackage());

        // Clearing and then setting the flag flips the result, so the flag is read on every call.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(facade.isDebuggingEnabled());
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(facade.isDebuggingEnabled());

        // Play services report as unavailable in this test environment.
        assertFalse(facade.isGooglePlayServicesAvailable());
    }
}
