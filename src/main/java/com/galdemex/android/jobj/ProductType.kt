/*
 * Pairs each subscription product kind with its integer code, 0 through 3.
 */
package com.galdemex.android.jobj

enum class ProductType(val value: Int) {
  subs_all (0),
  subs_month (1),
  subs_quarter (2),
  subs_year (3)
}
