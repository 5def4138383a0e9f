/*
 * A request that binds a device's order IDs, sent under the "bind_order" action with a fixed
 * platform string.
 */
package com.galdemex.android.jobj

class BindPurchaseReq(val deviceId: String, val orderIds: List<String>) : BaseReq(
    "bind_order"
) {
  val platform = "Google"
}
