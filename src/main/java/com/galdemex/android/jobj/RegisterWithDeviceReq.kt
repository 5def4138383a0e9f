/*
 * Request body for "register_device"; unlike the others it carries no test flag.
 */
package com.galdemex.android.jobj

class RegisterWithDeviceReq(val deviceId: String, val platform: String) : BaseReq(
  "register_device"
)
