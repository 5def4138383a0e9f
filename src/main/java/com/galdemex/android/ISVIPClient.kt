/*
 * Three argument-free callbacks; the tests' Game records each by method name.
 */
package com.galdemex.android

/**
 * Implemented by the game and registered with SVIPManager.addListener.
 */
interface ISVIPClient {
    fun onInitialized()
    fun onUserStatusChanged()
    fun onSVIPQuit()
}
