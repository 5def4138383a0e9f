/*
 * launch starts SvipServer before the activity, then picks out the page's WebView and its bridge
 * object; pageHears and signInSubscriber are the shared waits and setups the tests build on.
 */
package com.galdemex.android

import android.webkit.WebView
import com.mellero.apps.paposkyscraper.MainActivity
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Game
import stubs.Phone
import stubs.SvipServer

/**
 * The app as the phone starts it: the SVIP server stand-in, MainActivity, the game listening, and
 * the page's side of the bridge. Each test class runs in a fresh JVM, so the SDK's singletons start
 * clean.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SvipTest {
    protected val game = Game()
    protected lateinit var server: SvipServer
    protected lateinit var activity: MainActivity
    protected lateinit var web: WebView
    protected lateinit var page: SVIPWebClient
    protected val svip: SVIPManager get() = SVIPManager.getInstance()

    protected fun launch(appsActive: Boolean = true) {
        server = SvipServer(appsActive)
        activity = Phone.launch(game)
        web = Phone.page(activity)
        page = Phone.bridge(activity)
    }

    /**
     * Compares only the last evaluated line, so a message the SDK overwrites before the next check
     * is missed.
     */
    protected fun pageHears(js: String) = Phone.runUntil { Phone.toldPage(web) == "javascript:$js" }

    /** Signs in with Google as a user whom the server holds as a subscriber. */
    protected fun signInSubscriber() {
        Phone.installPlayServices(SVIPManager.GPSSdkMinVersion)
        launch()
        server.subscribe(svip.deviceId, 30)
        page.signIn()
        pageHears("callJS.onSignInResult('0')")
    }

    @After
    fun stopServer() {
        // Tests that never call launch, such as the non-JSON login one, have no server to close.
        if (this::server.isInitialized) server.close()
    }
}
