/*
 * Callback receiving an app id string together with an integer scope.
 */
package com.galdemex.android

interface IFetchAppIDResponse {
    fun onGotAppId(scope: Int, id: String)
}
