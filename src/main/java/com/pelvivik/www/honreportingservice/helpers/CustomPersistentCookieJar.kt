/*
 * OkHttp reads and writes cookies here, in memory through cache and on disk through persistor;
 * every save and clear changes both. The WebView syncs copy only the cookies of
 * NetworkUtil.apiUrl, in either direction.
 */
package com.pelvivik.www.honreportingservice.helpers

import android.webkit.CookieManager

import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.pelvivik.www.honreportingservice.utils.NetworkUtil

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * A cookie jar whose cookies, session cookies included, are persisted so that they outlive the
 * process, and which copies them to and from the WebView's CookieManager for the API's URL.
 */
class CustomPersistentCookieJar(
  private val cache: SetCookieCache,
  private val persistor: SharedPrefsCookiePersistor
) : CookieJar {

  /**
   * Loads the saved cookies, so requests made after a restart carry them.
   */
  init {
    cache.addAll(persistor.loadAll())
  }

  @Synchronized
  override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
    cache.addAll(cookies)
    persistor.saveAll(cookies)
  }

  @Synchronized
  override fun loadForRequest(url: HttpUrl): List<Cookie> {
    val now = System.currentTimeMillis()
    // Expired cookies are skipped here but stay in the cache.
    return cache.filter { it.expiresAt > now && it.matches(url) }
  }

  @Synchronized
  fun clear() {
    cache.clear()
    persistor.clear()
    CookieManager.getInstance().removeAllCookies(null)
  }

  fun syncAppCookiesToWebView() {
    val cookieManager = CookieManager.getInstance()
    loadForRequest(NetworkUtil.apiUrl.toHttpUrl()).forEach { cookieManager.setCookie(NetworkUtil.apiUrl, it.toString()) }
    cookieManager.flush()
  }

  fun syncAppCookiesFromWebView() {
    val url = NetworkUtil.apiUrl.toHttpUrl()
    // A header such as "a=1; b=2" yields two cookies; parts that do not parse are dropped, and a
    // null header saves nothing.
    val cookies = CookieManager.getInstance().getCookie(NetworkUtil.apiUrl)?.split(";").orEmpty()
    saveFromResponse(url, cookies.mapNotNull { Cookie.parse(url, it.trim()) })
  }
}
