/*
 * Parses users with Gson whose expire lies a given number of seconds from now: a minute past
 * counts as expired, an hour ahead does not.
 */
package com.galdemex.android

import com.galdemex.android.jobj.User
import com.google.gson.Gson
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UserTest {
    private fun userExpiring(inSeconds: Long) =
        Gson().fromJson("""{"uid":1,"expire":${System.currentTimeMillis() / 1000 + inSeconds}}""", User::class.java)

    @Test
    fun expiredOnlyWhenTheExpiryIsPast() {
        assertTrue(userExpiring(-60).isExpired())
        assertFalse(userExpiring(3600).isExpired())
    }
}
