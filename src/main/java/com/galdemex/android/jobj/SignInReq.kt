/*
 * Request body for "sign_in", carrying the Google ID token with the device fields.
 */
package com.galdemex.android.jobj

class SignInReq(
  val idToken: String,
  val deviceId: String,
  val platform: String,
  val test: Boolean
) : BaseReq("sign_in")
