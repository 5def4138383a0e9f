/*
 * Callback for a login: an integer code and nullable data.
 */
package com.galdemex.android

interface ILoginResult {
    fun onLogined(code: Int, data: String?)
}
