/*
 * subsLink has no default, so getSubsLink returns null when it was never set.
 */
package com.galdemex.android.jobj;

/**
 * Reply to "check_purchase": code and user as for "register_device", and the subscription link.
 */
public class CheckPurchaseResp extends RegisterWithDeviceResp {
  private String subsLink;

  public String getSubsLink() {
    return subsLink;
  }
}
