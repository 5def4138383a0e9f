/*
 * Walks the page's app-facing calls: quit detaches the page and tells the game, a second showWeb
 * reattaches it without reloading, install opens the Play Store listing, launchApp of an absent
 * package starts nothing, and where no activity resolves an intent neither install nor an external
 * link crashes the app.
 */
package com.galdemex.android

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Phone

class SVIPPageTest : SvipTest() {
    @Test
    fun pageQuitsShowsAgainAndOpensApps() {
        launch()
        page.quit()
        // Quit is seen as the page's container leaving the view tree, polled because it may land
        // on a later main-loop turn.
        Phone.runUntil { web.parent.parent == null }
        assertTrue("onSVIPQuit" in game.heard)

        // The page went on to another view of its own; a second show keeps it and loads nothing.
        web.loadUrl("https://uc.studio.example/svip/#v=2&tab=apps")
        svip.showWeb()
        assertNotNull(web.parent.parent)
        assertEquals("https://uc.studio.example/svip/#v=2&tab=apps", shadowOf(web).lastLoadedUrl)

        page.install("com.example.svip.othergame")
        val market = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=com.example.svip.othergame", market.dataString)
        assertEquals("com.android.vending", market.`package`)

        page.launchApp("com.example.svip.absent")
        assertNull(shadowOf(activity).nextStartedActivity)

        // On a phone without the store, neither install nor a link that no app opens stops the app.
        shadowOf(activity.application).checkActivities(true)
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when nothing
        // resolves an intent, so this call returning shows install handles that case.
        page.install("com.example.svip.othergame")
        val mail = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("mailto:help@example.com")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }
        // true means the WebView does not load the mailto link itself; with no activity to take
        // it, nothing is started.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, mail))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
