/*
 * Bridge whose methods the page's script calls; each is marked @JavascriptInterface, so the
 * WebView exposes only these. quit, install and launchApp pass on to the SVIPWeb given at
 * construction, while the account, app, product and purchase calls go to the SVIPManager and
 * IAPHelper singletons. The getters hand the page strings, which the tests parse as JSON arrays.
 */
package com.galdemex.android

import android.webkit.JavascriptInterface

/**
 * The object the SVIP page reaches as the global svipAndroid.
 */
class SVIPWebClient(private val web: SVIPWeb) {
    @JavascriptInterface
    fun quit() {
        web.quit()
    }

    @JavascriptInterface
    fun install(pack: String) {
        web.install(pack)
    }

    @JavascriptInterface
    fun launchApp(pack: String) {
        web.launchApp(pack)
    }

    @JavascriptInterface
    fun getUserInfo(): String {
        return SVIPManager.getInstance().getUserInfo()
    }

    @JavascriptInterface
    fun getApps(): String {
        return SVIPManager.getInstance().getApps()
    }

    @JavascriptInterface
    fun getProducts(): String {
        return IAPHelper.getInstance().getProducts()
    }

    @JavascriptInterface
    fun purchase(productId: String) {
        SVIPManager.getInstance().purchase(productId)
    }

    @JavascriptInterface
    fun signIn() {
        SVIPManager.getInstance().signIn()
    }

    @JavascriptInterface
    fun logout() {
        SVIPManager.getInstance().logout()
    }

    @JavascriptInterface
    fun cancelAccount() {
        SVIPManager.getInstance().cancelAccount()
    }
}
