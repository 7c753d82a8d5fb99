/*
 * Holds the app's HTTP calls to the reporting API as a singleton built on one shared OkHttp
 * client. Most calls derive a per-call client that adds a cookie jar backed by shared preferences,
 * so the session survives restarts. Some calls also run the jar's WebView cookie sync afterwards.
 * Failed requests become a null response, and each caller turns that into an empty string, false
 * or null. Push-token registration also keeps the server's reply in tokenData and broadcasts it
 * locally.
 */
package com.pelvivik.www.honreportingservice.utils

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.pelvivik.www.honreportingservice.helpers.BasicAuthInterceptor
import com.pelvivik.www.honreportingservice.helpers.CustomPersistentCookieJar
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

@Instrumented
object NetworkUtil {
  /**
   * Derived clients made with newBuilder share this client's connection pool and settings.
   */
  private var client = OkHttpClient()
  /**
   * Holds the JSON "data" object from the last successful push-token registration. clearCache
   * resets it to "".
   */
  var tokenData = ""
  // Base URLs of the API and of the status server: settings, which the start and the tests point at a local server.
  var apiUrl = "https://reports.survey-portal.example"
  var statusUrl = "https://status.example"

  /**
   * A new jar is built on every call over the same preferences store, and it is pushed toward the
   * WebView before being returned.
   */
  private fun getCookieJar(context: Context): CustomPersistentCookieJar {
    val cookieJar = CustomPersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context))
    cookieJar.syncAppCookiesToWebView()
    return cookieJar
  }

  /**
   * Returns null on any exception, such as a network failure. A non-null response must be closed
   * by the caller.
   */
  private fun getResponse(client: OkHttpClient, request: Request): Response? {
    return try {
      val call = OkHttp3Instrumentation.newCall(client, request)
      call.execute()
    } catch (e: Exception) {
      // Something bad happened
      null
    }
  }

  /**
   * Broadcasts the data locally with action "addToLocalStorage" and the extra "data".
   */
  private fun sendData(tokenData: String, context: Context) {
    // Broadcast the data locally
    val intent = Intent("addToLocalStorage")
    intent.putExtra("data", tokenData)
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
  }

  fun clearCache(context: Context) {
    clearCookies(context)
    tokenData = ""
  }

  fun clearCookies(context: Context) {
    getCookieJar(context).clear()
  }

  /**
   * Runs the reverse sync, from the WebView into the app's cookie store.
   */
  fun copyCookies(context: Context) {
    val cookieJar = CustomPersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context))
    cookieJar.syncAppCookiesFromWebView()
  }

  /**
   * A reply of {"data":{"loginMethod":"x"}} returns "x". Any non-200 status or failed request
   * returns "", so callers cannot tell a failure from an empty method. A body that is missing or
   * malformed throws a JSONException to the caller. string() reads the body fully and closes it.
   */
  fun getLoginMethod(username: String, context: Context) : String {
    val request = Request.Builder()
      .url("$apiUrl/server/v2/users/$username/loginMethod")
      .header("Content-Type", "application/json")
      .build()
    val httpClient = client.newBuilder().cookieJar(getCookieJar(context)).build()
    val response = getResponse(httpClient, request)
    return if (response != null && response.code == 200) {
      val responseBody = response.body
      val jsonObject = JSONObject(responseBody?.string())
      val data = jsonObject.getJSONObject("data")
      data.getString("loginMethod")
    } else {
      response?.close()
      ""
    }
  }

  /**
   * Sends the request with the base client and no cookies. The caller owns and must close the
   * returned response.
   */
  fun getStatus(url: String): Response? {
    val request = Request.Builder()
      .url(url)
      .header("Content-Type", "application/json")
      .build()
    return getResponse(client, request)
  }

  /**
   * Only the status code matters, so the response is closed at once. A 200 means the stored
   * session cookies are still accepted.
   */
  fun isAuthenticated(context: Context): Boolean {
    val request = Request.Builder()
      .url("$apiUrl/server/v2/users/current.json")
      .header("Content-Type", "application/json")
      .build()
    val httpClient = client.newBuilder().cookieJar(getCookieJar(context)).build()
    val response = getResponse(httpClient, request)
    response?.close()
    return (response != null) && response.code == 200
  }

  /**
   * Logs in with basic auth and sets the UI locale in one POST, and any cookies the server sets
   * are then synced. Returns null when no response arrives, false for a non-200 status and true
   * for 200.
   */
  fun setCookieAndUiLocale(username: String, password: String, locale: String, captchaToken: String, captchaTokenSource: String, context: Context): Boolean? {
    val json = "{\"locale\":\"$locale\"}"
    val cookieJar = getCookieJar(context)
    // Only the exact source "app" reports "android". Every other value reports "android_web_view".
    val platform = if(captchaTokenSource == "app") "android" else "android_web_view"
    val httpClient = client.newBuilder()
      .addInterceptor(BasicAuthInterceptor(username, password))
      .cookieJar(cookieJar)
      .build()
    val request = Request.Builder()
      .url("$apiUrl/server/v2/users/uilocale.json")
      .addHeader("X-HON-RECAPTCHA-TOKEN", captchaToken)
      .addHeader("X-HON-RECAPTCHA-PLATFORM-SOURCE", platform)
      .post(RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), json))
      .build()
    val response = getResponse(httpClient, request)
    response?.close()
    cookieJar.syncAppCookiesToWebView()
    return response?.let { it.code == 200 }
  }

  /**
   * Returns true only for a 200. On success, the reply's "data" object is saved in tokenData and
   * broadcast before the response is closed.
   */
  fun setFirebaseToken(token: String, context: Context): Boolean {
    val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), "{\"token\": \"$token\", \"platform\": \"android\"}")
    val request = Request.Builder()
      .url("$apiUrl/server/v2/push-notifications/tokens.json")
      .header("Content-Type", "application/json")
      .post(body)
      .build()
    val httpClient = client.newBuilder().cookieJar(getCookieJar(context)).build()
    val response = getResponse(httpClient, request)

    if (response != null && response.code == 200) {
      val responseBody = response.body
      val jsonObject = JSONObject(responseBody?.string())
      val data = jsonObject.getJSONObject("data").toString()
      tokenData = data

      sendData(tokenData, context)
    }
    response?.close()

    return (response != null) && response.code == 200
  }

  /**
   * Works like setCookieAndUiLocale but relies on the existing session cookies, with no basic auth
   * or captcha headers. It returns null, false or true under the same rules.
   */
  fun setLocale(locale: String, context: Context): Boolean? {
    val json = "{\"locale\":\"$locale\"}"
    val cookieJar = getCookieJar(context)
    val httpClient = client.newBuilder()
      .cookieJar(cookieJar)
      .build()
    val request = Request.Builder()
      .url("$apiUrl/server/v2/users/uilocale.json")
      .post(RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), json))
      .build()
    val response = getResponse(httpClient, request)
    response?.close()
    cookieJar.syncAppCookiesToWebView()
    return response?.let { it.code == 200 }
  }

  /**
   * Posts an empty body with the base client and no cookie jar. The email is placed in the URL
   * path as given, and the call returns true only for a 200.
   */
  fun setNewPassword(email: String, captchaToken: String, captchaTokenSource: String): Boolean {
    val url = "$apiUrl/server/v2/users/$email/forgotpassword"
    val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), "")
    val platform = if(captchaTokenSource == "app") "android" else "android_web_view"
    val request = Request.Builder()
      .url(url)
      .addHeader("X-HON-RECAPTCHA-TOKEN", captchaToken)
      .addHeader("X-HON-RECAPTCHA-PLATFORM-SOURCE", platform)
      .post(body)
      .build()
    val response = getResponse(client, request)
    response?.close()
    return (response != null) && response.code == 200
  }
}
