/*
 * Picks the next login step. Password users see the password field. SSO users go straight to the
 * main screen, opened at the portal's SSO start URL built from their email.
 */
package com.pelvivik.www.honreportingservice.activities

import com.pelvivik.www.honreportingservice.activities.LoginActivity.LoginMethodType

fun loginMethodUi(
    loginMethod: LoginMethodType,
    activity: LoginActivity,
    emailStr: String
) {
    when (loginMethod) {
        LoginMethodType.emailAndPassword -> {
            activity.setLoginUIState(LoginActivity.LoginState.PASSWORD)
            activity.showProgress(false)
        }
        LoginMethodType.sso -> {
            val ssoUrl = "https://portal.service.example/saml/${emailStr}/initSso?redirectPath=/"
            activity.startMainActivity(scannedUrl = ssoUrl)
        }
    }
}
