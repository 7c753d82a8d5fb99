/*
 * Shows a loader and starts checkStatus on Dispatchers.IO as soon as the layout is in place.
 * progress_loader and showErrorText are public because the applyStatus extension, which ends the
 * check, uses them from another file.
 */
package com.pelvivik.www.honreportingservice.activities

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.pelvivik.www.honreportingservice.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The launcher: checks the service status and moves on to login or the portal, or shows why not.
 */
class StatusActivity : Activity() {
    lateinit var progress_loader: ProgressBar
    private lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
        progress_loader = findViewById(R.id.progress_loader)
        errorText = findViewById(R.id.error_text)
        CoroutineScope(Dispatchers.IO).launch { checkStatus() }
    }

    /**
     * False when there is no active network, and also when the active one is not connected.
     */
    fun isNetworkAvailable(): Boolean =
        getSystemService(ConnectivityManager::class.java).activeNetworkInfo?.isConnected == true

    fun showErrorText(text: String) {
        errorText.text = text
        errorText.visibility = View.VISIBLE
    }
}
