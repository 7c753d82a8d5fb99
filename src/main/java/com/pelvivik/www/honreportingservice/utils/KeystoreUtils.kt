/*
 * Stores the login username and password in an encrypted preferences file, protected by a master
 * key built when the class is constructed. Any instance opens the same file, so credentials saved
 * through one instance can be read through a later one.
 */
package com.pelvivik.www.honreportingservice.utils

import android.app.Application
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.pelvivik.www.honreportingservice.helpers.LoginCredentials

class KeystoreUtils (application: Application) {
  private val appContext: Application = application
  var key: MasterKey = MasterKey.Builder(appContext)
    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
    .build()
  private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
    appContext,
    fileName,
    key,
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
  )

  /**
   * Returns null unless both entries are present. A stored empty string still counts as present.
   */
  fun getLoginCredentials(): LoginCredentials? {


    // Check if data for our keys exist inside the secured storage, if not, return null
    if(sharedPreferences.getString(user, null) == null || sharedPreferences.getString(pass, null) == null) return null

    return LoginCredentials(sharedPreferences.getString(user, null) ?: "", sharedPreferences.getString(pass, null) ?: "")
  }

  /**
   * The two values are saved by separate synchronous commits, so a failure between them can leave
   * only the username stored.
   */
  fun storeLoginCredentials(username: String, password: String) {
    sharedPreferences.edit().putString(user, username).commit()
    sharedPreferences.edit().putString(pass, password).commit()
  }

  companion object  {
    private val fileName = "hon"
    private val user = "username"
    private val pass = "password"
  }
}
