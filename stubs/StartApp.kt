/*
 * Prints the view tree, the page URL and the bridge's values; it asserts nothing, so it passes
 * whatever the app shows.
 */
package stubs

import android.view.View
import android.view.ViewGroup
import com.galdemex.android.SVIPManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: `mvn -B test -Dtest=StartApp`. It plays the phone's part (the SVIP server stand-in,
 * Play services, the launcher starting MainActivity) and prints what the screen holds and what the
 * page reads through svipAndroid.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        SvipServer().use {
            Phone.installPlayServices(SVIPManager.GPSSdkMinVersion)
            val activity = Phone.launch(Game())
            val bridge = Phone.bridge(activity)
            if (SVIPManager.getInstance().isAppInSVIP()) Phone.runUntil { bridge.getProducts() != "[]" }
            println("== screen")
            printView(activity.window.decorView.findViewById(android.R.id.content), "")
            println("WebView URL: ${shadowOf(Phone.page(activity)).lastLoadedUrl}")
            println("== svipAndroid")
            println("getUserInfo(): ${bridge.getUserInfo()}")
            println("getApps(): ${bridge.getApps()}")
            println("getProducts(): ${bridge.getProducts()}")
            println("isAppInSVIP(): ${SVIPManager.getInstance().isAppInSVIP()}")
            println("isUserSVIP(): ${SVIPManager.getInstance().isUserSVIP()}")
        }
    }

    private fun printView(view: View, indent: String) {
        val id = if (view.id == View.NO_ID) "" else " " + view.resources.getResourceEntryName(view.id)
        println("$indent${view.javaClass.simpleName}$id")
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
        }
    }
}
