/*
 * Saves web page files to the public Downloads directory. A script built from a blob URL reads the
 * blob as a base64 data URL and passes it to the save method on the page object named Android.
 * Saving takes its name from Export, checks the path, decodes and writes the data, then clears the
 * stored name.
 */
package com.pelvivik.www.honreportingservice.helpers

import android.content.Context
import android.os.Environment
import android.util.Base64
import android.webkit.JavascriptInterface

import java.io.File
import java.io.FileOutputStream

class JavaScriptInterface(context: Context) {
  companion object {
    // Builds a script that reads a blob URL and passes it as base64 to convertBase64StringAndSaveToDownloads
    fun getBase64StringFromBlobUrl(blobUrl: String): String {
      // Non-blob URLs get a script that only logs, and only a 200 response leads to a save.
      return if (blobUrl.startsWith("blob")) {
        ("javascript: " +
            "var xhr = new XMLHttpRequest();" +
            "xhr.open('GET', '"+ blobUrl + "', true);" +
            "xhr.responseType = 'blob';" +
            "xhr.onload = function(e) { " +
            "if (this.status == 200) { " +
            "var blobData = this.response; " +
            "var reader = new FileReader(); " +
            "reader.readAsDataURL(blobData); " +
            "reader.onloadend = function() { " +
            "base64data = reader.result; " +
            "Android.convertBase64StringAndSaveToDownloads(base64data); " +
            "} " +
            "}};" +
            "xhr.send();")
      } else{
        "javascript: console.log('Not a Blob URL');"
      }
    }
  }

  /**
   * Decodes a base64 data URL and writes it to the Downloads directory.
   */
  @JavascriptInterface
  fun convertBase64StringAndSaveToDownloads(base64: String) {
    val downloadsDir = Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_DOWNLOADS
    )
    val fileName = Export.getFileName(base64)
    val filePath = "$downloadsDir/$fileName"
    val file = File(filePath)
    // A name such as "../x" resolves outside Downloads, and an empty name resolves to Downloads
    // itself; both are rejected without writing.
    if (!isInsideDirectory(downloadsDir, file)) {
      Export.setFileName("")
      return
    }
    // Keeps only the payload after the last ";base64," marker; without the marker the whole string
    // is decoded.
    val pureBase64Encoded = base64.substringAfterLast(";base64,")
    val data = Base64.decode(pureBase64Encoded.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
    // false truncates any existing file of the same name.
    val os = FileOutputStream(file, false);
    os.use {
      os.write(data);
      os.flush();
    }
    Export.setFileName("")
  }

  /**
   * The appended separator stops a sibling such as Download2 from matching Download as a prefix.
   */
  private fun isInsideDirectory(base: File, file: File): Boolean {
    val basePath = base.canonicalFile.path
    val targetPath = file.canonicalFile.path
    return targetPath.startsWith(basePath + File.separator)
  }
}
