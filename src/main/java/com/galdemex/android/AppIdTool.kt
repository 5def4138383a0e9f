/*
 * Asks Google Play services for this app's app set ID asynchronously; the callback receives the
 * scope and id, or -1 and the error message when the request fails.
 */
package com.galdemex.android

import android.app.Activity
import com.google.android.gms.appset.AppSet

class AppIdTool {
    companion object {
        @JvmStatic
        fun fetchID(activity: Activity, callback: IFetchAppIDResponse) {
            val appSetIdTask = AppSet.getClient(activity.applicationContext).appSetIdInfo
            appSetIdTask.addOnSuccessListener { appSetInfo ->
                callback.onGotAppId(appSetInfo.scope, appSetInfo.id)
            }
            appSetIdTask.addOnFailureListener { ex -> callback.onGotAppId(-1, ex.localizedMessage)}
        }
    }
}
