package com.pelvivik.www.honreportingservice

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import com.pelvivik.www.honreportingservice.activities.LoginActivity
import com.pelvivik.www.honreportingservice.utils.NetworkUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.ServerStandIn

const val EMAIL = "ann@example.com"
const val PASSWORD = "secret"
const val SSO_EMAIL = "sam@example.com"

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds, giving the app's background work time to end. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * The server stand-in with a password user and an SSO user, the app's URL settings pointed at it,
 * and the device's AndroidKeyStore (Robolectric's device has biometrics).
 */
fun startServer(): ServerStandIn = ServerStandIn().start().also {
    AndroidKeyStoreStandIn.install()
    it.users[EMAIL] = ServerStandIn.User(PASSWORD)
    it.users[SSO_EMAIL] = ServerStandIn.User("", "sso")
    NetworkUtil.apiUrl = it.url
    NetworkUtil.statusUrl = it.url
}

fun signIn() = NetworkUtil.setCookieAndUiLocale(EMAIL, PASSWORD, "en-US", "token", "app", app)

fun login(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

/** Enters the email on the login screen, continues and waits for the password step. */
fun passwordStep(email: String = EMAIL) = login().also {
    it.email.setText(email)
    it.findViewById<Button>(R.id.sign_in_button).performClick()
    waitUntil { it.password.visibility == View.VISIBLE }
}

fun submit(activity: LoginActivity, password: String) {
    activity.password.setText(password)
    activity.findViewById<Button>(R.id.sign_in_button).performClick()
}

/** Signs in on the login screen with the right password and waits for it to move on. */
fun signInWithPassword() = passwordStep().also {
    submit(it, PASSWORD)
    waitUntil { it.isFinishing }
}

fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity
