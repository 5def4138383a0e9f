/*
 * Integer response codes, with 0 meaning OK and 9999 covering anything unhandled.
 */
package com.galdemex.android.jobj

enum class RespCode(val value: Int) {
  OK (0),
  ParamRequired (1),
  DBErr (2),
  Unhandled(9999)
}
