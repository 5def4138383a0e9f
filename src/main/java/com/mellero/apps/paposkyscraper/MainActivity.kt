/*
 * Launcher activity that starts the SVIP SDK with itself and the build's debug flag, then shows
 * the SVIP page.
 */
package com.mellero.apps.paposkyscraper

import android.app.Activity
import android.os.Bundle
import com.galdemex.android.SVIPManager

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SVIPManager.getInstance().init(this, BuildConfig.DEBUG)
        SVIPManager.getInstance().showWeb()
    }
}
