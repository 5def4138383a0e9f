package com.galdemex.android.jobj

/**
 * Every request names what it asks of the server in action.
 */
open class BaseReq(val action: String)
