/*
 * Turns incoming data-payload push messages into system notifications and reports their receipt to
 * a server. onMessageReceived reads title, body and notif_id from the data map and passes them to
 * showNotification, whose notification opens MainActivity with those values as extras when tapped.
 * When an id is present, markNotificationStatus then sends type 1 on a background coroutine, using
 * the login token and user id from the "auth" preferences as headers. onNewToken separately stores
 * each refreshed messaging token in the "fcm" preferences.
 */
package com.telnetec.a91cric

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val title = remoteMessage.data["title"] ?: "91Cric"
        // A message without a "body" entry is dropped entirely, so no notification is shown and no
        // status is reported.
        val body = remoteMessage.data["body"] ?: return
        val notifId = remoteMessage.data["notif_id"]
        Log.d("FCM Message", "title=$title body=$body notifId=$notifId")
        showNotification(title, body, notifId)

        // Report the notification status (type 1) once it is received
        if (!notifId.isNullOrEmpty()) {
            markNotificationStatus(notifId, 1)
        }
    }

    private fun markNotificationStatus(notifId: String, type: Int) {
        // Each call starts its own coroutine on the IO dispatcher, so onMessageReceived returns
        // without waiting for the request; any failure is only logged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val prefs = applicationContext.getSharedPreferences("auth", Context.MODE_PRIVATE)
                val token = prefs.getString("loginToken", "") ?: ""
                val userId = prefs.getString("userId", "") ?: ""
                // Skipped when either value is missing or empty, because the request carries both
                // as headers.
                if (token.isEmpty() || userId.isEmpty()) {
                    Log.w("FCM", "Skipping UpdateStatus — user not logged in")
                    return@launch
                }
                // Encoding keeps characters such as & or = in the id from breaking the query
                // string.
                val encodedId = URLEncoder.encode(notifId, "UTF-8")
                val url = URL("https://api.sample-host.example/api/Notification/UpdateStatus?NotifId=$encodedId&Type=$type")
                val conn = url.openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("token", token)
                    conn.setRequestProperty("userid", userId)
                    conn.setRequestProperty("Accept", "application/json")
                    conn.connect()
                    // Reading responseCode completes the request; the response body is never read.
                    Log.d("FCM", "Notification status updated: NotifId=$notifId Type=$type Code=${conn.responseCode}")
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Log.e("FCM", "Failed to update notification status: ${e.message}")
            }
        }
    }

    private fun showNotification(title: String, body: String, notifId: String? = null) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // If MainActivity is already on top, it receives this intent instead of a new instance
            // being created.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!notifId.isNullOrEmpty()) putExtra("notif_id", notifId)
            putExtra("notif_title", title)
            putExtra("notif_body", body)
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, "91cric_default")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A time-based id means each new notification is added rather than replacing the previous
        // one.
        notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCM Token", "New token received")
        val prefs = applicationContext.getSharedPreferences("fcm", Context.MODE_PRIVATE)
        // The token is only saved locally here and is not sent anywhere.
        prefs.edit().putString("token", token).apply()
    }
}
