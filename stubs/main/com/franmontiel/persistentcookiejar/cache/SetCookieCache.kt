// Stand-in for SetCookieCache of the PersistentCookieJar library (com.franmontiel.persistentcookiejar),
// which no registry here serves: an in-memory set of cookies in which a cookie replaces the one of
// the same name, domain and path. Only what the app calls.
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

class SetCookieCache : Iterable<Cookie> {
  private val cookies = LinkedHashMap<String, Cookie>()

  fun addAll(newCookies: Collection<Cookie>) {
    newCookies.forEach { cookies["${it.name}|${it.domain}|${it.path}"] = it }
  }

  fun clear() = cookies.clear()

  override fun iterator(): Iterator<Cookie> = cookies.values.toList().iterator()
}
