package com.pelvivik.www.honreportingservice.helpers

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds HTTP basic authentication with the given credentials to every request.
 */
class BasicAuthInterceptor(username: String, password: String) : Interceptor {
  private val credentials = Credentials.basic(username, password)

  override fun intercept(chain: Interceptor.Chain): Response =
    chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build())
}
