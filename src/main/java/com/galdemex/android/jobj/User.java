/*
 * Strings start empty and subsed false, the same values logout restores, so these getters give no
 * null unless the parsed reply sets one.
 */
package com.galdemex.android.jobj;

/**
 * The SVIP user as the server sends it; expire is in epoch seconds.
 */
public class User {
  private int uid;
  private String token = "";
  private String subject = "";
  private Boolean subsed = false;
  private long expire;

  public int getUid() {
    return uid;
  }

  public String getToken() {
    return token;
  }

  public String getSubject() {
    return subject;
  }

  public Boolean getSubsed() {
    return subsed;
  }

  /**
   * Compares in whole seconds, with the current milliseconds divided down: expire 1000 at 1000999
   * ms gives 1000 < 1000, false, so not yet expired; expire 0, the default and the value after
   * logout, always counts as expired.
   */
  public boolean isExpired() {
    return expire < System.currentTimeMillis() / 1000;
  }

  /**
   * Leaves an anonymous user: no uid, token or subject, not subscribed and expired.
   */
  public void logout() {
    uid = 0;
    token = "";
    subject = "";
    subsed = false;
    expire = 0;
  }
}
