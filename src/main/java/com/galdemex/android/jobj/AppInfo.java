/*
 * Keeps status as the raw int and converts it to AppStatus on every getStatusKey call; products
 * starts as an empty array, not null.
 */
package com.galdemex.android.jobj;

/**
 * This app's place in the SVIP membership: its AppStatus value and its products.
 */
public class AppInfo {
  private int status;
  private Product[] products = new Product[0];

  public AppStatus getStatusKey() {
    return AppStatus.Companion.fromInt(status);
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public Product[] getProducts() {
    return products;
  }
}
