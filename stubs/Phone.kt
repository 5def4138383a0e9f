/*
 * installPlayServices registers only a package name and version code, with no APK or signatures,
 * unlike a real install.
 */
package stubs

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.WebView
import com.galdemex.android.R
import com.galdemex.android.SVIPManager
import com.galdemex.android.SVIPWebClient
import com.mellero.apps.paposkyscraper.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the phone around the app under Robolectric: Play services installed, the launcher
 * starting MainActivity with the game listening, the main thread's loop run while the SDK's
 * background work comes back, and the page's side of the svipAndroid bridge.
 */
object Phone {
    fun installPlayServices(versionCode: Int) {
        val info = PackageInfo()
        info.packageName = ShadowGoogleApiAvailabilityLight.PACKAGE
        info.longVersionCode = versionCode.toLong()
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    fun launch(game: Game): MainActivity {
        SVIPManager.getInstance().addListener(game)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runUntil { "onInitialized" in game.heard }
        return activity
    }

    /** Runs the main loop until done() holds, for 20 seconds at the most. */
    fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun page(activity: Activity): WebView = activity.findViewById(R.id.svip_web)

    fun bridge(activity: Activity) = shadowOf(page(activity)).getJavascriptInterface("svipAndroid") as SVIPWebClient

    /** What the SDK told the page last, as the line the WebView evaluated. */
    fun toldPage(web: WebView): String? = shadowOf(web).lastEvaluatedJavascript
}
