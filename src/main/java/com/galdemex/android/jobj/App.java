/*
 * A data holder whose field names are the JSON keys the page reads from getApps.
 */
package com.galdemex.android.jobj;

/**
 * Another app of the SVIP membership; installed is filled in on the device.
 */
public class App {
  private String package_name;
  private boolean installed;

  public String getPackage_name() {
    return package_name;
  }

  public void setInstalled(boolean installed) {
    this.installed = installed;
  }
}
