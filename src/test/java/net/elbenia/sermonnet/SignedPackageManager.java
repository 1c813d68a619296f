package net.elbenia.sermonnet;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's part: a device answers GET_SIGNATURES with the package's signers, while Robolectric
 * leaves the array null. This one answers with no signers, so SermonApplication's debug-certificate
 * check runs as on a release build. Registered in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        // Only a null signer array on a GET_SIGNATURES call is replaced. Every other call passes
        // through unchanged.
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
            // Empty rather than null, so the check walks no signers and finds no debug certificate
            // instead of failing on null.
            info.signatures = new Signature[0];
        }
        return info;
    }
}
