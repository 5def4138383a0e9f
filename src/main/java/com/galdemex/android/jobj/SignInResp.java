package com.galdemex.android.jobj;

/**
 * Reply to "sign_in", with the fields of the "check_purchase" reply.
 */
public class SignInResp extends CheckPurchaseResp {
}
