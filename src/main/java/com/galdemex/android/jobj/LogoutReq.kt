/*
 * Request body for "logout" with the device, platform and test flag.
 */
package com.galdemex.android.jobj

class LogoutReq(val deviceId: String, val platform: String, val test: Boolean) : BaseReq(
  "logout"
)
