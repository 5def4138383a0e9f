/*
 * Maps integer codes to app states: fromInt returns the entry whose value matches, so 1 gives
 * Active, and throws NoSuchElementException for any other code.
 */
package com.galdemex.android.jobj

import java.util.NoSuchElementException

enum class AppStatus(var value: Int) {
  DeActive (0),
  Active (1);

  companion object {
    fun fromInt(value: Int): AppStatus {
      for (status in values()) {
        if (status.value == value)
          return status
      }
      throw NoSuchElementException("Array contains no element matching the predicate.");
    }
  }
}
