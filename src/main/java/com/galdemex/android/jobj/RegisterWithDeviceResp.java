/*
 * Code and user shared by the check, bind and sign-in replies, which extend it.
 */
package com.galdemex.android.jobj;

/**
 * Reply to "register_device".
 */
public class RegisterWithDeviceResp {
  private int code;
  private User user;

  public int getCode() {
    return code;
  }

  public User getUser() {
    return user;
  }
}
