/*
 * Launch puts the page's WebView in a container inside the activity's content view, loads the SVIP
 * page, tells the game onInitialized once, and lists the host app as installed in the first app
 * group.
 */
package com.galdemex.android

import android.view.ViewGroup
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Phone

class StartAndLoginTest : SvipTest() {
    @Test
    fun startShowsThePageAndLogsTheDeviceIn() {
        launch()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertSame(content, (web.parent as ViewGroup).parent)
        assertEquals("https://uc.studio.example/svip/#v=2", shadowOf(web).lastLoadedUrl)

        assertEquals(listOf("onInitialized"), game.heard)
        assertTrue(svip.isAppInSVIP())
        val apps = JsonParser.parseString(page.getApps()).asJsonArray[0].asJsonArray
        assertEquals("com.mellero.apps.paposkyscraper", apps[0].asJsonObject["package_name"].asString)
        assertTrue(apps[0].asJsonObject["installed"].asBoolean)
        assertEquals(false, apps[1].asJsonObject["installed"].asBoolean)

        // Products come later than login, hence the wait; each id pairs a product with one offer
        // or base plan, so svip_month appears twice.
        Phone.runUntil { page.getProducts() != "[]" }
        val ids = JsonParser.parseString(page.getProducts()).asJsonArray.map { it.asJsonObject["id"].asString }
        assertEquals(listOf("svip_month#first-month", "svip_month#month", "svip_year#year"), ids)
    }
}
