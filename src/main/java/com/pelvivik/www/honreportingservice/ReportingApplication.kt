/*
 * Sets up the app process. It forces light mode before any activity starts, records itself in
 * instance, and registers the "HON" notification channel after the base onCreate has run. The
 * attachBaseContext, getApplicationContext and onConfigurationChanged overrides only pass through
 * to the superclass.
 */
package com.pelvivik.www.honreportingservice

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatDelegate

class ReportingApplication : Application() {
    /**
     * Stays null until onCreate assigns it.
     */
    private var instance: ReportingApplication? = null
    override fun onCreate() {
        // Force Light Mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        instance = this
        super.onCreate()
        // The channel that HonFirebaseMessagingService posts on.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("HON", getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun getApplicationContext(): Context {
        return super.getApplicationContext()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Returns null if called before onCreate has run.
     */
    fun getInstance(): ReportingApplication? {

        return instance
    }

}
