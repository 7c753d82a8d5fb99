package com.pelvivik.www.honreportingservice.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent

import com.pelvivik.www.honreportingservice.R

internal class PasswordResultDialog(
    private val result: Boolean,
    private val activity: ForgotPasswordActivity,
    private val email: String
) {
    // Shows a success dialog asking the user to check the inbox of the provided email address.
    // If the password was unable to be sent, go back to the login screen.
    fun run() {
        if (result) {
            activity.showProgress(false)
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(activity.getString(R.string.message_please_check_your_inbox))
            // Returns to login with the address passed as the "email" extra.
            builder.setPositiveButton("Positive") { dialog: DialogInterface?, which: Int ->
                val intent = Intent(activity, LoginActivity::class.java)
                intent.putExtra("email", email)
                activity.startActivity(intent)
                activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                // Finishing removes this screen, so Back from login does not reopen it.
                activity.finish()
            }
            val alert = builder.create()
            alert.show()
        } else {
            // On failure, login opens with no address extra and no message.
            activity.startActivity(Intent(activity, LoginActivity::class.java))
            activity.finish()
        }
    }
}
