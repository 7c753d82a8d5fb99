/*
 * Email and password, kept together for sign-in and keystore storage.
 */
package com.pelvivik.www.honreportingservice.helpers

data class LoginCredentials(val email: String, val password: String)
