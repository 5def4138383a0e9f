package com.galdemex.android.jobj;

/**
 * Reply to "bind_order": code and user, as for "register_device".
 */
public class BindPurchaseResp extends RegisterWithDeviceResp {
}
