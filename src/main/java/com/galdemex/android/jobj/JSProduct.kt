package com.galdemex.android.jobj

/**
 * A product as the SVIP page reads it: id is "productId#offerId" or "productId#basePlanId".
 */
class JSProduct(
  val id: String,
  val period: String,
  val cycles: Int,
  val price: String,
  val formalPrice: String
)
