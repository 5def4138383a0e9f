/*
 * Three edge rules: a login reply that is not JSON still lets the game hear onInitialized but
 * leaves the app outside SVIP; a subscriber trying to buy is sent to a Play link and the page
 * hears -100; and a device that cannot register also gives -100.
 */
package com.galdemex.android

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Phone

class LoginReplyNotJsonTest : SvipTest() {
    @Test
    fun listenersHearInitializedAndTheAppIsNotInSVIP() {
        // Port 0 lets the system pick a free loopback port, read back from http.address.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Replies 502 with an HTML body, so the login reply cannot be parsed as JSON.
        http.createContext("/") { it.sendResponseHeaders(502, 0); it.responseBody.use { body -> body.write("<html>Bad gateway</html>".toByteArray()) } }
        http.start()
        System.setProperty("svip.server", "http://127.0.0.1:${http.address.port}/")
        try {
            // Phone.launch returns only once the game has heard onInitialized, so reaching the
            // assertion proves it was heard.
            Phone.launch(game)
            assertFalse(svip.isAppInSVIP())
        } finally {
            http.stop(0)
        }
    }
}

class SubscriberPurchaseTest : SvipTest() {
    @Test
    fun validSubscriberGetsTheSubscriptionLinkInsteadOfACharge() {
        signInSubscriber()
        page.purchase("svip_year#year")
        pageHears("callJS.onPurchaseFailed('-100')")
        val link = shadowOf(activity).nextStartedActivity
        assertEquals("play.google.com", link.data!!.host)
    }
}

class FailedRegistrationTest : SvipTest() {
    @Test
    fun pageHearsMinus100WhenTheDeviceCannotRegister() {
        launch()
        // Closing the server after launch leaves the login done but makes the registration at
        // purchase fail.
        server.close()
        page.purchase("svip_month#month")
        pageHears("callJS.onPurchaseFailed('-100')")
    }
}
