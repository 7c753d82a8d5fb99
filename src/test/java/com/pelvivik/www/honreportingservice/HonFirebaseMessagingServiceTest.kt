/*
 * Tests the messaging service directly on a Robolectric-built instance. Incoming data messages
 * must become notifications that open MainActivity at their URL. New tokens must always be saved,
 * but sent to the server only after sign-in. getAlertType must pick an alert type from a message's
 * fields.
 */
package com.pelvivik.www.honreportingservice

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.pelvivik.www.honreportingservice.activities.MainActivity
import com.pelvivik.www.honreportingservice.helpers.AlertType
import com.pelvivik.www.honreportingservice.helpers.getAlertType
import com.pelvivik.www.honreportingservice.services.HonFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HonFirebaseMessagingServiceTest {
    private val service = Robolectric.buildService(HonFirebaseMessagingService::class.java).create().get()

    /**
     * deviceType and open are given literal quote characters inside their values.
     */
    private fun message(title: String) = RemoteMessage(Bundle().apply {
        putString("title", title)
        putString("body", "Tablet 4 was closed")
        putString("url", "https://portal.service.example/alerts/$title")
        putString("deviceType", "\"TABLET\"")
        putString("open", "\"false\"")
    })

    @Test
    fun messagePostsANotificationThatOpensItsUrl() {
        // Two messages must give two notifications, at indices 0 and 1, so a second message does
        // not replace the first.
        service.onMessageReceived(message("first"))
        service.onMessageReceived(message("second"))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val first = notifications.getNotification(0)
        assertEquals("HON", first.channelId)
        assertEquals("first", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tablet 4 was closed", first.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(first.getLargeIcon())
        // The tap intent targets MainActivity and carries the message's url as the "url" extra,
        // which MainActivity loads.
        val tap = shadowOf(first.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://portal.service.example/alerts/first", tap.getStringExtra("url"))
        assertEquals("second", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun newTokenIsSavedAndRegisteredOnlyWhenSignedIn() {
        val server = startServer()
        // Signed out, the token is still saved locally, but no session exists to receive it.
        service.onNewToken("token-a")
        assertEquals("token-a", HonFirebaseMessagingService.getToken(app))
        assertTrue(server.sessions.isEmpty())
        signIn()
        // Once signed in, a new token replaces the one held by the single session.
        service.onNewToken("token-b")
        assertEquals("token-b", server.sessions.values.single().pushToken)
        server.stop()
    }

    @Test
    fun alertTypeFollowsInsightThenClosedAcknowledgedAndPositive() {
        // Compares only the class of the result, so fields of the returned object are not checked.
        fun type(open: Boolean?, acknowledged: Boolean?, positive: Boolean?, device: String?, icon: String? = null, kind: String? = null) =
            getAlertType(open, acknowledged, positive, device, icon, kind)::class
        // An "insight" kind is decided by its icon before anything else: "drop" wins here even
        // with closed-tablet values, and an unknown icon gives None.
        assertEquals(AlertType.InsightDrop::class, type(false, true, true, "TABLET", "drop", "insight"))
        assertEquals(AlertType.InsightPeak::class, type(null, null, null, null, "peak", "insight"))
        assertEquals(AlertType.None::class, type(false, null, null, "TABLET", "other", "insight"))
        // For devices, open=false means closed whatever the other flags are. With open true,
        // acknowledged wins, and otherwise positive picks Positive or Negative.
        assertEquals(AlertType.TabletClosed::class, type(false, true, true, "TABLET"))
        assertEquals(AlertType.TabletAcknowledged::class, type(true, true, false, "TABLET"))
        assertEquals(AlertType.TabletPositive::class, type(true, false, true, "TABLET"))
        assertEquals(AlertType.TabletNegative::class, type(true, false, false, "TABLET"))
        assertEquals(AlertType.TerminalClosed::class, type(false, true, true, "TERMINAL"))
        assertEquals(AlertType.TerminalAcknowledged::class, type(true, true, false, "TERMINAL"))
        assertEquals(AlertType.TerminalPositive::class, type(true, false, true, "TERMINAL"))
        // Nulls for open and acknowledged do not block the positive check, but a null positive
        // gives None.
        assertEquals(AlertType.TerminalNegative::class, type(null, null, false, "TERMINAL"))
        assertEquals(AlertType.None::class, type(true, false, null, "TABLET"))
        // The device type must match in upper case; "tablet" is not recognised.
        assertEquals(AlertType.None::class, type(false, true, true, "tablet"))
        assertNull(AlertType.None().icon)
    }
}
