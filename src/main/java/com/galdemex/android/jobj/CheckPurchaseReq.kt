/*
 * Request body for "check_purchase", with the same device, platform and test fields.
 */
package com.galdemex.android.jobj

class CheckPurchaseReq(val deviceId: String, val platform: String, val test: Boolean) : BaseReq(
  "check_purchase"
)
