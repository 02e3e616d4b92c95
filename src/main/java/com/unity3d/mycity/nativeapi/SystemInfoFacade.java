/*
 * Answers runtime questions about the installed app: whether one of its signing certificates
 * hashes to an embedded value, which package installed it, whether it is debuggable, and whether
 * Google Play services are usable.
 */
package com.unity3d.mycity.nativeapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.security.MessageDigest;

public class SystemInfoFacade {

    private static final String SIGNATURE = "MzJjYzNiMjQyNDgwNDE5MTY3OTM1NjdmYjE0ZDAxNWI0ZmNhYzliNA==";
    private static final String SIGNATURE_VALID = "valid";
    private static final String SIGNATURE_INVALID = "invalid";
    private final Context context;

    public SystemInfoFacade(Context context) {
        this.context = context;
    }

    public String getSignatureCheckResult() {
        try {
            // get all the signatures for the app with its package name
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // compare signatures
            for (Signature signature : signatures) {
                // Each certificate is hashed with SHA-1 and Base64-encoded; trim drops the
                // trailing newline that Base64.DEFAULT adds.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                if (SIGNATURE.equals(Base64.encodeToString(md.digest(), Base64.DEFAULT).trim())) {
                    return SIGNATURE_VALID;
                }
            }
            return SIGNATURE_INVALID;
        } catch (Exception e) {
            // Any failure is returned as the exception text rather than either result constant, so
            // the method gives three kinds of answer.
            return e.toString();
        }
    }

    public String getInstallerPackage() {
        // Can be null when the installer is not known.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public boolean isDebuggingEnabled() {
        int flags = context.getApplicationInfo().flags;
        return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isGooglePlayServicesAvailable() {
        // Any status other than SUCCESS, such as missing or outdated services, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
