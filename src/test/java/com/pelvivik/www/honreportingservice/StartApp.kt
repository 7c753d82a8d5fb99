/*
 * Boots the app's launcher activity against the local test server, which reports status Ok, and
 * prints the screen the launcher leads to, with its visible texts. launch builds whichever
 * activity class an intent's component names. texts walks the view tree depth first.
 */
package com.pelvivik.www.honreportingservice

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start, outside the normal test run (README): the app under Robolectric against the server
 * stand-in; launches the manifest's launcher activity and prints the screen it leads to.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Hidden views and everything under them are skipped. An empty field shows its hint, or an
        // empty line if it has no hint.
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
        else -> emptyList()
    }

    @Test
    fun start() {
        val server = startServer()
        server.statusConfig = """{"meta":{"version":1},"data":{"status":"Ok"}}"""
        val launcher = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // runCatching swallows the 10-second timeout, so a launcher that never finishes is printed
        // itself.
        runCatching { waitUntil { launcher.isFinishing } }
        val screen = nextStartedActivity()?.let { launch(it) } ?: launcher
        println("Screen: ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("  $it") }
        server.stop()
    }
}
