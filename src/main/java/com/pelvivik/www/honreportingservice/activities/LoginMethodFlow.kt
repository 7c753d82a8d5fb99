/*
 * Asks the server which login method the entered email uses. It maps the answer to LoginMethodType
 * and lets loginMethodUi act on it on the main thread.
 */
package com.pelvivik.www.honreportingservice.activities

import com.pelvivik.www.honreportingservice.activities.LoginActivity.LoginMethodType
import com.pelvivik.www.honreportingservice.utils.NetworkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginMethodFlow(emailStr: String, activity: LoginActivity) {
    val loginMethod = NetworkUtil.getLoginMethod(
        username = emailStr,
        context = activity.applicationContext
    )
    val loginMethodLocal = LoginMethodType.fromString(value = loginMethod)
    // loginMethodUi changes views and starts activities, so it must run on Main.
    withContext(Dispatchers.Main) {
        loginMethodUi(
            loginMethod = loginMethodLocal,
            activity = activity,
            emailStr = emailStr
        )
    }
}
