/*
 * getType returns the raw int; nothing here converts it to ProductType or checks its range.
 */
package com.galdemex.android.jobj;

/**
 * A product of this app on the store; type is a ProductType value, above 100 for one-time products.
 */
public class Product {
  private String pid;
  private int type;

  public String getPid() {
    return pid;
  }

  public int getType() {
    return type;
  }
}
