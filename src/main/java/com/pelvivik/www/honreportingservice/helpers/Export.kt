/*
 * Picks export file names: PNG data URLs get a timestamped name, and other input reuses the name
 * last passed to setFileName.
 */
package com.pelvivik.www.honreportingservice.helpers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Export {
  /**
   * Empty until set; cleared after each save attempt.
   */
  private var nameFromRequest: String = ""
  fun getFileName(base64: String): String {
    return if (base64.startsWith("data:image/png;base64")) {
      "export-" + SimpleDateFormat("yyyy-MM-dd-HH:mm", Locale.getDefault()).format(Date()) + ".png"
    } else {
      nameFromRequest
    }
  }

  fun setFileName(name: String) {
    nameFromRequest = name
  }
}
