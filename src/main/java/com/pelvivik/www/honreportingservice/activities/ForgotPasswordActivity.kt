/*
 * Collects an email and asks the server for a password reset behind a reCAPTCHA check. A click on
 * send shows the progress bar and runs a new PasswordResetRecaptchaFlow on Dispatchers.IO, which
 * is given the activity and emailRef. If the web challenge is used instead, recaptchaFallback
 * stores its token and calls sendNewPassword itself. emailRef is the state both paths share, and
 * it always holds the field's current text.
 */
package com.pelvivik.www.honreportingservice.activities

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import com.pelvivik.www.honreportingservice.R
import com.pelvivik.www.honreportingservice.helpers.RecaptchaManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Asks the server to send a new password to the entered email, behind a reCAPTCHA token.
 */
class ForgotPasswordActivity : Activity() {
    var captchaToken = ""
    var captchaTokenSource = ""
    private lateinit var progress: ProgressBar
    /**
     * A mutable holder rather than a String, so the flow built on click and the fallback read the
     * text as it is when they run, not a copy taken earlier.
     */
    private val emailRef = Ref.ObjectRef<String>().apply { element = "" }
    private val recaptchaFallback = RecaptchaFallback(this) { token ->
        captchaToken = token
        captchaTokenSource = "web_view"
        sendNewPassword(emailRef.element)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        progress = findViewById(R.id.progress)
        val email = findViewById<EditText>(R.id.email)
        // Registered before setText below, so the prefilled email reaches emailRef too; a missing
        // extra leaves the field and emailRef empty.
        email.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                emailRef.element = s.toString()
            }
        })
        email.setText(intent.getStringExtra("email"))
        findViewById<Button>(R.id.send_button).setOnClickListener {
            showProgress(true)
            val flow = PasswordResetRecaptchaFlow(
                RecaptchaManager(application, getString(R.string.recaptcha_site_key)), this, emailRef
            )
            CoroutineScope(Dispatchers.IO).launch { flow.run() }
        }
    }

    fun sendNewPassword(email: String) {
        CoroutineScope(Dispatchers.IO).launch { SendNewPasswordRequest(email, this@ForgotPasswordActivity).run() }
    }

    fun showProgress(show: Boolean) {
        progress.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Callable from any thread, since RecaptchaFallback.launch builds its dialog on the UI thread.
     */
    fun launchRecaptchaFallback() = recaptchaFallback.launch()
}
