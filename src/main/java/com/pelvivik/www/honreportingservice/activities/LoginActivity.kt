/*
 * Drives sign-in through loginState. While it is EMAIL, the button runs loginMethodFlow with the
 * typed email; after setLoginUIState(PASSWORD), the button calls signIn, which runs
 * attemptLoginFlow with a new RecaptchaManager and the chosen locale. All network work is launched
 * on Dispatchers.IO with the activity itself passed in, and those top-level functions can reach
 * only its non-private members. The chosen language is read from the "settings" preferences into
 * selectedLocale. When strong biometrics are usable and credentials are stored, a successful
 * prompt runs the same signIn path as the password step.
 */
package com.pelvivik.www.honreportingservice.activities

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.pelvivik.www.honreportingservice.R
import com.pelvivik.www.honreportingservice.helpers.Configuration
import com.pelvivik.www.honreportingservice.helpers.LoginCredentials
import com.pelvivik.www.honreportingservice.helpers.RecaptchaManager
import com.pelvivik.www.honreportingservice.utils.KeystoreUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Sign-in in two steps: the email, which asks the server for the login method, then the password.
 * Stored credentials sign in after a biometric prompt.
 */
class LoginActivity : Activity() {
    /**
     * Constant names are compared with the server's answer case-sensitively: "sso" gives sso,
     * while "SSO" gives emailAndPassword.
     */
    enum class LoginMethodType {
        emailAndPassword,
        sso;

        companion object {
            // Any other answer, an empty one after a failed request included, leads to the password step.
            fun fromString(value: String) = values().firstOrNull { it.name == value } ?: emailAndPassword
        }
    }

    /**
     * EMAIL hides the password label and field, and PASSWORD shows them; see setLoginUIState.
     */
    enum class LoginState { EMAIL, PASSWORD }

    var captchaToken = ""
    var captchaTokenSource = ""
    /**
     * Null until a language is saved or chosen. The spinner and the web fallback then use
     * defaultLanguage.locale, while signIn passes the null on.
     */
    var selectedLocale: String? = null
    lateinit var sharedPref: SharedPreferences
    lateinit var email: EditText
    lateinit var password: EditText
    lateinit var password_layout: TextView
    private lateinit var progress: ProgressBar
    private var loginState = LoginState.EMAIL
    /**
     * The fields are read when the challenge is solved, so edits made while the dialog was open
     * are sent; the token is marked as coming from the web view.
     */
    private val recaptchaFallback = RecaptchaFallback(this) { token ->
        captchaToken = token
        captchaTokenSource = "web_view"
        authenticate(LoginCredentials(email.text.toString(), password.text.toString()), selectedLocale ?: defaultLanguage.locale)
    }

    /** The language of the device's locale, the en-US variants read as en-US, else English (US). */
    val defaultLanguage: Configuration.Language by lazy {
        // Example: a tag listed in Configuration.languagesToUS becomes "en-US". A tag of "de-DE"
        // picks the entry with locale "de-DE", ignoring case, if there is one. A tag with no entry
        // falls back to the en-US entry, which availableLanguages must contain or first throws.
        val tag = Resources.getSystem().configuration.locales[0].toLanguageTag()
        val locale = if (tag in Configuration.languagesToUS) "en-US" else tag
        Configuration.availableLanguages.firstOrNull { it.locale.equals(locale, ignoreCase = true) }
            ?: Configuration.availableLanguages.first { it.locale == "en-US" }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        sharedPref = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
        selectedLocale = sharedPref.getString("defaultLanguage", null)
        email = findViewById(R.id.email)
        password = findViewById(R.id.password)
        password_layout = findViewById(R.id.password_layout)
        progress = findViewById(R.id.login_progress)
        intent.getStringExtra("email")?.let { email.setText(it) }

        val spinner = findViewById<Spinner>(R.id.language_spinner)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, Configuration.availableLanguages)
        // Selects the saved language, or defaultLanguage when none is saved.
        spinner.setSelection(Configuration.availableLanguages.indexOfFirst { it.locale == (selectedLocale ?: defaultLanguage.locale) })
        spinner.onItemSelectedListener = LanguageSpinnerListener(this, spinner)

