/*
 * Sign-in first checks Play services: one version short of SVIPManager.GPSSdkMinVersion brings an
 * upgrade dialog whose "go" opens the Play services listing, or nothing when no store resolves it.
 * At the minimum version the credential shadow answers; a cancelled request gives the page -91,
 * the next gives 0 and the account's subject reaches both the SDK's user and the server.
 * SignInBeforeActiveLoginTest shows the same success when the server was started with appsActive
 * false.
 */
package com.galdemex.android

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Phone
import stubs.ShadowCredentialManager

class SignInTest : SvipTest() {
    @Test
    fun signInNeedsPlayServicesAndBindsTheGoogleAccount() {
        Phone.installPlayServices(SVIPManager.GPSSdkMinVersion - 1)
        launch()
        page.signIn()
        Phone.runUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.svip_gps_upgrade_hint), shadowOf(dialog).message)
        assertEquals(activity.getString(R.string.svip_gps_upgrade_go), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(activity.getString(R.string.svip_gsp_upgrade_no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the main looper so whatever the click posted runs before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=com.google.android.gms", shadowOf(activity).nextStartedActivity.dataString)

        // On a phone without the Play Store app, "go" opens nothing and the app goes on.
        shadowOf(activity.application).checkActivities(true)
        page.signIn()
        // Waits for a new dialog instance; the earlier one stays the latest until another is
        // shown.
        Phone.runUntil { ShadowAlertDialog.getLatestAlertDialog() !== dialog }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)

        // Exactly the minimum passes, as the availability shadow accepts versions at or above it.
        Phone.installPlayServices(SVIPManager.GPSSdkMinVersion)
        // cancelNext applies to one request only, so the second signIn below succeeds.
        Shadow.extract<ShadowCredentialManager>(activity.getSystemService(android.credentials.CredentialManager::class.java))
            .cancelNext(message = null)
        page.signIn()
        pageHears("callJS.onSignInResult('-91')")

        page.signIn()
        pageHears("callJS.onSignInResult('0')")
        assertEquals(ShadowCredentialManager.ACCOUNT_SUB, svip.user.getSubject())
        assertEquals(ShadowCredentialManager.ACCOUNT_SUB, server.account(svip.deviceId)!!.subject)
    }
}

class SignInBeforeActiveLoginTest : SvipTest() {
    @Test
    fun signInWhenTheLoginGaveNoUser() {
        Phone.installPlayServices(SVIPManager.GPSSdkMinVersion)
        launch(appsActive = false)
        page.signIn()
        pageHears("callJS.onSignInResult('0')")
        assertEquals(ShadowCredentialManager.ACCOUNT_SUB, svip.user.getSubject())
    }
}
