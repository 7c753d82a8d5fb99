// Stand-in for SharedPrefsCookiePersistor of the PersistentCookieJar library
// (com.franmontiel.persistentcookiejar), which no registry here serves: keeps cookies in
// SharedPreferences as their Set-Cookie text, keyed by domain, path and name. Only what the app calls.
package com.franmontiel.persistentcookiejar.persistence

import android.content.Context

import okhttp3.Cookie
import okhttp3.HttpUrl

class SharedPrefsCookiePersistor(context: Context) {
  private val preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

  fun loadAll(): List<Cookie> = preferences.all.mapNotNull { (key, value) ->
    Cookie.parse(HttpUrl.Builder().scheme("https").host(key.substringBefore('|')).build(), value as String)
  }

  fun saveAll(cookies: Collection<Cookie>) {
    val editor = preferences.edit()
    cookies.forEach { editor.putString("${it.domain}|${it.path}|${it.name}", it.toString()) }
    editor.commit()
  }

  fun clear() {
    preferences.edit().clear().commit()
  }
}
