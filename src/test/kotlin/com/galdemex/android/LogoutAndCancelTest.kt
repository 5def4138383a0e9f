/*
 * Logging out keeps the device's server record but clears its uid; cancelling the account then
 * removes the record.
 */
package com.galdemex.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Phone

class LogoutAndCancelTest : SvipTest() {
    @Test
    fun logoutAndCancelLeaveAnAnonymousDevice() {
        signInSubscriber()
        assertTrue(svip.isUserSVIP())
        page.logout()
        pageHears("callJS.onLogout('')")
        assertFalse(svip.isUserSVIP())
        assertEquals(0, server.account(svip.deviceId)!!.uid)

        page.cancelAccount()
        // Only the server is checked: the loop runs until the device's record is gone.
        Phone.runUntil { server.account(svip.deviceId) == null }
    }
}