        findViewById<Button>(R.id.sign_in_button).setOnClickListener {
            if (loginState == LoginState.EMAIL) {
                showProgress(true)
                // The text is read on the main thread before the coroutine starts, so the
                // background work gets a plain string and never touches the view.
                val emailStr = email.text.toString()
                CoroutineScope(Dispatchers.IO).launch { loginMethodFlow(emailStr, this@LoginActivity) }
            } else {
                signIn(email.text.toString(), password.text.toString())
            }
        }
        findViewById<View>(R.id.forgot_password).setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java).putExtra("email", email.text.toString()))
        }
        // Every new screen starts on the email step with the password hidden.
        setLoginUIState(LoginState.EMAIL)

        // KeystoreUtils is read only when strong biometrics can be used, and the prompt appears
        // only if credentials come back.
        val storedCredentials = if (biometricAvailable()) KeystoreUtils(application).getLoginCredentials() else null
        storedCredentials?.let { showBiometricPrompt(it) }
    }

    private fun signIn(emailStr: String, passwordStr: String) {
        showProgress(true)
        // A fresh RecaptchaManager is made for each attempt; selectedLocale is passed as it is,
        // null included.
        val recaptchaManager = RecaptchaManager(application, getString(R.string.recaptcha_site_key))
        CoroutineScope(Dispatchers.IO).launch {
            attemptLoginFlow(recaptchaManager, this@LoginActivity, emailStr, passwordStr, selectedLocale)
        }
    }

    private fun showBiometricPrompt(credentials: LoginCredentials) {
        // Only success is handled; a failed or cancelled prompt leaves the screen on the email
        // step for manual entry.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                signIn(credentials.email, credentials.password)
            }
        }
        BiometricPrompt.Builder(this)
            .setTitle(getString(R.string.biometric_title))
            .setNegativeButton(getString(R.string.action_cancel), mainExecutor) { _, _ -> }
            .build()
            .authenticate(CancellationSignal(), mainExecutor, callback)
    }

    fun authenticate(loginCredentials: LoginCredentials, locale: String) {
        CoroutineScope(Dispatchers.IO).launch { authenticateFlow(loginCredentials, locale, this@LoginActivity) }
    }

    fun setLoginUIState(state: LoginState) {
        loginState = state
        // GONE rather than INVISIBLE, so the hidden password row takes no space.
        val visibility = if (state == LoginState.PASSWORD) View.VISIBLE else View.GONE
        password_layout.visibility = visibility
        password.visibility = visibility
        if (state == LoginState.PASSWORD) password.requestFocus()
    }

    /**
     * A non-null scannedUrl goes to MainActivity as the "url" extra, which it loads instead of its
     * start page. finish() keeps the login screen off the back stack.
     */
    fun startMainActivity(scannedUrl: String? = null) {
        val intent = Intent(this, MainActivity::class.java)
        scannedUrl?.let { intent.putExtra("url", it) }
        startActivity(intent)
        finish()
    }

    fun showProgress(show: Boolean) {
        progress.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Applies the locale to the app's resources and recreates the screen, only when it changes. */
    fun setLocale(locale: String?) {
        // A null locale returns at once; "de-DE" becomes Locale.GERMANY.
        val newLocale = Locale.forLanguageTag(locale ?: return)
        // Returning when the language is already in effect stops the screen from being recreated
        // again after recreate() below.
        if (applicationContext.resources.configuration.locales[0] == newLocale) return
        // Both the application's and the activity's resources get the locale, so strings loaded
        // through either context match.
        for (res in listOf(applicationContext.resources, resources)) {
            val configuration = android.content.res.Configuration(res.configuration)
            configuration.setLocale(newLocale)
            res.updateConfiguration(configuration, res.displayMetrics)
        }
        recreate()
    }

    /**
     * Only strong biometrics count; weaker ones, or none enrolled, give false.
     */
    fun biometricAvailable(): Boolean =
        getSystemService(BiometricManager::class.java)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    fun launchRecaptchaFallback() = recaptchaFallback.launch()

    /**
     * MainActivity reads the same preferences file for the saved language.
     */
    companion object {
        /** The preferences that keep the chosen language under "defaultLanguage". */
        const val PREFERENCES = "settings"
    }
}
