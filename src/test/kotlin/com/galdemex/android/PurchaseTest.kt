/*
 * A purchase first registers the device, then starts the store flow. With nothing queued on the
 * billing client the flow is cancelled and the page hears a failure; once a product is queued and
 * the server holds a subscription, the same call succeeds and the game hears the status change.
 */
package com.galdemex.android

import com.android.billingclient.api.StoreBillingClient
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Phone

class PurchaseTest : SvipTest() {
    @Test
    fun purchaseRegistersTheDeviceThenBuysThroughPlay() {
        launch()
        // Waits for the product list before purchasing.
        Phone.runUntil { page.getProducts() != "[]" }
        page.purchase("svip_month#first-month")
        pageHears("callJS.onPurchaseFailed('1')")
        assertTrue(server.account(svip.deviceId)!!.uid > 0)
        assertFalse(svip.isUserSVIP())

        // Both are set before the second purchase: the store will sell svip_month once, and the
        // server already holds the device as subscribed.
        StoreBillingClient.current!!.completeNextFlow("svip_month")
        server.subscribe(svip.deviceId, 30)
        page.purchase("svip_month#first-month")
        pageHears("callJS.onPurchased('')")
        assertTrue(svip.isUserSVIP())
        assertTrue("onUserStatusChanged" in game.heard)
    }
}
