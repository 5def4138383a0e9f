/*
 * Checks only that the package exists and its version code; signatures and whether it is enabled
 * are not looked at.
 */
package stubs

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google Play services' availability check: it reads the package manager for
 * com.google.android.gms and its version, as a phone would.
 */
@Implements(GoogleApiAvailabilityLight::class)
class ShadowGoogleApiAvailabilityLight {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int {
        val info = try {
            context.packageManager.getPackageInfo(PACKAGE, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return ConnectionResult.SERVICE_MISSING
        }
        return if (info.longVersionCode >= minApkVersion) ConnectionResult.SUCCESS
        else ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
    }

    companion object {
        const val PACKAGE = "com.google.android.gms"
    }
}
