/*
 * Request body for "cancel_account": the device, its platform and the test flag.
 */
package com.galdemex.android.jobj

class CancelAccountReq(val deviceId: String, val platform: String, val test: Boolean) : BaseReq(
  "cancel_account"
)
