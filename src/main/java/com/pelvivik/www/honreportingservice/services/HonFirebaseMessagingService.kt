/*
 * Shows a notification for each incoming push message and keeps the device's push token registered
 * with the reporting server. A message's data map supplies the title, body, the URL to open in
 * MainActivity and flags that choose an alert type and its large icon. Notification ids come from
 * a counter kept in a private preferences file. A new token is stored in that same file and is
 * sent to the server only if NetworkUtil reports a valid session.
 */
package com.pelvivik.www.honreportingservice.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelvivik.www.honreportingservice.R
import com.pelvivik.www.honreportingservice.activities.MainActivity
import com.pelvivik.www.honreportingservice.helpers.AlertType
import com.pelvivik.www.honreportingservice.helpers.getAlertType
import com.pelvivik.www.honreportingservice.utils.NetworkUtil
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented

@Instrumented
class HonFirebaseMessagingService: FirebaseMessagingService() {

  /**
   * The counter advances only when a notification is actually posted, because this is called only
   * after the enabled check.
   */
  private fun getNotificationId(): Int {
    val sharedPreferences = getSharedPreferences("_", Context.MODE_PRIVATE)
    // Increment a stored counter (wrapping at Int.MAX_VALUE)
    // and return its previous value as the notification id
    var id = sharedPreferences.getInt("notification_id", 0)
    sharedPreferences.edit().putInt("notification_id", if (id<Int.MAX_VALUE) id+1 else 0).apply()
    return id
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    // TODO fix double encoded JSON
    val notification = remoteMessage.data

    // Tapping the notification opens MainActivity, which receives the message's "url" value as an
    // extra, or null if the message has none.
    val intent = Intent(this, MainActivity::class.java)
    intent.putExtra("url", remoteMessage.data["url"])
    // Intents that differ only in extras count as equal, so with request code 0 and
    // FLAG_UPDATE_CURRENT every notification would share one PendingIntent. The random action
    // makes each intent distinct, so each keeps its own URL.
    intent.action = Math.random().toString()
    val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // Values may arrive wrapped in quote characters, so every quote is stripped before parsing.
    // For example "\"true\"" becomes "true", which parses to true. Any other text parses to false,
    // and a missing key passes null. Any exception from getAlertType falls back to AlertType.None.
    val alertType = try {
      getAlertType(
        notification["open"]?.replace("\"", "")?.toBoolean(),
        notification["acknowledged"]?.replace("\"", "")?.toBoolean(),
        notification["positive"]?.replace("\"", "")?.toBoolean(),
        notification["deviceType"]?.replace("\"", ""),
        notification["iconType"]?.replace("\"", ""),
        notification["notificationType"]?.replace("\"", "")
      )
    } catch (e: Exception) {
      AlertType.None()
    }

    // On Android O and later, the builder uses the existing channel with id "HON", which must be
    // registered before a message arrives.
    val builder = if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
      val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val mChannel = mNotificationManager.getNotificationChannel("HON")
      NotificationCompat.Builder(this, mChannel.id).setSmallIcon(R.drawable.ic_stat_hon)
    } else {
      NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_hon)
    }.setContentTitle(notification["title"])
      .setContentText(notification["body"])
      .setColor(resources.getColor(R.color.colorHonBlack))
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)

    val bigTextStyle = NotificationCompat.BigTextStyle()
    bigTextStyle.setBigContentTitle(notification["title"])
    bigTextStyle.bigText(notification["body"])
    builder.setStyle(bigTextStyle)

    // A large icon is set only for alert types other than None. A null icon or a failed decode
    // throws inside the try, and the notification is then posted without one.
    if (alertType != AlertType.None()) {
      try {
        builder.setLargeIcon(BitmapFactoryInstrumentation.decodeResource(resources, alertType.icon!!))
      } catch (e: Exception) {
        // Do nothing, no large icon or icon failed to load.
      }
    }

    val notificationManager = NotificationManagerCompat.from(this)

    // notificationId is a unique int for each notification that you must define
    if (notificationManager.areNotificationsEnabled()) { notificationManager.notify(getNotificationId(), builder.build()) }
  }

  /**
   * The token is written to preferences first, so getToken can return it later even when there is
   * no session now or the upload fails.
   */
  override fun onNewToken(newToken: String) {
    super.onNewToken(newToken)
    getSharedPreferences("_", Context.MODE_PRIVATE).edit().putString("fb", newToken).apply()
    if(NetworkUtil.isAuthenticated(applicationContext)) NetworkUtil.setFirebaseToken(getToken(applicationContext), applicationContext)
  }

  companion object {
    /**
     * Returns the last stored token, or "empty" if none has been saved.
     */
    fun getToken(context: Context): String {
      return context.getSharedPreferences("_", Context.MODE_PRIVATE).getString("fb", "empty").orEmpty()
    }
  }
}
