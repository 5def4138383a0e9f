/*
 * apps holds groups of App entries as an array of arrays; no field has a default, so absent ones
 * stay null.
 */
package com.galdemex.android.jobj;

/**
 * Reply to "login".
 */
public class LoginResp {
  private AppInfo app;
  private User user;
  private App[][] apps;
  private String subsLink;

  public AppInfo getApp() {
    return app;
  }

  public User getUser() {
    return user;
  }

  public App[][] getApps() {
    return apps;
  }

  public String getSubsLink() {
    return subsLink;
  }
}
