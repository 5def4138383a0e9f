/*
 * Request body for "login", adding package name and locale to the device fields.
 */
package com.galdemex.android.jobj

class LoginReq(
  val deviceId: String,
  val platform: String,
  val packageName: String,
  val locale: String,
  val test: Boolean
) : BaseReq("login")
